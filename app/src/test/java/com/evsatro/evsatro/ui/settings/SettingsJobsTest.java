/*
 * These tests exercise the settings screens as a signed-in user. Before each test, a fresh server
 * account is created from the PHONES counter, and its token and user id go into the connection's
 * preferences. Each test drives SettingsActivity or a screen it starts through Robolectric. It
 * then checks preferences, the upload manager's config, the bucket table or the next started
 * activity. The app lock is timed by advancing the paused main looper: 30 seconds away brings the
 * PIN screen, 500 ms does not. After each test the connection is destroyed and queued main-thread
 * work is run.
 */
package com.evsatro.evsatro.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.dao.ItemDao;
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity;
import com.evsatro.cloudikephotos.core.timeline.bucket.BucketUpdater;
import com.evsatro.cloudikephotos.core.upload.UploadConfig;
import com.evsatro.evsatro.App;
import com.evsatro.evsatro.StartJobsTest;
import com.evsatro.evsatro.notifications.backup.BackupNotificationScheduler;
import com.evsatro.evsatro.ui.DashboardActivity;
import com.evsatro.evsatro.ui.MainActivity;
import com.evsatro.evsatro.ui.settings.autoupload.BucketActivity;
import com.evsatro.evsatro.ui.settings.security.VerifyActivity;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.telkomsel.cloudmax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/** The settings jobs: upload settings, upload folders, the app lock's PIN, logout. The lock's clock is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evsatro.evsatro.ui.settings.security")
public class SettingsJobsTest {
    /**
     * incrementAndGet hands each test the next number, so every test signs in as a new account;
     * the first call yields 6281230000001.
     */
    private static final AtomicLong PHONES = new AtomicLong(6281230000000L);
    /**
     * Static, so the helpers and every test reach the same server.
     */
    private static CloudServer server;
    private PreferencesStore prefs;

    @Before
    public void signedIn() throws Exception {
        // Gives the device a fixed ANDROID_ID before the session is set up.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        server = StartJobsTest.server();
        prefs = ConnectionManager.getPrefs();
        // The "+" prefix turns the counter value into a phone-number string for the account.
        CloudServer.Account account = server.account("+" + PHONES.incrementAndGet());
        prefs.setAuthToken(server.issueToken(account));
        prefs.setProfileUserId(account.id);
        prefs.setAutoUploadTime(1L);
        App.clearCaches();
    }

    /** The session ends as the app's logout ends it: the cores keep their state for the process. */
    @After
    public void endSession() throws Exception {
        ConnectionManager.destroyConnectionOrThrow();
        // Runs main-thread work queued by the teardown before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls at most 1000 rounds of 10 ms, about 10 seconds. Each round runs the paused main
     * looper's tasks, which would not run on their own. The final assert fails if the condition is
     * still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Presses the PIN pad's keys ("<" is backspace). */
    private static void type(Activity activity, String keys) {
        for (char key : keys.toCharArray()) {
            // '<' maps to backspace; a digit indexes DIGITS by its distance from '0', so '7' gives
            // 7 and R.id.digit7.
            int id = key == '<' ? R.id.button_backspace : DIGITS[key - '0'];
            // Keys are looked up inside the keyboard view, so ids found elsewhere in the activity
            // are not clicked.
            activity.findViewById(R.id.verify_code_keyboard).findViewById(id).performClick();
        }
        // A single idle after all keys runs the screen's reactions, such as a title change once a
        // PIN is complete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the DAO read on the io scheduler and blocks for the flag, keeping the query off the
     * test's main thread.
     */
    private static boolean enabled(ItemDao buckets, String id) {
        return Single.fromCallable(() -> buckets.getItem(id).isEnabled()).subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * Array index equals the digit, as type relies on.
     */
    private static final int[] DIGITS = {R.id.digit0, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4,
            R.id.digit5, R.id.digit6, R.id.digit7, R.id.digit8, R.id.digit9};

    private static String pinTitle(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void eachUploadSettingReachesTheUploadConfig() {
        // A reminder is scheduled first, so the test can see that turning auto-upload on removes
        // it.
        BackupNotificationScheduler.scheduleReminders(false, true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first click turns auto-upload on.
        settings.findViewById(R.id.settings_autoupload).performClick();
        // Turned on, its reminder goes.
        assertTrue(shadowOf(settings.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        // Right after turning on, mobile upload and video are both off.
        UploadConfig config = PhotoManager.getUploadManager().getConfig();
        assertTrue(config.isAutoUploadEnabled());
        assertFalse(config.isMobileUploadAllowed());
        assertFalse(config.isVideoUploadEnabled());
        // The wifi switch's click flips the config to allow mobile upload.
        settings.findViewById(R.id.settings_autoupload_wifi).performClick();
        assertTrue(PhotoManager.getUploadManager().getConfig().isMobileUploadAllowed());
        settings.findViewById(R.id.settings_autoupload_video).performClick();
        assertTrue(PhotoManager.getUploadManager().getConfig().isVideoUploadEnabled());
        // A second click on the main switch turns auto-upload off, while the other two settings
        // keep their values.
        settings.findViewById(R.id.settings_autoupload).performClick();
        assertFalse(PhotoManager.getUploadManager().getConfig().isAutoUploadEnabled());
        // The stored wifi flag reads false while the config allows mobile upload, so the two hold
        // opposite values.
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(prefs.isAutoUpload(), prefs.isAutoUploadWifi(), prefs.isAutoUploadVideo()));
    }

    @Test
    public void aFolderSwitchEnablesAndDisablesItsBucket() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The gallery's folders as the local scan stores them.
        ItemDao buckets = PhotoManager.INSTANCE.getDatabase(false).itemDao();
        // Stores two folders, ids 11 and 12, on the io scheduler and blocks, so the screen finds
        // them when it loads.
        Completable.fromAction(() -> BucketUpdater.INSTANCE.replaceBuckets(Arrays.asList(new BucketEntity("11", "/sdcard/DCIM/Camera", "Camera", true, true),
                new BucketEntity("12", "/sdcard/Pictures/Screenshots", "Screenshots", true, true)), buckets)).subscribeOn(Schedulers.io()).blockingAwait();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_upload_folders).performClick();
        // The folders screen is built from the intent settings started, so any extras in it carry
        // over.
        Intent next = shadowOf(settings).getNextStartedActivity();
        BucketActivity folders = Robolectric.buildActivity(BucketActivity.class, next).setup().get();
        RecyclerView list = folders.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Measure and layout create the view holders that findViewHolderForAdapterPosition needs;
        // 1080 by 1920 gives room for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Rows sort by name: Camera first.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // With one folder off, the all-folders switch shows unchecked at once.
        assertFalse(((SwitchCompat) folders.findViewById(R.id.all_buckets_switch)).isChecked());
        // Advances the main looper's clock 600 ms, so work the click posted with a delay runs
        // before the database is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> !enabled(buckets, "11"));
        // Only the clicked row changes; Screenshots stays enabled.
        assertTrue(enabled(buckets, "12"));
        // Clicking the same row again re-enables Camera.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> enabled(buckets, "11"));
    }

    @Test
    public void aPinSetInSettingsIsAskedAfterTheBackground() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // The PIN pad opens inside the settings activity itself, which is why type is called on
        // settings.
        settings.findViewById(R.id.settings_pin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(settings, "1234");
        // The first four digits only move the screen on to the repeat step.
        assertEquals("Enter the PIN again", pinTitle(settings));
        type(settings, "1234");
        // A matching second entry stores the PIN and checks the switch.
        assertEquals("1234", prefs.getSecurityPinCode());
        assertTrue(((SwitchCompat) settings.findViewById(R.id.settings_pin)).isChecked());

        controller.pause().stop();
        // Thirty seconds in the background is long enough to bring the lock back, unlike the 500
        // ms in lockRules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.start().resume();
        // The lock is started through the application, not through the settings activity.
        Intent lock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), lock.getComponent().getClassName());
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, lock).setup().get();
        // A wrong PIN sets the title and keeps the lock screen open.
        type(verify, "4321");
        assertEquals("Wrong PIN", pinTitle(verify));
        assertFalse(verify.isFinishing());
        type(verify, "1234");
        assertTrue(verify.isFinishing());
    }

    @Test
    public void anErasedPinIsNoLongerAsked() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The PIN is set after setup, so the click on the switch starts erasing it rather than
        // setting one.
        prefs.setSecurityPinCode("1234");
        SettingsActivity settings = controller.get();
        settings.findViewById(R.id.settings_pin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Entering the current PIN confirms the erase, which stores "" rather than null.
        type(settings, "1234");
        assertEquals("", prefs.getSecurityPinCode());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.settings_pin)).isChecked());

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.start().resume();
        // With no PIN stored, 30 seconds away starts no lock screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void logoutFromSettingsReturnsToTheLauncherSignedOut() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Settings is started for a result, so its logout result can be handed back to the
        // dashboard.
        dashboard.openSettings();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        settings.findViewById(R.id.settings_logout).performClick();
        assertTrue(settings.isFinishing());
        // Robolectric does not carry results between separately built activities, so the result is
        // handed to the dashboard by hand.
        shadowOf(dashboard).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // The dashboard reacts to the logout asynchronously, so the test waits for its next
        // activity start.
        waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs.getAuthToken());
    }

    /** The rules the lock rests on: a quick return (a rotation) isn't locked; backspace; PINs that differ. */
    @Test
    public void lockRules() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        prefs.setSecurityPinCode("1234");
        controller.pause().stop();
        // Only 500 ms away, as in a rotation, so no lock screen is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.start().resume();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Clearing the PIN makes the switch click start choosing a new one.
        prefs.setSecurityPinCode(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_pin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The keys give 1, 12, 1 after backspace, 13, 134.
        type(settings, "12<34");
        assertEquals("134", ((com.evsatro.evsatro.ui.view.VerifyCodeDisplayView) settings.findViewById(R.id.verify_code_display)).getValue());
        // The fifth key completes 1345, and the screen moves on to the repeat step.
        type(settings, "5");
        type(settings, "1350");
        // 1350 differs from 1345, so the screen asks for a PIN again.
        assertEquals("The PINs differ. Choose a PIN", pinTitle(settings));
        // Nothing is stored after the mismatch.
        assertEquals("", prefs.getSecurityPinCode());
    }
}
