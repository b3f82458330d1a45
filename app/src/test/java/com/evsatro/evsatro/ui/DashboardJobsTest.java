/*
 * Drives DashboardActivity under Robolectric against a CloudServer account signed in through
 * ConnectionManager. It covers the side drawer's items and its storage line, the logbook list
 * grouped by day, the unread badge in the action bar, taps on logbook rows, and the storage-low
 * row. Events reach the logbook in two ways: through the cleaner's state listener, and as push
 * data handed to NotificationHelper. A photo PUT straight to the server with OkHttp fills the
 * account. Background work is awaited by waitFor, which idles the main looper between short
 * sleeps. The static BaseDashboardActivity.selectedItemId and the shared logbook are reset before
 * every test, so each test starts from the same screen.
 */
package com.evsatro.evsatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.cloudikecleaner.core.CleanerClient;
import com.evsatro.cloudikelogbook.manager.LogbookManager;
import com.evsatro.evsatro.StartJobsTest;
import com.evsatro.evsatro.notifications.NotificationHelper;
import com.evsatro.evsatro.notifications.PushDetails;
import com.evsatro.evsatro.subscriptions.SubscriptionsActivity;
import com.evsatro.evsatro.ui.cleaner.CleanerActivity;
import com.evsatro.evsatro.ui.files.fragments.FilesRootFrg;
import com.evsatro.evsatro.ui.logbook.LogBookHomeFragment;
import com.evsatro.evsatro.ui.photos.FamilyRootFragment;
import com.evsatro.evsatro.ui.photos.PersonalRootFragment;
import com.evsatro.evsatro.ui.settings.SettingsActivity;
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

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The dashboard's jobs against the server stand-in: its drawer, the logbook, the badge, a row's tap. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    /**
     * One day in milliseconds, used to date a cleaning event a day back.
     */
    static final long DAY = 24 * 3600_000L;
    CloudServer server;
    CloudServer.Account account;
    String token;

    @Before
    public void signedIn() throws Exception {
        // The secure ANDROID_ID is set before signing in, so anything that reads it during sign-in
        // gets a value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        server = StartJobsTest.server();
        // A random suffix of up to four digits makes each run's phone number very likely new.
        account = server.account("+628123450" + (int) (Math.random() * 10000));
        token = server.issueToken(account);
        PreferencesStore prefs = ConnectionManager.getPrefs();
        prefs.setAuthToken(token);
        prefs.setProfileUserId(account.id);
        prefs.setAutoUploadTime(1L);
        prefs.setSubscriptionsUrl(server.baseUrl() + "subscriptions/");
        // initConnection runs on its own thread, joined before the test goes on. The sign-in is
        // therefore off the main thread but finished before any screen is built. An exception
        // inside it is rethrown on that thread, not in the test thread.
        Thread signIn = new Thread(() -> {
            try {
                ConnectionManager.initConnection(token);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        signIn.start();
        signIn.join();
        // selectedItemId is static and outlives each test; 0 makes the dashboard open on the
        // logbook, as drawerOpensEachItemsScreen asserts.
        BaseDashboardActivity.selectedItemId = 0;
        // Each test starts from an empty logbook, as after a sign-out.
        LogbookManager.getSharedInstance().logout();
    }

    /** The session ends as the app's logout ends it. */
    @After
    public void signedOut() throws Exception {
        ConnectionManager.destroyConnectionOrThrow();
        // Idling after the teardown runs whatever it posted to the main thread, so none of it
        // spills into the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, each round idling the main looper and sleeping 10 ms, so about five
     * seconds in all. It then checks once more, so a timeout fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the side-menu row titled title, scrolled into view. */
    static void tapItem(DashboardActivity dashboard, String title) {
        // A RecyclerView row has a view holder only once it is laid out. Each position is
        // therefore scrolled to, and the looper run for 20 ms, before its holder is read. A title
        // never found fails with that title.
        RecyclerView menu = dashboard.findViewById(R.id.navdrawer_items_list);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            menu.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View row = menu.findViewHolderForAdapterPosition(i).itemView;
            if (text(row, R.id.title).equals(title)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no side-menu item " + title);
    }

    /** The texts of the logbook's rows as shown: a date line, or an event's title. */
    static List<String> rows(DashboardActivity dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows scrolled off screen are left out and the list
        // index matches getChildAt.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View date = row.findViewById(R.id.dateText);
            View multi = row.findViewById(R.id.eventTitleMultiline);
            // A row holding a date view counts as a day header. Otherwise the event's title is
            // read from whichever of the multi-line or single-line views is visible.
            rows.add(date != null ? "day" : multi.getVisibility() == View.VISIBLE ? text(row, R.id.eventTitleMultiline) : text(row, R.id.eventTitleSingle));
        }
        return rows;
    }

    /** Stores a photo of size bytes in the account, as an upload from another device does. */
    void uploadPhoto(int size) throws Exception {
        // The content is all zeros; only its length and SHA-1 matter. The checksum is the URL-safe
        // Base64 of the digest after sha1:, the parameters ride Base64-encoded after b64: in a
        // header, and the server must answer 201.
        byte[] bytes = new byte[size];
        String sha1 = Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes));
        String params = "{\"file_name\":\"a.jpg\",\"size\":" + size + ",\"checksum\":\"sha1:" + sha1 + "\"}";
        Request put = new Request.Builder().url(server.baseUrl() + "api/2/users/" + account.id + "/photos/upload/a.jpg")
                .header("Mountbit-Auth", token).header("Upload-Params", "b64:" + Base64.getUrlEncoder().encodeToString(params.getBytes()))
                .put(RequestBody.create(MediaType.parse("image/jpeg"), bytes)).build();
        try (Response response = new OkHttpClient().newCall(put).execute()) {
            assertEquals(201, response.code());
        }
    }

    /**
     * Builds the data a family-join push carries and shows it through NotificationHelper. The
     * logbook tests then find its body as a row title.
     */
    static void memberJoined(String who) {
        Map<String, String> push = new HashMap<>();
        push.put("execute", "family_user_joined");
        push.put("body", who + " joined your family cloud");
        push.put("resource", "{\"id\":\"" + who + "\"}");
        NotificationHelper.showPushNotification(PushDetails.fromPushData(push));
    }

    @Test
    public void drawerOpensEachItemsScreen() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof LogBookHomeFragment);
        assertEquals("Logbook", text(dashboard.getSupportActionBar().getCustomView(), R.id.ab_title));

        // Opening the drawer refreshes the profile: the server's new quota shows in the storage line.
        account.quota = 10L << 30;
        // The server's quota is raised to 10L << 30 = 10,737,418,240 bytes before the toggle, so
        // the storage line can only show it if the profile is fetched again.
        dashboard.getSupportActionBar().getCustomView().findViewById(R.id.drawer_toggle).performClick();
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        // The slide runs from draw passes, which Robolectric doesn't make: it ends at once here.
        drawer.openDrawer(GravityCompat.START, false);
        waitFor(() -> drawer.isDrawerOpen(drawer.findViewById(R.id.navdrawer)));
        // Nothing has been uploaded, so the line starts with 0 B used, and the 10 GiB quota is
        // shown as 10 GB.
        waitFor(() -> text(dashboard.findViewById(R.id.navdrawer), R.id.storage_status).startsWith("0 B of 10 GB"));

        // Photos and Files swap the content fragment and the action-bar title. Cleaner, Settings
        // and the get-more-storage button instead start other activities, each read in turn from
        // the shadow's started queue.
        tapItem(dashboard, "Photos");
        waitFor(() -> dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof PersonalRootFragment);
        assertEquals("Photos", text(dashboard.getSupportActionBar().getCustomView(), R.id.ab_title));
        tapItem(dashboard, "Files");
        waitFor(() -> dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof FilesRootFrg);
        assertEquals("Files", text(dashboard.getSupportActionBar().getCustomView(), R.id.ab_title));
        tapItem(dashboard, "Cleaner");
        assertEquals(CleanerActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        tapItem(dashboard, "Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.get_more_storage).performClick();
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logbookShowsTheLoggedEventsByDay() throws Exception {
        // A cleaning yesterday, as the cleaner reports it, and a member who joined today, by push.
        CleanerClient.getStateListener().onStateChanged(3, 5L << 20, System.currentTimeMillis() - DAY);
        memberJoined("Ann");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The cleaner reported 3 items and 5L << 20 = 5,242,880 bytes, shown as 5.0 MB and dated a
        // day back. The list must hold four rows, newest day first: today's header, the join,
        // yesterday's header, the cleaning.
        waitFor(() -> rows(dashboard).size() == 4);
        List<String> expected = new ArrayList<>();
        expected.add("day");
        expected.add("Ann joined your family cloud");
        expected.add("day");
        expected.add("5.0 MB freed on this device");
        assertEquals(expected, rows(dashboard));
    }

    @Test
    public void badgeFallsToZeroOnceTheLogbookMarksItsEventsRead() throws Exception {
        memberJoined("Bob");
        memberJoined("Cid");
        // The dashboard opens on an item without a screen here, so the logbook is not shown yet.
        BaseDashboardActivity.selectedItemId = 6;
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View bar = dashboard.getSupportActionBar().getCustomView();
        // The two unread joins show as 2 on the badge while the logbook is not on screen.
        waitFor(() -> text(bar, R.id.ab_counter).equals("2"));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.ab_layout_counter).getVisibility());

        tapItem(dashboard, "Logbook");
        // A short pause comes before polling. The badge must then read 0, and its layout must be
        // INVISIBLE rather than GONE.
        Thread.sleep(300);
        waitFor(() -> text(bar, R.id.ab_counter).equals("0"));
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.ab_layout_counter).getVisibility());
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof LogBookHomeFragment);
    }

    @Test
    public void aRowsTapOpensItsTarget() throws Exception {
        // The cleaner reports 2 items and 3L << 20 = 3,145,728 bytes, shown as 3.0 MB, with time
        // 0.
        CleanerClient.getStateListener().onStateChanged(2, 3L << 20, 0);
        memberJoined("Dan");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        RecyclerView list = dashboard.findViewById(R.id.recyclerView);
        waitFor(() -> rows(dashboard).contains("3.0 MB freed on this device"));
        // indexOf over rows gives the child index, because rows is built from getChildAt in the
        // same order.
        list.getChildAt(rows(dashboard).indexOf("3.0 MB freed on this device")).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(CleanerActivity.class.getName(), next.getComponent().getClassName());
        // A member's row leads to the family cloud.
        list.getChildAt(rows(dashboard).indexOf("Dan joined your family cloud")).performClick();
        waitFor(() -> dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof FamilyRootFragment);
    }

    @Test
    public void aNearlyFullAccountShowsTheStorageLowRowLeadingToSubscriptions() throws Exception {
        // 90 % of a 1000-byte quota is 900: the account's files stand above it.
        account.quota = 1000;
        // The photo is stored directly on the server, so the dashboard can learn of it only from
        // the account's data.
        uploadPhoto(950);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View lowStorage = dashboard.findViewById(R.id.storageSpaceLow);
        // The row turns visible only after the account data arrives, hence the wait.
        waitFor(() -> lowStorage.getVisibility() == View.VISIBLE);
        assertEquals("Your storage is almost full", text(lowStorage, R.id.eventTitleSingle));
        lowStorage.performClick();
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
