/*
 * Covers LogbookManager's jobs: logging events, building the timeline, warning flags, the badge
 * count, pruning and logout. setUp runs the same start-up as the app and empties the shared Realm,
 * so each test begins from a blank logbook; timestamps are offsets from now, taken after that
 * wipe. Observables are read either through latest, which idles the main looper and keeps the last
 * value, or through a TestObserver whose full sequence of values is asserted after each idle.
 * describe turns events into short strings so a whole timeline compares with a single
 * assertEquals. Every subscription is disposed in tearDown.
 */
package com.evsatro.cloudikelogbook.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsatro.cloudikelogbook.events.DurationEvent;
import com.evsatro.cloudikelogbook.events.LogbookEvent;
import com.evsatro.cloudikelogbook.events.MessageEvent;
import com.evsatro.cloudikelogbook.events.TimestampEvent;
import com.evsatro.cloudikelogbook.events.TypedEvent;
import com.evsatro.cloudikelogbook.model.CoreEvent;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.TestObserver;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The logbook's jobs through LogbookManager, as the app calls it after Realm.init. */
@RunWith(RobolectricTestRunner.class)
public class LogbookManagerTest {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds in one day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private LogbookManager logbook;
    private long now;

    @Before
    public void setUp() {
        // Realm.init has to run before LogbookManager.initialize, which is the order the app uses.
        Realm.init(RuntimeEnvironment.getApplication());
        LogbookManager.initialize(RuntimeEnvironment.getApplication());
        logbook = LogbookManager.getSharedInstance();
        // The store lives as long as the process: start each test from an empty logbook.
        try (Realm realm = logbook.getRealmInstance()) {
            realm.executeTransaction(Realm::deleteAll);
        }
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        subscriptions.dispose();
    }

    /**
     * Idling the main looper lets queued emissions reach the observer before its values are read.
     * The last value is returned, and if nothing was emitted, values.get(-1) throws
     * IndexOutOfBoundsException.
     */
    private <T> T latest(Observable<T> source) {
        TestObserver<T> observer = source.test();
        subscriptions.add(observer);
        shadowOf(Looper.getMainLooper()).idle();
        List<T> values = observer.values();
        return values.get(values.size() - 1);
    }

    private static List<String> describe(List<LogbookEvent> timeline) {
        List<String> lines = new ArrayList<>();
        for (LogbookEvent e : timeline) {
            if (e instanceof TimestampEvent) lines.add("day");
            else if (e instanceof MessageEvent) lines.add("message " + ((MessageEvent) e).getMessage());
            else if (e instanceof TypedEvent) lines.add("typed " + ((TypedEvent) e).getType());
            else if (e instanceof DurationEvent) lines.add("cleaned " + ((DurationEvent) e).getCount() + " " + ((DurationEvent) e).getDuration());
            else lines.add(e.getClass().getSimpleName());
        }
        return lines;
    }

    /**
     * Writes a CoreEvent straight into Realm, marked synced, for event types these tests cannot
     * reach through a log method. The uuid is "test-" plus the type, so two calls with the same
     * type give the same uuid.
     */
    private void addCoreEvent(CoreEvent.EventType type, long timestamp) {
        try (Realm realm = logbook.getRealmInstance()) {
            realm.executeTransaction(r -> {
                CoreEvent event = new CoreEvent();
                event.setUuid("test-" + type);
                event.setLabel(type.getValue());
                event.setTimestamp(timestamp);
                event.setSynced(true);
                r.copyToRealm(event);
            });
        }
    }

    // ---- one test per job ----

    @Test
    public void initializeMakesANewSharedInstanceEachTime() {
        assertTrue(LogbookManager.isInitialized());
        // setUp has already initialized once, so this second call must give a new shared instance
        // that still sees the wiped store, with no events in it.
        LogbookManager.initialize(RuntimeEnvironment.getApplication());
        assertNotSame(logbook, LogbookManager.getSharedInstance());
        try (Realm realm = LogbookManager.getSharedInstance().getRealmInstance()) {
            assertEquals(0, realm.where(CoreEvent.class).count());
        }
    }

    @Test
    public void timelineHasADayHeaderPerDayAndItsEventsNewestFirst() {
        logbook.logAutoUploadEnabled(now - 2);
        logbook.logContactsEnabled(now - 1);
        logbook.logLocalStorageCleaned(3, 5_000_000L, now - DAY);

        List<LogbookEvent> timeline = latest(logbook.getEventList());

        // The two events from now-2 and now-1 share today's header with the newer contacts entry
        // first, while the cleaning from a day earlier sits under its own header.
        assertEquals(List.of("day", "typed enable_backupcontacts", "typed enable_backupphotos", "day", "cleaned 3 5000000"),
                describe(timeline));
        // The first day header carries a timestamp of at least now.
        assertTrue(timeline.get(0).getTimestamp() >= now);
    }

    @Test
    public void storageLowAndSubscriptionExpiringFlagsFollowTheirEvents() {
        // Each flag emits false as soon as it is subscribed, then true once its event is stored;
        // the subscription warning is stored with addCoreEvent.
        TestObserver<Boolean> low = logbook.observeStorageSpaceLow().test();
        TestObserver<Boolean> expiring = logbook.observeSubscriptionExpiring().test();
        subscriptions.addAll(low, expiring);
        shadowOf(Looper.getMainLooper()).idle();

        logbook.logStorageSpaceLow(now);
        addCoreEvent(CoreEvent.EventType.SUBSCRIPTION_EXPIRING, now);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(false, true), low.values());
        assertEquals(List.of(false, true), expiring.values());
    }

    @Test
    public void badgeCountsNewEventsPlusOnePerWarning() {
        logbook.logMemberJoined("m1", now, "Ann joined");
        logbook.logLocalStorageCleaned(2, 1000L, now); // stored as read
        // The cleaning is stored as read, so the badge counts one new member event plus one for
        // the storage warning: 1 + 1 = 2.
        logbook.logStorageSpaceLow(now);

        assertEquals(Integer.valueOf(2), latest(logbook.observeNewEventCount()));
    }

    @Test
    public void markAllReadClearsTheNewEventCount() {
        logbook.logMemberJoined("m1", now, "Ann joined");
        logbook.logMemberLeft("m2", now, "Bob left");
        TestObserver<Integer> badge = logbook.observeNewEventCount().test();
        subscriptions.add(badge);
        shadowOf(Looper.getMainLooper()).idle();

        logbook.markEventsAsRead();
        shadowOf(Looper.getMainLooper()).idle();

        // The badge first emits 2 for the two member events, then 0 once they are marked read.
        assertEquals(List.of(2, 0), badge.values());
    }

    @Test
    public void memberLeftAndJoinedShowTheirMessages() {
        // Bob's event at now-1 is newer than Ann's at now-2, so it is listed first under the
        // shared day header.
        logbook.logMemberLeft("m2", now - 1, "Bob left");
        logbook.logMemberJoined("m1", now - 2, "Ann joined");

        assertEquals(List.of("day", "message Bob left", "message Ann joined"), describe(latest(logbook.getEventList())));
    }

    @Test
    public void backupPromptsAreAddedOnceAndRemoved() {
        logbook.logAutoUploadEnabled(now - 2);
        // The second photo-backup prompt is not added again, so one entry remains, followed by the
        // older contacts prompt at now-3.
        logbook.logAutoUploadEnabled(now - 1);
        logbook.logContactsEnabled(now - 3);
        TestObserver<List<LogbookEvent>> timeline = logbook.getEventList().test();
        subscriptions.add(timeline);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("day", "typed enable_backupphotos", "typed enable_backupcontacts"), describe(timeline.values().get(0)));

        logbook.removeAutoUploadEvents();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("day", "typed enable_backupcontacts"), describe(timeline.values().get(1)));

        logbook.removeContactsEvents();
        shadowOf(Looper.getMainLooper()).idle();
        // With no events left, the timeline has no day header either.
        assertEquals(List.of(), describe(timeline.values().get(2)));
    }

    @Test
    public void storageCleanedSumsTheDaysCleanings() {
        logbook.logLocalStorageCleaned(2, 3_000_000L, now - 2);
        logbook.logLocalStorageCleaned(5, 4_000_000L, now - 1);

        // Two cleanings on the same day merge into one entry: 2 + 5 = 7 files and 3,000,000 +
        // 4,000,000 = 7,000,000.
        assertEquals(List.of("day", "cleaned 7 7000000"), describe(latest(logbook.getEventList())));
    }

    @Test
    public void storageLowIsLoggedAndOlderOnesPruned() {
        logbook.logStorageSpaceLow(now - 3 * DAY);
        logbook.logStorageSpaceLow(now);
        TestObserver<Boolean> low = logbook.observeStorageSpaceLow().test();
        subscriptions.add(low);
        shadowOf(Looper.getMainLooper()).idle();

        // The cutoff now-DAY drops only the warning from three days ago, so one event remains and
        // the flag stays true; the cutoff now+1 then drops the last one, and the flag's sequence
        // ends true, true, false.
        logbook.removeOldStorageSpaceLowEvents(now - DAY);
        shadowOf(Looper.getMainLooper()).idle();
        try (Realm realm = logbook.getRealmInstance()) {
            assertEquals(1, realm.where(CoreEvent.class).count());
        }

        logbook.removeOldStorageSpaceLowEvents(now + 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, true, false), low.values());
    }

    @Test
    public void logoutWipesTheLogbook() {
        logbook.logMemberJoined("m1", now, "Ann joined");
        logbook.logStorageSpaceLow(now);

        // After logout the timeline is empty, the warning flag is false and the badge is 0.
        logbook.logout();

        assertEquals(List.of(), latest(logbook.getEventList()));
        assertFalse(latest(logbook.observeStorageSpaceLow()));
        assertEquals(Integer.valueOf(0), latest(logbook.observeNewEventCount()));
    }

    // ---- rules and error paths ----

    @Test
    public void eventsOlderThanThirtyDaysAreLeftOutOfTimelineAndBadge() {
        // At 31 days the first event falls outside the 30-day window; at 29 the second stays in,
        // and the badge counts only that one.
        logbook.logMemberLeft("m1", now - 31 * DAY, "long ago");
        logbook.logMemberLeft("m2", now - 29 * DAY, "last month");

        List<String> timeline = describe(latest(logbook.getEventList()));
        assertEquals(List.of("day", "message last month"), timeline);
        assertEquals(Integer.valueOf(1), latest(logbook.observeNewEventCount()));
    }

    @Test
    public void cleaningsOfNoFilesGiveNoTimelineEntry() {
        // A cleaning of zero files gives no entry and no day header.
        logbook.logLocalStorageCleaned(0, 0L, now);

        assertEquals(List.of(), latest(logbook.getEventList()));
    }

    @Test
    public void aFailedLogStoresNothing() {
        // A null message makes logMemberLeft throw IllegalArgumentException, and the count below
        // shows no CoreEvent was written.
        assertThrows(IllegalArgumentException.class, () -> logbook.logMemberLeft("m1", now, null));

        try (Realm realm = logbook.getRealmInstance()) {
            assertEquals(0, realm.where(CoreEvent.class).count());
        }
    }
}
