/*
 * Coordinates photo uploading: it caches the upload proxy url read from the photos API, runs two
 * five-thread pools of upload workers (an automatic one and a forced one) and marks or unmarks
 * photos for forced upload in the database. Both pools share one worker numbering counter and one
 * reset flag, so whichever starts first calls resetUploadingPhotos on the upload DAO, and that
 * first use also opens the database lazily. Upload configuration and status are held in fields and
 * pushed to BehaviorSubject streams only when they change. The status stream also feeds the
 * foreground controller made in the constructor.
 */
package com.evsatro.cloudikephotos.core.upload;

import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.api.dto.Link;
import com.evsatro.cloudikephotos.api.dto.PhotosHalDto;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.upload.legacy.UploadWorker;
import com.evsatro.cloudikephotos.network2.ExecutorWaiter;
import com.evsatro.logging.Logger2;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.CompletableSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PhotoUploadManager {

    /**
     * Shared by both executors so each UploadWorker gets a distinct, increasing number across the
     * automatic and forced pools.
     */
    private final java.util.concurrent.atomic.AtomicInteger uploaderAutoCount = new AtomicInteger();
    /**
     * Null means the url is not known yet.
     */
    private final java.util.concurrent.atomic.AtomicReference<String> proxyUrl = new AtomicReference<>(null);
    /**
     * Starts at zero, so the first getProxyUrl call always passes the one-hour check and fetches.
     */
    private final java.util.concurrent.atomic.AtomicLong proxyUrlReadTime = new AtomicLong(0);

    /**
     * Returns the cached url if any; otherwise fetches it through blockingGet while holding this
     * object's lock, so concurrent callers wait. A response without links or without an upload
     * link leaves the url null, and since the read time is still stamped, no retry happens for an
     * hour: after a read at time t, calls before t+3600000 ms return null without touching the
     * network. If blockingGet throws, the time is not stamped and the next call tries again.
     */
    public final synchronized String getProxyUrl(PhotoApi evsatroService) {
        if (proxyUrl.get() != null) {
            return proxyUrl.get();
        } else if (proxyUrlReadTime.get() + 3600000 < System.currentTimeMillis()) {
            // A missing proxy url is re-read at most once an hour
            Logger2.getLogger().info("PhUploadMgr", "Reading proxy url");
            PhotosHalDto response = evsatroService.getPhotos(PhotoManager.INSTANCE.getToken(),
                    PhotoManager.INSTANCE.getProfileId(false)).blockingGet();
            PhotosHalDto.PhotosHalLinks linksDto = response != null ? response.getLinks() : null;
            Link uploadLink = linksDto != null ? linksDto.getUploadItem() : null;
            proxyUrl.set(uploadLink != null ? uploadLink.getUrl() : null);
            Logger2.getLogger().info("PhUploadMgr", "Proxy url: " + proxyUrl.get());
            proxyUrlReadTime.set(System.currentTimeMillis());
            Logger2.getLogger().info("PhUploadMgr", "Proxy url read at: " + proxyUrlReadTime.get());
        }

        return proxyUrl.get();
    }

    /**
     * Only the url is cleared, not proxyUrlReadTime, so the next getProxyUrl refetches only once
     * an hour has passed since the last read.
     */
    public final synchronized void clearProxyUrl() {
        proxyUrl.set(null);
    }

    /**
     * Shared by both start methods so resetUploadingPhotos runs once per manager, on whichever
     * pool starts first.
     */
    private volatile boolean databaseInitPending = true;
    /**
     * DatabaseProvider fetches the database from PhotoManager on the first getValue, not at
     * construction.
     */
    private final Lazy databaseLazy = LazyKt.lazy(DatabaseProvider.INSTANCE);

    private PhotoDatabase getDatabase() {
        return (PhotoDatabase) databaseLazy.getValue();
    }

    private volatile UploadExecutor uploaderExecutor;

    /**
     * A live executor is reused and topped up to five workers; a missing or shut-down one is
     * replaced by a new pool started with five workers. Synchronized with stopUploader so a start
     * cannot interleave with the shutdown of the same field.
     */
    public final synchronized void startUploader() {
        // Upload states are reset only on the first start
        if (java.lang.Boolean.valueOf(databaseInitPending).booleanValue()) {
            getDatabase().phUploadDao().resetUploadingPhotos();
            databaseInitPending = false;
        }
        if (uploaderExecutor == null || !uploaderExecutor.isAccepting()) {
            uploaderExecutor = new UploadExecutor(uploaderAutoCount, false);
            Logger2.getLogger().debug("PhUploadMgr", "Uploader executor created");
            if (uploaderExecutor != null) {
                uploaderExecutor.prestartAll();
            }
        } else {
            if (uploaderExecutor != null) {
                uploaderExecutor.fillToMinimum();
            }
        }
    }


    /**
     * Interrupts the pool with shutdownNow, discarding queued workers, and returns a Completable
     * built from an ExecutorWaiter on that executor that logs through UploaderStopLogger on
     * completion. The Completable is created before shutdownNow but runs only when subscribed.
     * With no executor, or one already terminated, it completes at once. The field keeps the
     * stopped executor, which startUploader replaces because isAccepting is then false.
     */
    public final synchronized Completable stopUploader() {
        Completable completable;
        if (uploaderExecutor != null) {
            if (!uploaderExecutor.isTerminated()) {
                completable = Completable.create(new ExecutorWaiter(uploaderExecutor)).doOnComplete(UploaderStopLogger.INSTANCE);
                if (uploaderExecutor != null) {
                    uploaderExecutor.shutdownNow();
                }
                return completable;
            }
        }
        completable = Completable.complete();
        return completable;
    }

    private volatile UploadExecutor forceUploaderExecutor;

    /**
     * Same flow as startUploader but for the forced pool, whose workers are created with the
     * forced flag set.
     */
    public final synchronized void startForceUploader() {
        if (java.lang.Boolean.valueOf(databaseInitPending).booleanValue()) {
            getDatabase().phUploadDao().resetUploadingPhotos();
            databaseInitPending = false;
        }

        if (forceUploaderExecutor == null || !forceUploaderExecutor.isAccepting()) {
            forceUploaderExecutor = new UploadExecutor(uploaderAutoCount, true);
            Logger2.getLogger().debug("PhUploadMgr", "Force Uploader executor created");
            if (forceUploaderExecutor != null) {
                forceUploaderExecutor.prestartAll();
            }
        } else {
            if (forceUploaderExecutor != null) {
                forceUploaderExecutor.fillToMinimum();
            }
        }
    }

    /**
     * Mirror of stopUploader for the forced pool; the automatic pool keeps running.
     */
    public final synchronized Completable stopForceUploader() {
        Completable completable;
        if (forceUploaderExecutor != null) {
            if (!forceUploaderExecutor.isTerminated()) {
                completable = Completable.create(new ExecutorWaiter(forceUploaderExecutor)).doOnComplete(ForceUploaderStopLogger.INSTANCE);
                if (forceUploaderExecutor != null) {
                    forceUploaderExecutor.shutdownNow();
                }
                return completable;
            }
        }
        completable = Completable.complete();
        return completable;
    }


    public static final Companion Companion = new Companion();

    /**
     * Seeded with the default config, so a new subscriber gets a value at once.
     */
    private BehaviorSubject<UploadConfig> configSubject;

    /**
     * Read without locking; after each setConfig the subject carries the same value.
     */
    private UploadConfig config;

    public final BehaviorSubject<UploadConfig> getConfigSubject() {
        return configSubject;
    }

    public final UploadConfig getConfig() {
        return config;
    }

    /**
     * Emits only when the new value differs by equals, so repeating the current config produces no
     * event and no log line.
     */
    public final synchronized void setConfig(UploadConfig value) {
        if (!Objects.equals(config, value)) {
            config = value;
            Logger2.getLogger().info("PhUploadMgr", "Config changed: " + value);
            configSubject.onNext(config);
        }
    }

    public final Observable<UploadConfig> observeConfig() {
        return configSubject;
    }

    private UploadStatus status;

    /**
     * Created empty, unlike the config subject, so status observers see nothing until the first
     * setStatus with a value that differs from null.
     */
    private BehaviorSubject<UploadStatus> statusSubject;

    /**
     * Same change check as setConfig: an equal status is ignored.
     */
    public final synchronized void setStatus(UploadStatus newStatus) {
        if (!Objects.equals(status, newStatus)) {
            status = newStatus;
            Logger2.getLogger().info("PhUploadMgr", "Status changed: " + newStatus);
            statusSubject.onNext(status);
        }
    }

    public final Observable<UploadStatus> observeStatus() {
        return statusSubject;
    }

    private final com.evsatro.cloudikephotos.core.upload.foreground.ForegroundController foregroundUploader;

    /**
     * Discards the list from prepareForceUpload; as with that method, nothing happens until the
     * result is subscribed.
     */
    public final Completable forceUpload(List<PhotoItem> photoItems) {
        Completable completable = prepareForceUpload(photoItems).ignoreElement();
        return completable;
    }


    /**
     * Keeps only items whose sync status is not DONE; for example, three items with one DONE give
     * two ids. An empty result emits an empty list without touching the database. Otherwise the
     * ids are marked in one transaction, and then ForceUploadObservable produces the result list.
     * The chain is cold and runs on the io scheduler when subscribed.
     */
    public final Single<List<PhotoMasterEntity>> prepareForceUpload(List<PhotoItem> photoItems) {
        Logger2.getLogger().info("PhUploadMgr", "Preparing to force upload items " + photoItems);

        final List<PhotoItem> filtered = new ArrayList<>();
        for (PhotoItem item : photoItems) {
            if (item.getSyncStatus() != PhotoItem.SyncStatus.DONE) {
                filtered.add(item);
            }
        }

        Logger2.getLogger().info("PhUploadMgr", "Force upload filtered items " + filtered);

        Single<List<PhotoMasterEntity>> single = (filtered.isEmpty()
                ? Single.just(CollectionsKt.<PhotoMasterEntity>emptyList())
                : Completable.create(new CompletableOnSubscribe() {
            @Override
            public final void subscribe(CompletableEmitter emitter) {
                getDatabase().runInTransaction(new Runnable() {
                    @Override
                    public final void run() {
                        List<Long> ids = new ArrayList<>(filtered.size());
                        for (PhotoItem item : filtered) {
                            ids.add(item.getId());
                        }
                        UploadDaoHelper.INSTANCE.forceUploadPhotos(ids, getDatabase().phUploadDao());
                    }
                });
                // Completing only after runInTransaction returns makes ForceUploadObservable start
                // once the marks are written. An exception from the transaction escapes subscribe
                // and is turned into an error of the chain by Completable.create.
                emitter.onComplete();
            }
        }).andThen(Single.create(new ForceUploadObservable(filtered))));

        Single<List<PhotoMasterEntity>> subscribed = single.subscribeOn(Schedulers.io());
        return subscribed;
    }


    /**
     * Unlike prepareForceUpload, this starts work at once: the deletion is subscribed on the io
     * scheduler inside this call, and its outcome is copied into a CompletableSubject that is
     * returned. The database change therefore happens even if the caller never subscribes, and a
     * late subscriber still gets the stored completion or error. An empty filtered list still runs
     * the transaction, with no ids.
     */
    public final Completable cancelForceUpload(List<PhotoItem> photoItems) {
        Logger2.getLogger().info("PhUploadMgr", "Preparing to cancel force upload items " + photoItems);
        final List<PhotoItem> filtered = new ArrayList<>();
        for (PhotoItem item : photoItems) {
            if (item.getSyncStatus() != PhotoItem.SyncStatus.DONE) {
                filtered.add(item);
            }
        }

        Logger2.getLogger().info("PhUploadMgr", "Force upload filtered items being cancelled " + filtered);

        final CompletableSubject cancelSubject = CompletableSubject.create();

        Completable completable = Completable.create(new CompletableOnSubscribe() {
            @Override
            public final void subscribe(CompletableEmitter emitter) {
                getDatabase().runInTransaction(new Runnable() {
                    @Override
                    public final void run() {
                        List<Long> ids = new ArrayList<>(filtered.size());
                        for (PhotoItem item : filtered) {
                            ids.add(item.getId());
                        }
                        UploadDaoHelper.INSTANCE.deleteUploadEntities(ids, getDatabase().phUploadDao());
                    }
                });

                Logger2.getLogger().info("PhUploadMgr", "Force upload filtered items have been cancelled " + filtered);

                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io());

        // Completion callback for subscribeBy below; it terminates the returned subject.
        Function0 onComplete = new Function0() {
            @Override
            public Object invoke() {
                complete();
                return Unit.INSTANCE;
            }

            public final void complete() {
                cancelSubject.onComplete();
            }
        };

        io.reactivex.rxkotlin.SubscribersKt.subscribeBy(completable, (Function1) (new Function1() {
            @Override
            public Object invoke(Object error) {
                onError((Throwable) error);
                return Unit.INSTANCE;
            }

            // Errors are logged with the item list and forwarded to the subject, so they reach the
            // caller.
            public final void onError(Throwable it) {
                Logger2.getLogger().info("PhUploadMgr", "Error occurred when cancelling force upload items, " + filtered, it);
                cancelSubject.onError(it);
            }
        }), onComplete);
        return (Completable) cancelSubject;
    }

    public final com.evsatro.cloudikephotos.core.upload.foreground.ForegroundController getForegroundUploader() {
        return foregroundUploader;
    }

    public final void setNotificationAdapter(com.evsatro.cloudikephotos.core.upload.foreground.ForegroundNotificationFactory factory) {
        foregroundUploader.setNotificationAdapter(factory);
    }

    /**
     * The status stream handed to ForegroundController is the same subject that setStatus feeds.
     */
    public PhotoUploadManager() {

        BehaviorSubject<UploadConfig> initialConfigSubject = BehaviorSubject.createDefault(UploadConfig.Companion.defaultConfig());

        this.configSubject = initialConfigSubject;
        this.config = UploadConfig.Companion.defaultConfig();

        BehaviorSubject<UploadStatus> initialStatusSubject = BehaviorSubject.create();
        this.statusSubject = initialStatusSubject;
        this.foregroundUploader = new com.evsatro.cloudikephotos.core.upload.foreground.ForegroundController(observeStatus());
    }

    /**
     * Core and maximum size are both five, with an unbounded queue, so tasks beyond five wait in
     * the queue rather than creating threads. The 200 ms keep-alive covers only threads above the
     * core size, so it does not apply here.
     */
    public static final class UploadExecutor extends ThreadPoolExecutor {

        private final AtomicInteger autoCount;
        private final boolean forced;
        /**
         * Starts at zero and is only read in this class; its value depends on whoever updates it
         * through getRunningWorkers.
         */
        private final AtomicInteger activeCount;

        public UploadExecutor(AtomicInteger uploaderAutoCount, boolean isForced) {
            super(5, 5, 200, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
            autoCount = uploaderAutoCount;
            forced = isForced;
            activeCount = new AtomicInteger(0);
        }

        public final AtomicInteger getRunningWorkers() {
            return activeCount;
        }

        /**
         * False once shutdown or shutdownNow has been called, so a stopped pool is replaced rather
         * than reused.
         */
        public final boolean isAccepting() {
            return !isShutdown() && !isTerminated() && !isTerminating();
        }

        /**
         * Spawns one worker per missing slot below five, using the count read once at the start: a
         * count of 3 spawns 2 workers, and 5 or more spawns none.
         */
        public final void fillToMinimum() {
            int running;
            for (running = activeCount.get(); running < 5; ++running) {
                spawnWorker();
            }
        }

        /**
         * Submits five workers whatever activeCount holds.
         */
        public final void prestartAll() {
            byte index = 0;
            for (int count = 5; index < count; ++index) {
                spawnWorker();
            }
        }


        /**
         * Skipped when the pool is shutting down. Each worker takes the next number from the
         * shared counter and a reference to this executor.
         */
        private final void spawnWorker() {
            if (isAccepting()) {
                execute((Runnable) (new UploadWorker(autoCount.getAndIncrement(), this, forced)));
            }
        }
    }


    /**
     * Holds no members and cannot be built outside this class; the static Companion field is its
     * only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
