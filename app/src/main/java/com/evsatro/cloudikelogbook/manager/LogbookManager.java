/*
 * Holds one process-wide logbook service that owns a lazily built Realm configuration and three
 * shared RxJava streams. Each writer opens a Realm from that configuration, runs one synchronous
 * transaction that adds or removes event objects, and closes the Realm again. Readers get
 * BehaviorSubjects, each fed once from a cold source on first request, so later callers share that
 * source and get the latest value at once. The static initialize must run before
 * getSharedInstance, which returns null until then.
 */
package com.evsatro.cloudikelogbook.manager;

import android.content.Context;

import com.evsatro.cloudikelogbook.events.LogbookEvent;
import com.evsatro.cloudikelogbook.model.CoreEvent;
import com.evsatro.cloudikelogbook.model.EventCounter;
import com.evsatro.cloudikelogbook.model.EventRef;
import com.evsatro.cloudikelogbook.model.MessageEvent;
import com.evsatro.cloudikelogbook.observers.EventTimelineSource;
import com.evsatro.cloudikelogbook.observers.NewEventsCountObserver;
import com.evsatro.cloudikelogbook.observers.StorageSpaceLowObserver;
import com.evsatro.cloudikelogbook.observers.SubscriptionExpiringObserver;
import com.evsatro.cloudikelogbook.realm.LogbookRealmMigration;
import com.evsatro.cloudikelogbook.realm.LogbookRealmModule;
import com.evsatro.logging.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.List;
import java.util.UUID;

public final class LogbookManager {
    public static final Companion Companion;
    /**
     * Set by each initialize call, which replaces any earlier instance; null until the first call.
     */
    private static LogbookManager instanceObj;
    private static boolean initialized;
    /**
     * Records whether the cold source has been wired into its subject, so the subject is fed only
     * once; the other two flags play the same role for their streams.
     */
    private boolean eventListSubscribed;
    private final Observable<List<LogbookEvent>> eventListObservable;
    /**
     * Replays the latest list to each new subscriber.
     */
    private final BehaviorSubject<List<LogbookEvent>> eventListSubject;
    private boolean expiringSubscribed;
    private final Observable<Boolean> expiringObservable;
    private final BehaviorSubject<Boolean> expiringSubject;
    /**
     * Built configuration, cached by getRealm on first use; null until then.
     */
    private RealmConfiguration realm;
    private boolean storageLowSubscribed;
    private final Observable<Boolean> storageLowObservable;
    private final BehaviorSubject<Boolean> storageLowSubject;
    private final String tag;

    public static final class Companion {
        private Companion() {

        }

        private final void setInitialized(boolean value) {
            LogbookManager.initialized = value;
        }

        public final LogbookManager getInstance() {
            return LogbookManager.instanceObj;
        }

        /**
         * Ignores the context and creates a fresh manager, so a second call drops the subjects and
         * cached configuration held by the earlier one.
         */
        public final void initialize(Context context) {
            LogbookManager.instanceObj = new LogbookManager();
            setInitialized(true);
        }
    }

    /**
     * Each constant carries the lowercase string returned by getValue.
     */
    public enum AccountType {
        PERSONAL("personal"),
        FAMILY("family");

        private final String value;

        private AccountType(String value) {
            this.value = value;
        }

        public final String getValue() {
            return this.value;
        }
    }

    public static final LogbookManager getSharedInstance() {
        return Companion.getInstance();
    }

    public static final boolean isInitialized() {
        return initialized;
    }

    public static final void initialize(Context context) {
        Companion.initialize(context);
    }

    static {
        // Runs when the class loads, so Companion is set before any static method uses it.
        Companion = new Companion();
    }

    /**
     * Only builds the cold sources and empty subjects; no source runs and no Realm is opened until
     * a getter or writer is first called.
     */
    public LogbookManager() {
        this.eventListObservable = Observable.create(new EventTimelineSource());
        this.eventListSubject = BehaviorSubject.create();
        this.storageLowObservable = Observable.create(new StorageSpaceLowObserver());
        this.storageLowSubject = BehaviorSubject.create();
        this.expiringObservable = Observable.create(new SubscriptionExpiringObserver());
        this.expiringSubject = BehaviorSubject.create();
        this.tag = LogbookManager.class.getSimpleName();
    }

    /**
     * Synchronized so that concurrent first callers build the configuration only once. The stored
     * schema version decides the path. A version above zero gets LogbookRealmMigration to bring
     * the data to version 4. Otherwise Realm deletes the file instead of migrating when the schema
     * differs.
     */
    private final synchronized RealmConfiguration getRealm() {
        long oldVersion;
        if (this.realm == null) {
            // Open the file without a schema only to read the stored schema version
            DynamicRealm srcRealm = DynamicRealm.getInstance(new RealmConfiguration.Builder().name("evsatro_logbook.realm").build());
            oldVersion = srcRealm.getVersion();
            // Closed at once, since only the version number was needed from it.
            srcRealm.close();
            Logger.getLogger().info(this.tag, "Database old schema version " + oldVersion + "; new version 4");
            // Listing LogbookRealmModule limits the schema to that module's classes.
            RealmConfiguration.Builder config = new RealmConfiguration.Builder().name("evsatro_logbook.realm").schemaVersion(4L).modules(new LogbookRealmModule(), new Object[0]);
            if (oldVersion > 0) {
                config.migration(new LogbookRealmMigration());
            } else {
                config.deleteRealmIfMigrationNeeded();
            }
            this.realm = config.build();
        }
        return this.realm;
    }

    /**
     * combineLatest first emits only after all three sources have emitted once, then on each later
     * change, passing the latest values to BadgeCountCombiner. The two warning streams are the
     * shared subjects, but each call creates a new new-events source.
     */
    public final Observable<Integer> observeNewEventCount() {
        return Observable.combineLatest(observeStorageSpaceLow(), observeSubscriptionExpiring(), Observable.create(new NewEventsCountObserver()), BadgeCountCombiner.INSTANCE);
    }

    /**
     * The transaction commits before the method returns, and the try block then closes the Realm.
     */
    public final void markEventsAsRead() {
        try (Realm instance = getRealmInstance()) {
            instance.executeTransaction(MarkEventsReadTransaction.INSTANCE);
        }
    }

    /**
     * The first call subscribes the cold source into the subject, with subscription on the Android
     * main thread. Later calls skip that and return the same subject.
     */
    public final Observable<List<LogbookEvent>> getEventList() {
        if (!this.eventListSubscribed) {
            this.eventListObservable.subscribeOn(AndroidSchedulers.mainThread()).subscribe(this.eventListSubject);
            this.eventListSubscribed = true;
            Logger.getLogger().debug(this.tag, "EventListBuilderSubject subscribed");
        }
        return this.eventListSubject;
    }

    /**
     * Same once-only wiring as getEventList, for the storage-space-low flag.
     */
    public final Observable<Boolean> observeStorageSpaceLow() {
        if (!this.storageLowSubscribed) {
            this.storageLowObservable.subscribeOn(AndroidSchedulers.mainThread()).subscribe(this.storageLowSubject);
            this.storageLowSubscribed = true;
            Logger.getLogger().debug(this.tag, "StorageSpaceLowBuilderSubject subscribed");
        }
        return this.storageLowSubject;
    }

    /**
     * Same once-only wiring as getEventList, for the subscription-expiring flag.
     */
    public final Observable<Boolean> observeSubscriptionExpiring() {
        if (!this.expiringSubscribed) {
            this.expiringObservable.subscribeOn(AndroidSchedulers.mainThread()).subscribe(this.expiringSubject);
            this.expiringSubscribed = true;
            Logger.getLogger().debug(this.tag, "SubscriptionExpiringBuilderSubject subscribed");
        }
        return this.expiringSubject;
    }

    /**
     * Each call returns a new Realm reference that the caller must close; every method here does
     * so with try-with-resources.
     */
    public final Realm getRealmInstance() {
        return Realm.getInstance(getRealm());
    }

    /**
     * Deletes all stored logbook data, but the manager keeps its configuration and subjects.
     */
    public final void logout() {
        Logger.getLogger().info(this.tag, "Handling logout");
        try (Realm instance = getRealmInstance()) {
            instance.executeTransaction(ClearRealmTransaction.INSTANCE);
        }
        Logger.getLogger().info(this.tag, "Logged out");
    }

    /**
     * Stores a core event and a message event pointing at it in one transaction, so both are
     * written or neither if the block throws. The core event is copied first because the message
     * event must reference the managed copy returned by copyToRealm. The member id is stored as
     * the title.
     */
    public final void logMemberLeft(String memberId, long timestamp, String message) {
        try (Realm instance = getRealmInstance()) {
            instance.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm transactionRealm) {
                    CoreEvent coreEvt = (CoreEvent) transactionRealm.copyToRealm(LogbookManager.this.buildCoreEvent(CoreEvent.EventType.FAMILY_MEMBER_LEFT, timestamp, true));
                    MessageEvent msgEvt = new MessageEvent();
                    String uuid = UUID.randomUUID().toString();
                    msgEvt.setEventId(uuid);
                    msgEvt.setCoreEvent(coreEvt);
                    msgEvt.setTitle(memberId);
                    msgEvt.setMessage(message);
                    transactionRealm.copyToRealm(msgEvt);
                }
            });
        }
    }

    /**
     * Same steps as logMemberLeft, with the member-joined event type.
     */
    public final void logMemberJoined(String memberId, long timestamp, String message) {
        try (Realm instance = getRealmInstance()) {
            instance.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm transactionRealm) {
                    CoreEvent coreEvt = (CoreEvent) transactionRealm.copyToRealm(LogbookManager.this.buildCoreEvent(CoreEvent.EventType.FAMILY_MEMBER_JOINED, timestamp, true));
                    MessageEvent msgEvt = new MessageEvent();
                    String uuid = UUID.randomUUID().toString();
                    msgEvt.setEventId(uuid);
                    msgEvt.setCoreEvent(coreEvt);
                    msgEvt.setTitle(memberId);
                    msgEvt.setMessage(message);
                    transactionRealm.copyToRealm(msgEvt);
                }
            });
        }
    }

    /**
     * The lookup runs outside the transaction; the transaction then stores a core event and an
     * EventRef pointing at its managed copy.
     */
    public final void logContactsEnabled(long timestamp) {
        try (Realm instance = getRealmInstance()) {
            // Only one such event is ever stored
            if (((EventRef) instance.where(EventRef.class).equalTo("coreEvent.type", CoreEvent.EventType.ENABLE_CONTACTS.getValue()).findFirst()) == null) {
                instance.executeTransaction(new Realm.Transaction() {
                    @Override
                    public final void execute(Realm transactionRealm) {
                        CoreEvent coreEvt = (CoreEvent) transactionRealm.copyToRealm(LogbookManager.this.buildCoreEvent(CoreEvent.EventType.ENABLE_CONTACTS, timestamp, true));
                        EventRef eventRef = new EventRef();
                        String uuid = UUID.randomUUID().toString();
                        eventRef.setEventId(uuid);
                        eventRef.setCoreEvent(coreEvt);
                        transactionRealm.copyToRealm(eventRef);
                    }
                });
            }
        }
    }

    /**
     * Same pattern as logContactsEnabled, for the auto-upload event type.
     */
    public final void logAutoUploadEnabled(long timestamp) {
        try (Realm instance = getRealmInstance()) {
            // Only one such event is ever stored
            if (((EventRef) instance.where(EventRef.class).equalTo("coreEvent.type", CoreEvent.EventType.ENABLE_AUTOUPLOAD.getValue()).findFirst()) == null) {
                instance.executeTransaction(new Realm.Transaction() {
                    @Override
                    public final void execute(Realm transactionRealm) {
                        CoreEvent coreEvt = (CoreEvent) transactionRealm.copyToRealm(LogbookManager.this.buildCoreEvent(CoreEvent.EventType.ENABLE_AUTOUPLOAD, timestamp, true));
                        EventRef eventRef = new EventRef();
                        String uuid = UUID.randomUUID().toString();
                        eventRef.setEventId(uuid);
                        eventRef.setCoreEvent(coreEvt);
                        transactionRealm.copyToRealm(eventRef);
                    }
                });
            }
        }
    }

    /**
     * Deletes each matching EventRef together with its core event, so a later logAutoUploadEnabled
     * call can store a new one.
     */
    public final void removeAutoUploadEvents() {
        try (Realm instance = getRealmInstance()) {
            instance.executeTransaction(RemoveAutoUploadTransaction.INSTANCE);
        }
    }

    /**
     * Counterpart of removeAutoUploadEvents, for the contacts event type.
     */
    public final void removeContactsEvents() {
        try (Realm instance = getRealmInstance()) {
            instance.executeTransaction(RemoveContactsTransaction.INSTANCE);
        }
    }

    /**
     * Takes two timestamps: coreTimestamp goes to the core event, where zero means now, while
     * timestamp is stored unchanged on the counter. For example, count 12 with coreTimestamp 0
     * gives a core event stamped with the current time. Unlike the other log methods, this one
     * marks the core event as not synced.
     */
    public final void logLocalStorageCleaned(int count, long timestamp, long coreTimestamp) {
        try (Realm instance = getRealmInstance()) {
            instance.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm transactionRealm) {
                    CoreEvent coreEvt = (CoreEvent) transactionRealm.copyToRealm(LogbookManager.this.buildCoreEvent(CoreEvent.EventType.LOCAL_STORAGE_CLEANED, coreTimestamp, false));
                    EventCounter eventCnt = new EventCounter();
                    String uuid = UUID.randomUUID().toString();
                    eventCnt.setEventId(uuid);
                    eventCnt.setCoreEvent(coreEvt);
                    eventCnt.setCount(count);
                    eventCnt.setTimestamp(timestamp);
                    transactionRealm.copyToRealm(eventCnt);
                    Logger logger = Logger.getLogger();
                    String tag = LogbookManager.this.tag;
                    logger.debug(tag, "Logged event: " + coreEvt.getUuid() + " " + coreEvt.getLabel());
                }
            });
        }
    }

    /**
     * Stores only a core event, with no linking object; old ones are removed separately by
     * removeOldStorageSpaceLowEvents.
     */
    public final void logStorageSpaceLow(long timestamp) {
        try (Realm instance = getRealmInstance()) {
            instance.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm transactionRealm) {
                    CoreEvent coreEvt = (CoreEvent) transactionRealm.copyToRealm(LogbookManager.this.buildCoreEvent(CoreEvent.EventType.STORAGE_SPACE_LOW, timestamp, true));
                    Logger logger = Logger.getLogger();
                    String tag = LogbookManager.this.tag;
                    logger.debug(tag, "Logged event: " + coreEvt.getUuid() + " " + coreEvt.getLabel());
                }
            });
        }
    }

    /**
     * Deletes matching core events whose createdAt is strictly below recentTimestamp, so one
     * created at exactly that time is kept.
     */
    public final void removeOldStorageSpaceLowEvents(long recentTimestamp) {
        try (Realm instance = getRealmInstance()) {
            instance.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm transactionRealm) {
                    RealmResults<CoreEvent> existingEvents = transactionRealm.where(CoreEvent.class).equalTo("type", CoreEvent.EventType.STORAGE_SPACE_LOW.getValue()).lessThan("createdAt", recentTimestamp).findAll();
                    // The count is taken before deleting because the live results are empty
                    // afterwards.
                    int deleted = existingEvents.size();
                    existingEvents.deleteAllFromRealm();
                    Logger logger = Logger.getLogger();
                    String tag = LogbookManager.this.tag;
                    logger.debug(tag, "Previously added 'storage space low' events deleted: " + deleted);
                }
            });
        }
    }

    /**
     * Returns an unmanaged object, each with a fresh random UUID, that callers copy into a Realm
     * inside their transaction.
     */
    private final CoreEvent buildCoreEvent(CoreEvent.EventType eventType, long timestamp, boolean isSynced) {
        CoreEvent event = new CoreEvent();
        String uuid = UUID.randomUUID().toString();
        event.setUuid(uuid);
        event.setLabel(eventType.getValue());
        // A zero timestamp stands for the current time
        event.setTimestamp(timestamp == 0 ? System.currentTimeMillis() : timestamp);
        event.setSynced(isSynced);
        return event;
    }
}
