/*
 * Drives the app's background paths under Robolectric against the shared cloud server from
 * StartJobsTest: push messages handed straight to the push service, the backup reminder alarm, the
 * version check and hard block, the rate prompt, the storage-full alert over the event socket, and
 * the audio player service. Each test first stores a signed-in session through signIn, then starts
 * DashboardActivity or a service and checks the notification, dialog, started activity or
 * preference that results. The main looper is idled after each step so posted work runs before the
 * checks, and endSession tears the connection down and clears the JVM-wide property that one test
 * sets.
 */
package com.evsatro.evsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evsatro.evsatro.notifications.GmsPushService;
import com.evsatro.evsatro.notifications.backup.BackupNotificationScheduler;
import com.evsatro.evsatro.tool.AppUpdateChecker;
import com.evsatro.evsatro.ui.DashboardActivity;
import com.evsatro.evsatro.ui.logbook.LogBookHomeFragment;
import com.evsatro.evsatro.ui.settings.SettingsActivity;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.google.firebase.messaging.RemoteMessage;
import com.telkomsel.cloudmax.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cloudstub.CloudServer;
import cloudstub.EventsRoutes;

/** The background parts: push notifications, backup reminders, update check, rate prompt, quota alert. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Gives the device an Android ID before each test; the value is fixed test data.
     */
    @org.junit.Before
    public void device() {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60719");
    }

    @After
    public void endSession() throws Exception {
        // The property belongs to the whole JVM, so the version set by the update test would
        // otherwise stay set for every later test in this process.
        System.clearProperty("cloud.min_version");
        // Ends the session's connection; idling the main looper then runs whatever the teardown
        // posted there before the next test starts.
        ConnectionManager.destroyConnectionOrThrow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts the app into the state a finished sign-in leaves, without the login screens: a token
     * the shared server issued for that phone's account, the account's user id, and a non-null
     * auto-upload time, which the sign-in test in StartJobsTest checks the preloader leaves set.
     * StartJobsTest.server() also points the base URL property at that server.
     */
    static CloudServer.Account signIn(String phone) throws Exception {
        PreferencesStore prefs = ConnectionManager.getPrefs();
        CloudServer.Account account = StartJobsTest.server().account(phone);
        prefs.setAuthToken(StartJobsTest.server().issueToken(account));
        prefs.setProfileUserId(account.id);
        prefs.setAutoUploadTime(1L);
        return account;
    }

    /**
     * Reads what the shadow NotificationManager holds under the id; the result is null when
     * nothing is posted there, which the subscription test uses to see its notification cleared.
     */
    static Notification notification(int id) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void familyPushShowsItsNotificationAndTheTapOpensTheLogbook() throws Exception {
        signIn("+6281234567900");
        Map<String, String> data = new HashMap<>();
        data.put("execute", "family_user_joined");
        data.put("title", "Family");
        data.put("body", "Ann joined your family");
        data.put("resource", "{\"id\":\"m1\"}");
        // Robolectric creates the push service and the message is handed to it directly, with the
        // data map as its payload; the resource field carries JSON as a string.
        Robolectric.buildService(GmsPushService.class).create().get().onMessageReceived(new RemoteMessage(data, null));
        // Idled so that work the handler posted to the main looper has run before the notification
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = notification(130);
        assertNotNull(shown);
        assertEquals("Ann joined your family", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap is simulated by starting the dashboard with the intent saved inside the
        // notification's PendingIntent; the logbook fragment must then fill the content frame.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, tap).setup().get();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof LogBookHomeFragment);
    }

    @Test
    public void subscriptionPushOpensTheSubscriptionsAndClearsItsNotification() throws Exception {
        signIn("+6281234567905");
        Map<String, String> data = new HashMap<>();
        data.put("execute", "show_subsciptions_screen");
        data.put("title", "Storage");
        data.put("body", "Get more space");
        Robolectric.buildService(GmsPushService.class).create().get().onMessageReceived(new RemoteMessage(data, null));
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = notification(98);
        assertNotNull(shown);
        // Opening the dashboard from this tap must both start SubscriptionsActivity and cancel
        // notification 98, which notification() then reports as null.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.evsatro.evsatro.subscriptions.SubscriptionsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, notification(98));
    }

    @Test
    public void backupReminderFiresTomorrowAtEightAndOpensSettings() throws Exception {
        signIn("+6281234567901");
        Context context = RuntimeEnvironment.getApplication();
        // Exactly one alarm must come of this call; its trigger, read in the local calendar, must
        // fall at hour 20, later than now and at most two days ahead.
        BackupNotificationScheduler.scheduleReminders(false, true);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(20, at.get(java.util.Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() && alarm.getTriggerAtMs() - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(2));

        // Sends the alarm's PendingIntent as AlarmManager would when it goes off; the reminder is
        // then posted under id 141 and its tap leads through the dashboard to SettingsActivity.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = notification(141);
        assertNotNull(shown);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOlderVersionIsOfferedTheUpdateAndSkipIsKept() throws Exception {
        signIn("+6281234567902");
        // Set as a JVM property, so endSession clears it; the check below meets version 9.1.0,
        // which the skip then stores.
        System.setProperty("cloud.min_version", "9.1.0");
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // The version App stored at its start, from the manifest.
        AppUpdateChecker.checkForUpdate(ConnectionManager.getPrefs().getVersion());
        // The dialog appears only once the check's answer is back, so waitFor polls while idling
        // the main looper.
        StartJobsTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update available", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The negative button skips the update: afterwards the offered version is the stored
        // skipped one.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9.1.0", ConnectionManager.getPrefs().getSkippedVersion());
    }

    @Test
    public void aBlockedVersionStaysOnTheBlockScreen() throws Exception {
        signIn("+6281234567903");
        PreferencesStore prefs = ConnectionManager.getPrefs();
        // The stored app version equals the hard-blocked one, so the dashboard starts
        // HardBlockActivity and finishes itself.
        prefs.setVersion("3.2.1");
        prefs.setHardBlockedVersion("3.2.1");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(HardBlockActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
        prefs.setHardBlockedVersion(null);
    }

    @Test
    public void theRatePromptShowsWhenDue() throws Exception {
        signIn("+6281234567904");
        // The Google services package is installed for the shadow package manager, the first
        // launch is dated eight days back and ten launches are counted; with these values the
        // dashboard shows the prompt.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        PreferencesStore prefs = ConnectionManager.getPrefs();
        prefs.setLaunchDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        for (int i = 0; i < 10; i++) prefs.incrementLaunchCount();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View window = dashboard.findViewById(R.id.rate_window_layout);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals("Do you like CloudMAX?", ((TextView) dashboard.findViewById(R.id.rate_window_title)).getText().toString());
        assertEquals("No", ((TextView) dashboard.findViewById(R.id.rate_window_button_negative)).getText().toString());
        // Tapping No and then the positive button hides the window and marks the prompt as shown.
        dashboard.findViewById(R.id.rate_window_button_negative).performClick();
        dashboard.findViewById(R.id.rate_window_button_positive).performClick();
        assertEquals(View.GONE, window.getVisibility());
        assertTrue(prefs.isRateShown());
    }

    @Test
    public void storageOverTheQuotaShowsTheAlert() throws Exception {
        CloudServer.Account account = signIn("+6281234567905");
        String token = ConnectionManager.getPrefs().getAuthToken();
        // Set beforehand so the socket's first storage_info frame can be seen to clear it.
        ConnectionManager.getPrefs().setAutoQuotaExceeded(true);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // initConnection runs on its own thread and is joined, so the connection is set up before
        // the waits below begin.
        Thread connect = new Thread(() -> {
            try {
                ConnectionManager.initConnection(token);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        connect.start();
        connect.join();
        // The socket's first frame is the account's storage_info, below the quota: no alert.
        StartJobsTest.waitFor(() -> !ConnectionManager.getPrefs().isAutoQuotaExceeded());
        // Publishes a storage_info event whose used space equals the quota, 1000 of 1000, which
        // brings up the storage-full dialog.
        EventsRoutes.publish(StartJobsTest.server(), account, "fs", "storage_info", "quota_size", "1000", "home_storage_size", "1000");
        StartJobsTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Your cloud storage is full", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void thePlayerServicePlaysAndStopsAStreamUrl() throws Exception {
        String url = "http://127.0.0.1/radio/stream.mp3";
        // A stream that plays on: the shadow completes a stream without a duration at once, which
        // the player takes for a dropped stream and reconnects.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent play = new Intent("com.evsatro.evsatro.action.ACTION_PLAYBACK_PLAY", null, context, com.evsatro.evsatro.service.AudioPlayerService.class)
                .putExtra("string_uri", url);
        org.robolectric.android.controller.ServiceController<com.evsatro.evsatro.service.AudioPlayerService> service =
                Robolectric.buildService(com.evsatro.evsatro.service.AudioPlayerService.class, play).create().startCommand(0, 1);
        StartJobsTest.waitFor(() -> com.evsatro.evsatro.player.RadioPlayer.getInstance().isPlaying());
        service.withIntent(new Intent("com.evsatro.evsatro.action.ACTION_PLAYBACK_STOP")).startCommand(0, 2);
        // After the stop command the shared RadioPlayer holds no player.
        assertEquals(null, com.evsatro.evsatro.player.RadioPlayer.getInstance().getPlayer());
    }
}
