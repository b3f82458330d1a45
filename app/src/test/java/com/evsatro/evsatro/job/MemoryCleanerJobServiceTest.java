/*
 * Checks the low-storage job that the app schedules at start, with a CloudServer account signed
 * in. Free space is faked through ShadowStatFs, and MemoryCleanerJobService is then started by
 * hand with the content-trigger job id. Each run's outcome is read as notification 100 from the
 * shadow NotificationManager. The first test follows that notification's immutable tap intent
 * through DashboardActivity on to CleanerActivity; the second walks the rules for when the
 * notification may appear. The auth token and the last-notification time in PreferencesStore are
 * the state the tests set and the job reads.
 */
package com.evsatro.evsatro.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.evsatro.evsatro.StartJobsTest;
import com.evsatro.evsatro.ui.DashboardActivity;
import com.evsatro.evsatro.ui.cleaner.CleanerActivity;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;

import cloudstub.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The low-storage job as App schedules it at start, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MemoryCleanerJobServiceTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is a long, so 6 * DAY and 7 *
     * DAY below are long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = ctx.getSystemService(NotificationManager.class);
    private final PreferencesStore prefs = ConnectionManager.getPrefs();
    private CloudServer server;

    @Before
    public void signIn() throws Exception {
        server = StartJobsTest.server();
        // A random suffix of up to four digits makes the phone number, and so the account, very
        // likely new for each run.
        prefs.setAuthToken(server.issueToken(server.account("+628123470" + (int) (Math.random() * 10000))));
    }

    @Test
    public void lowStorageShowsTheNotificationWhoseTapOpensTheCleaner() {
        // The job must already be pending before any run, which shows it was scheduled at start
        // rather than by this test.
        assertNotNull(ctx.getSystemService(JobScheduler.class).getPendingJob(CleanerJobType.CLEANER_CHECK_STORAGE_SPACE_CONTENT_TRIGGER.getValue()));
        storageFree(9);
        runJob();
        // 100 is the notification id every check in this class reads.
        Notification shown = shadowOf(notifications).getNotification(100);
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The saved intent is delivered to a freshly set-up dashboard, so the assert checks that
        // the dashboard, when opened this way, starts the cleaner next.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, tap).setup().get();
        assertEquals(CleanerActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNotificationComesOnlyWhenSignedInAndLowAndAtMostWeekly() {
        // 10 free blocks of 100 posts nothing, while 9 of 100 does once signed in, so the cutoff
        // lies between those two values.
        storageFree(10);
        runJob();
        assertNull(shadowOf(notifications).getNotification(100));
        storageFree(9);
        String token = prefs.getAuthToken();
        // With no token the job stays silent even though storage is low.
        prefs.setAuthToken(null);
        runJob();
        assertNull(shadowOf(notifications).getNotification(100));
        prefs.setAuthToken(token);
        // Signed in again, this run posts the notification; cancelling it lets the later asserts
        // see only a newly posted one.
        runJob();
        notifications.cancel(100);
        // Six days since the last notification is inside the weekly limit, so nothing is posted.
        prefs.setLastMemoryCleanerNotificationTime(System.currentTimeMillis() - 6 * DAY);
        runJob();
        assertNull(shadowOf(notifications).getNotification(100));
        // Seven days and one second back passes the limit, and the notification is posted again.
        prefs.setLastMemoryCleanerNotificationTime(System.currentTimeMillis() - 7 * DAY - 1000);
        runJob();
        assertNotNull(shadowOf(notifications).getNotification(100));
    }

    private static void storageFree(int percent) {
        // Registers 100 total blocks with percent of them both free and available, so the argument
        // reads directly as a percentage of free space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, percent, percent);
    }

    /** The system starting the content-trigger job after a media change. */
    private void runJob() {
        // Builds and creates the service, then calls onStartJob directly with parameters that
        // carry only the job id; every other argument is null, zero or false.
        Robolectric.buildService(MemoryCleanerJobService.class).create().get().onStartJob(new JobParameters(null, null,
                CleanerJobType.CLEANER_CHECK_STORAGE_SPACE_CONTENT_TRIGGER.getValue(), null, null, null, 0, false, false, false, null, null, null));
    }
}
