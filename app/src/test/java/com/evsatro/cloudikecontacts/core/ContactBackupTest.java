/*
 * Drives contact backups and planned backups through ContactManager, on a ContactsTestEnv created
 * per test with a competition mode and a trust setting. A backup is started on the backup
 * processor and awaited on its state stream until Done or Failed. The result is then read from the
 * book JSON that the env's server holds. Planned backups are checked through three things: the
 * scheduler's published next date (read by reflection), the unique work entry in WorkManager, and
 * PlannedBackupWorker run inline. Other tests cover the competitor app, roaming and offline
 * networks, permissions, a rejected token and the rule for the last backup date.
 */
package com.evsatro.cloudikecontacts.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.NetworkCapabilities;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.evsatro.cloudikecontacts.core.backup.BackupScheduler;
import com.evsatro.cloudikecontacts.core.backup.ContactBackupProcessor.BackupState;
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupWorker;
import com.evsatro.cloudikecontacts.core.competition.CompetitionStatus;
import com.evsatro.cloudikecontacts.core.tools.DateParser;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class ContactBackupTest {
    /**
     * Unique work name under which the scheduler's next run is looked up.
     */
    private static final String PLANNED_WORK = "com.evsatro.cloudikecontacts.PlannedBackupWork";
    /**
     * Set by start; tearDown calls env.stop(), so every test must call start first.
     */
    private ContactsTestEnv env;

    /**
     * Does not prepare a session: most tests call prepare() on the result, while others stay
     * unprepared or call ContactManager.prepare with their own arguments.
     */
    private ContactsTestEnv start(ContactManager.CompetitionMode mode, boolean trustEnabled) throws Exception {
        env = new ContactsTestEnv(mode, trustEnabled);
        return env;
    }

    @After
    public void tearDown() throws Exception {
        env.stop();
    }

    /**
     * Also used by ContactRestoreTest to create books on the server.
     */
    static BackupState backup() {
        ContactManager.getBackupProcessor().startBackup();
        return awaitBackup();
    }

    /**
     * Waits for the first Done or Failed state, so it also catches backups started by setFrequency
     * or checkNeedBackup; after 60 seconds blockingFirst throws instead of hanging.
     */
    static BackupState awaitBackup() {
        return ContactManager.getBackupProcessor().observeState()
                .filter(s -> s instanceof BackupState.Done || s instanceof BackupState.Failed)
                .timeout(60, TimeUnit.SECONDS).blockingFirst();
    }

    /** The error a Failed state carries, as the state prints it. */
    private static String failure(BackupState state) {
        // Asserting the type first makes a Done result fail here; callers then search the printed
        // text for an exception name or message.
        assertTrue(state instanceof BackupState.Failed);
        return state.toString();
    }

    /** The date the scheduler publishes (its subject has no reader in the app yet). */
    @SuppressWarnings("unchecked")
    private static BackupScheduler.NextBackupDate nextBackupDate() throws Exception {
        // Reads the private nextBackupDate subject of the planned processor and returns its latest
        // value, or null if nothing was published.
        java.lang.reflect.Field subject = BackupScheduler.class.getDeclaredField("nextBackupDate");
        subject.setAccessible(true);
        return ((io.reactivex.subjects.BehaviorSubject<BackupScheduler.NextBackupDate>) subject.get(ContactManager.getPlannedBackupProcessor())).getValue();
    }

    /** The published next date is the last backup (taken when the upload ended) plus the interval. */
    private static void assertPlannedAfterLastBackup(BackupScheduler.Frequency frequency) throws Exception {
        // Every non-digit is stripped from the printed date, leaving the millis it holds.
        long next = Long.parseLong(nextBackupDate().toString().replaceAll("\\D", ""));
        long last = ContactManager.getPrefs().getLastBackupDate();
        // next - interval must lie in (last - 10 s, last]; e.g. with last = 5_000_000 and interval
        // I, next may range from I + 4_990_001 to I + 5_000_000.
        assertTrue(next - frequency.getIntervalMillis() <= last && next - frequency.getIntervalMillis() > last - 10_000L);
    }

    private List<WorkInfo> plannedWork() throws Exception {
        return WorkManager.getInstance(env.app).getWorkInfosForUniqueWork(PLANNED_WORK).get(10, TimeUnit.SECONDS);
    }

    private ListenableWorker.Result runPlannedWorker() {
        // Parameters are built by hand: a random id, no input or tags, run attempt 1, and
        // Runnable::run as the executor, so work runs on the calling thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        // doWork runs synchronously here, so the upload and the rescheduling have finished when it
        // returns, without WorkManager dispatching the job.
        return new PlannedBackupWorker(env.app, params).doWork();
    }

    @Test
    public void manualBackupUploadsTheDeviceContactsToTheDeviceBook() throws Exception {
        start(ContactManager.CompetitionMode.STANDALONE, true).prepare();
        env.addContact("Ana", "+6281111");
        env.addContact("Budi", "+6282222");

        assertEquals(BackupState.Done.INSTANCE, backup());

        assertEquals(2, env.bookJson().get("cards_count").getAsInt());
        assertTrue(env.bookJson().get("name").getAsString().startsWith("Android ("));
    }

    @Test
    public void lastBackupDateIsReadFromTheBookAndSaved() throws Exception {
        start(ContactManager.CompetitionMode.STANDALONE, true).prepare();
        env.addContact("Ana", "+6281111");
        assertEquals(BackupState.Done.INSTANCE, backup());
        // Clearing the local date makes the refreshed value come from the server book.
        ContactManager.getPrefs().setLastBackupLocalDate(0L);

        long date = ContactManager.getBackupProcessor().refreshLastBackupDate().blockingGet();

        // The result must equal the parsed cards_updated field and also be what prefs now return.
        assertEquals(DateParser.INSTANCE.parseToMillis(env.bookJson().get("cards_updated").getAsString()).longValue(), date);
        assertEquals(date, ContactManager.getPrefs().getLastBackupDate());
    }

    @Test
    public void choosingAFrequencyStartsTheFirstBackupAndPlansTheNext() throws Exception {
        start(ContactManager.CompetitionMode.STANDALONE, true).prepare();
        env.addContact("Ana", "+6281111");

        // Choosing a frequency starts a backup by itself, so the test only waits for it.
        ContactManager.getPlannedBackupProcessor().setFrequency(BackupScheduler.Frequency.WEEKLY);

        assertEquals(BackupState.Done.INSTANCE, awaitBackup());
        assertEquals(1, env.bookJson().get("cards_count").getAsInt());
        long last = ContactManager.getPrefs().getLastBackupDate();
        assertTrue(last > System.currentTimeMillis() - 60_000L);
        assertPlannedAfterLastBackup(BackupScheduler.Frequency.WEEKLY);
        assertEquals(WorkInfo.State.ENQUEUED, plannedWork().get(0).getState());
    }

    @Test
    public void plannedBackupWorkerBacksUpAndPlansTheNextRun() throws Exception {
        start(ContactManager.CompetitionMode.STANDALONE, true).prepare();
        // The worker reads the frequency from prefs, so DAILY is stored before it runs.
        ContactManager.getPrefs().setBackupFrequency(BackupScheduler.Frequency.DAILY.getIntervalMillis());
        env.addContact("Ana", "+6281111");
        env.addContact("Budi", "+6282222");

        assertEquals(ListenableWorker.Result.success(), runPlannedWorker());

        assertEquals(2, env.bookJson().get("cards_count").getAsInt());
        assertPlannedAfterLastBackup(BackupScheduler.Frequency.DAILY);
        assertEquals(WorkInfo.State.ENQUEUED, plannedWork().get(0).getState());
    }

    @Test
    public void integrationModeIsDeniedWhileTheCompetitorIsInstalled() throws Exception {
        PackageInfo competitor = new PackageInfo();
        competitor.packageName = ContactsTestEnv.COMPETITOR;
        // The competitor is installed before start, so the analyzer sees it from the beginning.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(competitor);
        start(ContactManager.CompetitionMode.INTEGRATION, true).prepare();
        env.addContact("Ana", "+6281111");
        ContactManager.getPrefs().setBackupFrequency(BackupScheduler.Frequency.DAILY.getIntervalMillis());

        assertEquals(CompetitionStatus.DENIED, ContactManager.instance.getCompetitionAnalyzer().observeState().getValue());
        ContactManager.getPlannedBackupProcessor().checkNeedBackup();
        // While access is denied, the scheduler publishes an Error instead of a date.
        assertTrue(nextBackupDate() instanceof BackupScheduler.NextBackupDate.Error);
        assertEquals(ListenableWorker.Result.success(), runPlannedWorker());
        // The worker still returns success, yet the book is 404: nothing was uploaded.
        assertEquals(404, env.bookStatus());

        env.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + ContactsTestEnv.COMPETITOR)));
        // The removal broadcast is delivered on the main looper, which must run before the status
        // turns GRANTED.
        ShadowLooper.idleMainLooper();
        assertEquals(CompetitionStatus.GRANTED, ContactManager.instance.getCompetitionAnalyzer().observeState().getValue());
    }

    @Test
    public void standaloneModeAsksTheCompetitorToStopAndStaysGranted() throws Exception {
        PackageInfo competitor = new PackageInfo();
        competitor.packageName = ContactsTestEnv.COMPETITOR;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(competitor);
        // No prepare here: the stop broadcast is already sent once the env starts.
        start(ContactManager.CompetitionMode.STANDALONE, true);

        Intent sent = shadowOf(env.app).getBroadcastIntents().stream()
                .filter(i -> "com.evsatro.cloudikecontacts.Competition.StopBackup".equals(i.getAction())).findFirst().get();
        assertEquals(ContactsTestEnv.COMPETITOR, sent.getPackage());
        assertEquals(CompetitionStatus.GRANTED, ContactManager.instance.getCompetitionAnalyzer().observeState().getValue());
    }

    @Test
    public void roamingStopsBackupsWhenTrustIsOffAndOfflineStopsThemAlways() throws Exception {
        start(ContactManager.CompetitionMode.STANDALONE, false).prepare();
        env.addContact("Ana", "+6281111");

        // With trust off, this cellular network makes a manual backup fail with
        // DeviceInRoamingException and makes the planned worker ask for a retry.
        env.network(NetworkCapabilities.TRANSPORT_CELLULAR, true, true);
        assertTrue(failure(backup()).contains(DeviceInRoamingException.class.getName()));
        assertEquals(ListenableWorker.Result.retry(), runPlannedWorker());

        // On this network the backup fails with UnknownHostException, and the book still does not
        // exist (404).
        env.network(NetworkCapabilities.TRANSPORT_WIFI, false, false);
        assertTrue(failure(backup()).contains(UnknownHostException.class.getName()));
        assertEquals(404, env.bookStatus());
    }

    // Rules and error paths

    @Test
    public void backupNeedsTheContactsPermission() throws Exception {
        start(ContactManager.CompetitionMode.STANDALONE, true).prepare();
        // READ_CONTACTS is denied after prepare, so only the backup itself meets the check.
        shadowOf(env.app).denyPermissions(Manifest.permission.READ_CONTACTS);

        assertTrue(failure(backup()).contains("Permission denied"));
    }

    @Test
    public void aRejectedTokenFailsTheBackupAtOnce() throws Exception {
        start(ContactManager.CompetitionMode.STANDALONE, true);
        // The session carries a token the server refuses, so the failure text reports HTTP 401.
        ContactManager.prepare(env.server.baseUrl(), "expired", String.valueOf(env.account.id), "CloudMAX/test", "device-1");
        env.addContact("Ana", "+6281111");

        assertTrue(failure(backup()).contains("HTTP 401"));
    }

    @Test
    public void contactsLeftOutOfABackupAreMarkedDeleted() throws Exception {
        start(ContactManager.CompetitionMode.STANDALONE, true).prepare();
        env.addContact("Ana", "+6281111");
        long budi = env.addContact("Budi", "+6282222");
        assertEquals(BackupState.Done.INSTANCE, backup());

        // The second backup holds Ana and marks Budi, now gone from the device, as deleted: 1 card
        // and 1 deleted card.
        env.deleteContact(budi);
        assertEquals(BackupState.Done.INSTANCE, backup());

        assertEquals(1, env.bookJson().get("cards_count").getAsInt());
        assertEquals(1, env.bookJson().get("cards_deleted_count").getAsInt());
    }

    @Test
    public void theLastBackupDateIsTheLaterOfTheLocalAndTheServerDate() throws Exception {
        start(ContactManager.CompetitionMode.STANDALONE, true);
        // The getter returns the greater of the two stored values: max(2000, 1000) = 2000, then
        // max(2000, 3000) = 3000.
        ContactManager.getPrefs().setLastBackupDate(2_000L);
        ContactManager.getPrefs().setBackupCompletedTime(1_000L);
        assertEquals(2_000L, ContactManager.getPrefs().getLastBackupDate());
        ContactManager.getPrefs().setBackupCompletedTime(3_000L);
        assertEquals(3_000L, ContactManager.getPrefs().getLastBackupDate());
    }

    @Test
    public void anOverdueBackupStartsOnPrepareCheckAndNoneCancelsThePlan() throws Exception {
        start(ContactManager.CompetitionMode.STANDALONE, true).prepare();
        env.addContact("Ana", "+6281111");
        ContactManager.getPrefs().setBackupFrequency(BackupScheduler.Frequency.DAILY.getIntervalMillis());
        // A last date two daily intervals ago is overdue, so checkNeedBackup starts a backup right
        // away.
        ContactManager.getPrefs().setLastBackupDate(System.currentTimeMillis() - 2 * BackupScheduler.Frequency.DAILY.getIntervalMillis());

        ContactManager.getPlannedBackupProcessor().checkNeedBackup();
        assertEquals(BackupState.Done.INSTANCE, awaitBackup());
        assertEquals(WorkInfo.State.ENQUEUED, plannedWork().get(0).getState());

        // NONE publishes Date(0) and cancels the planned work.
        ContactManager.getPlannedBackupProcessor().setFrequency(BackupScheduler.Frequency.NONE);
        assertEquals(new BackupScheduler.NextBackupDate.Date(0L), nextBackupDate());
        assertEquals(WorkInfo.State.CANCELLED, plannedWork().get(0).getState());
    }
}
