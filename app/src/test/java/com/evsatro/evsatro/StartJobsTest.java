/*
 * Walks the app's start paths under Robolectric against one cloud server per test process:
 * onboarding on a cold start, sign-in through the login screens with the code read from standard
 * output, refusal of a wrong or expired code, the forward to the dashboard when a session is
 * stored, events arriving over the socket, and logout. Tests that skip the login screens write a
 * token and user id into PreferencesStore themselves. server(), waitFor, enterPhone and enterCode
 * are shared helpers that BackgroundJobsTest also calls, and endSession closes each test's
 * connection.
 */
package com.evsatro.evsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evsatro.evsatro.ui.view.ProgressButton;
import com.evsatro.evsatro.ui.DashboardActivity;
import com.evsatro.evsatro.ui.MainActivity;
import com.evsatro.evsatro.ui.preloader.PreloaderActivity;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.google.android.material.textfield.TextInputLayout;
import com.telkomsel.cloudmax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cloudstub.CloudServer;
import cloudstub.EventsRoutes;

/** The start's jobs: cold start, sign-in, start when signed in, live events, logout. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Fetched once from CloudServer.shared() and kept for the class; server() is the only place in
     * this class that sets it.
     */
    static CloudServer server;

    @Before
    public void device() throws Exception {
        // What a device has: an Android ID (TestApp sets up the rest).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Called here so the base URL property points at this server before any activity reads it.
        server();
    }

    /** Each test's session ends as the app's logout ends it: the cores keep their state for the process. */
    @After
    public void endSession() throws Exception {
        ConnectionManager.destroyConnectionOrThrow();
        // Idling runs the callbacks the teardown posted to the main looper before the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cloud of this test process, with the app's base URL setting pointed at it. */
    public static CloudServer server() throws Exception {
        // Set for each test: the property is the JVM's, and a class in another sandbox points it at its own server.
        if (server == null) server = CloudServer.shared();
        System.setProperty("cloud.base_url", server.baseUrl());
        return server;
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms between checks, so about
     * ten seconds at most; a last idle and check follow, and the assert fails the test if the
     * condition never held. Idling inside the loop lets results that background threads post to
     * the main looper be delivered.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Signs in through the login screens with the code the server "sends"; returns the login activity. */
    static LoginActivity enterPhone(String digits, StringBuilder sms) throws Exception {
        // Called before the login activity is built, so its requests go to this server.
        server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginPhoneNumber)).setText(digits);
        // Standard output is captured while the phone step runs, because the sign-in code is read
        // from what is printed there; the finally restores it even when the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            assertEquals("Next", ((ProgressButton) login.findViewById(R.id.buttonNext)).getText());
            login.findViewById(R.id.buttonNext).performClick();
            // The PIN field exists only once the phone step has succeeded.
            waitFor(() -> login.findViewById(R.id.loginPinCode) != null);
        } finally {
            System.setOut(out);
        }
        // Finds the six digits after the printed phrase; the code goes back through the caller's
        // StringBuilder, since the method already returns the activity.
        Matcher m = Pattern.compile("your sign-in code is (\\d{6})").matcher(console.toString());
        assertTrue(m.find());
        sms.append(m.group(1));
        return login;
    }

    static void enterCode(LoginActivity login, String code) {
        ((EditText) login.findViewById(R.id.loginPinCode)).setText(code);
        login.findViewById(R.id.buttonNext).performClick();
    }

    @Test
    public void coldStartSignedOutShowsOnboarding() {
        // No session is stored here, so MainActivity shows the onboarding pager, and its start
        // button opens LoginActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.onboarding_pager).getVisibility());
        assertEquals("Your photos in the cloud", ((TextView) main.findViewById(R.id.section_label)).getText().toString());
        main.findViewById(R.id.btn_start).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInWithTheServersCodeReachesTheDashboard() throws Exception {
        // A device with Google services: the push token comes from Firebase.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        StringBuilder code = new StringBuilder();
        LoginActivity login = enterPhone("81234567890", code);
        assertEquals("Next", ((ProgressButton) login.findViewById(R.id.buttonNext)).getText());
        enterCode(login, code.toString());
        // The next activity is started only after the code is checked on the server, so the test
        // waits for it before taking it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PreloaderActivity.class.getName(), next.getComponent().getClassName());
        PreferencesStore prefs = ConnectionManager.getPrefs();
        CloudServer.Account account = server().account("+6281234567890");
        // The stored token must belong to this phone's account on the server, and the session's
        // quota must be the server's free quota.
        assertEquals(account, server().accountOf(prefs.getAuthToken()));
        assertEquals(Long.valueOf(account.id), prefs.getProfileUserId());
        assertEquals(Long.valueOf(CloudServer.FREE_QUOTA), ConnectionManager.getSession().getQuotaSize());
        // The push token is registered after sign-in, so the test waits until the account's data
        // holds it; it is keyed by the auth token and marked android:fcm.
        waitFor(() -> account.data.containsKey("push_tokens"));
        assertEquals("android:fcm", ((Map<?, Map<?, ?>>) account.data.get("push_tokens")).get(prefs.getAuthToken()).get("platform"));

        // The preloader is started with the intent the login activity sent; it forwards to the
        // dashboard and leaves an auto-upload time set.
        PreloaderActivity preloader = Robolectric.buildActivity(PreloaderActivity.class, next).setup().get();
        assertEquals(DashboardActivity.class.getName(), shadowOf(preloader).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(prefs.getAutoUploadTime());
    }

    @Test
    public void wrongAndExpiredCodesAreRefused() throws Exception {
        StringBuilder code = new StringBuilder();
        LoginActivity login = enterPhone("81234567891", code);
        // Enters a code that cannot match: if the real code is 000000, 111111 is sent instead,
        // otherwise 000000.
        enterCode(login, code.toString().equals("000000") ? "111111" : "000000");
        TextInputLayout pin = login.findViewById(R.id.loginPasswordLayout);
        waitFor(() -> pin.getError() != null);
        assertEquals("Wrong code", pin.getError().toString());

        // Ten minutes on the server's clock expire the real code, so entering it now brings up the
        // expiry dialog and stores no token.
        server().advanceClock(10 * 60_000L);
        enterCode(login, code.toString());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The code has expired. Request a new one.", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertNull(ConnectionManager.getPrefs().getAuthToken());
    }

    @Test
    public void startWhenSignedInGoesToTheDashboard() throws Exception {
        PreferencesStore prefs = ConnectionManager.getPrefs();
        CloudServer.Account account = server().account("+6281234567892");
        prefs.setAuthToken(server().issueToken(account));
        prefs.setProfileUserId(account.id);
        // With a token, user id and auto-upload time stored, MainActivity forwards straight to the
        // dashboard and finishes.
        prefs.setAutoUploadTime(1L);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(DashboardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void webSocketEventsReachTheirHandlers() throws Exception {
        PreferencesStore prefs = ConnectionManager.getPrefs();
        CloudServer.Account account = server().account("+6281234567894");
        String token = server().issueToken(account);
        prefs.setAuthToken(token);
        prefs.setProfileUserId(account.id);
        prefs.setAutoUploadTime(1L);
        // Both values are set first so their change can be seen: the first storage_info frame
        // clears the quota flag, and the family_deleted event clears the family user id.
        prefs.setAutoQuotaExceeded(true);
        prefs.setProfileFamilyUserId(77L);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // The connection is opened on its own thread and joined, so it is up before the waits.
        Thread signIn = new Thread(() -> {
            try {
                ConnectionManager.initConnection(token);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        signIn.start();
        signIn.join();
        // The socket's first frame is the account's storage_info: used space is below the quota.
        waitFor(() -> !prefs.isAutoQuotaExceeded());
        EventsRoutes.publish(server(), account, "family", "family_deleted", "family_id", "f1", "resource", CloudServer.map());
        waitFor(() -> prefs.getProfileFamilyUserId() == null);
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToMain() throws Exception {
        PreferencesStore prefs = ConnectionManager.getPrefs();
        CloudServer.Account account = server().account("+6281234567893");
        prefs.setAuthToken(server().issueToken(account));
        prefs.setProfileUserId(account.id);
        prefs.setAutoUploadTime(1L);
        App.clearCaches();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Logout ends the session; the dashboard then starts MainActivity, and the token and user
        // id are gone from the prefs.
        App.getInstance().logout();
        waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs.getAuthToken());
        assertNull(prefs.getProfileUserId());
    }
}
