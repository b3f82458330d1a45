/*
 * Drives one photo timeline per mode, chosen by isLocal: paged Room-backed photo lists, background
 * scan scheduling through WorkManager, and cloud and local sync runs. Each sync method returns a
 * CompletableSubject that all callers share while its run is in progress. The sync methods, the
 * run callbacks and cancelSync all lock this instance before they read or replace the subject and
 * disposable fields. Most queries use the database PhotoManager returns for isLocal, while the
 * bucket methods always use the one for false. The backend API client is built on first need and
 * reused by stream link lookups and cloud syncs.
 */
package com.evsatro.cloudikephotos.core.timeline;

import android.provider.MediaStore;

import androidx.arch.core.util.Function;
import androidx.paging.PagedList;
import androidx.paging.RxPagedListBuilder;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.common.PermissionsNotGrantedException;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity;
import com.evsatro.cloudikephotos.core.data.dto.BucketItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItemContent;
import com.evsatro.cloudikephotos.core.data.combined.TimelineItem;
import com.evsatro.cloudikephotos.core.search.SearchClient;
import com.evsatro.cloudikephotos.core.timeline.backend.BackendPhotosFetcher;
import com.evsatro.cloudikephotos.core.timeline.bucket.BucketFetcher;
import com.evsatro.cloudikephotos.core.timeline.bucket.LocalScanOnSubs;
import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.core.timeline.bucket.BucketUpdater;
import com.evsatro.cloudikephotos.network2.ModeSuffix;
import com.evsatro.logging.Logging;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import unnamed.PermissionsKt;

public final class PhotoTimeline {

    /**
     * Log tag for this mode; the constructor appends the mode suffix so each timeline's log lines
     * carry their own tag.
     */
    private final String TAG;
    private final boolean isLocal;
    private final TimelineOperations cache;
    private final SearchClient photoCacheHelper;
    /**
     * Subject of the cloud sync in progress, or null when none runs; it is replaced only under
     * this instance's lock and cleared by the run's callbacks.
     */
    private volatile CompletableSubject remoteSyncSubject;
    /**
     * Subscription to the latest cloud fetch; cancelSync disposes it, which stops the fetch and
     * fails the shared subject.
     */
    private volatile Disposable remoteSyncDisposable;
    /**
     * Subject of the local sync in progress, or null; it follows the same locking rules as the
     * cloud subject.
     */
    private volatile CompletableSubject localSyncSubject;
    /**
     * Subscription to the latest local sync; it is only set when permissions were granted.
     */
    private volatile Disposable localSyncDisposable;
    /**
     * Both storage permissions must be granted before a local sync may start; checkPermissions
     * tests this list, and the permission failure carries it.
     */
    private static final List<String> PERMISSIONS = CollectionsKt.listOf(new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    });
    /**
     * The cloud list reads getTimelinePages and the local list reads getPhotoPages; each emits a
     * fresh PagedList whenever Room invalidates its data source.
     */
    private final Observable<PagedList<PhotoItem>> cloudPhotos;
    private final Observable<PagedList<PhotoItem>> localPhotos;
    /**
     * Holds the lazily built backend API; read it only through getEvsatroService.
     */
    private final Lazy evsatroService$delegate;
    // Pages of 100 items with a prefetch distance of 300 and placeholders enabled
    private static final PagedList.Config PAGING_CONFIG = new PagedList.Config.Builder()
            .setPageSize(100)
            .setPrefetchDistance(300)
            .setEnablePlaceholders(true)
            .build();
    public static final Companion Companion = new Companion();

    /**
     * Gives code outside this class read access to the permission list.
     */
    public static final class Companion {
        private Companion() {
        }

        public final List<String> getPERMISSIONS() {
            return PERMISSIONS;
        }
    }

    /**
     * isLocal is stored first because TAG, the helper objects and both paged lists are all derived
     * from it.
     */
    public PhotoTimeline(boolean isLocal) {
        super();
        this.isLocal = isLocal;
        this.TAG = "PhTimeline" + ModeSuffix.getSuffix(this.isLocal);
        // The backend service is created on first use, with HTTP traffic logged under this timeline's tag
        this.evsatroService$delegate = LazyKt.lazy(new Function0<PhotoApi>() {
            @Override
            public PhotoApi invoke() {
                // The client starts from PhotoManager's shared builder and only adds BASIC
                // logging, which records the request and response lines but not headers or bodies.
                final OkHttpClient client = PhotoManager.INSTANCE.buildHttpClientBuilder()
                        .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                            @Override
                            public final void log(String message) {
                                Logging.getLogger().log(TAG, message);
                            }
                        }).setLevel(HttpLoggingInterceptor.Level.BASIC)).build();
                // Retrofit binds the PhotoApi interface to the logging client built above.
                return PhotoManager.INSTANCE.createRetrofitBuilder().client(client).build().create(PhotoApi.class);
            }
        });
        // The operations and search helpers get the same isLocal flag, so they work on the same
        // mode as this timeline.
        final TimelineOperations cache = new TimelineOperations(this.isLocal);
        this.cache = cache;
        final SearchClient photoCacheHelper = new SearchClient(this.isLocal);
        this.photoCacheHelper = photoCacheHelper;
        final Observable<PagedList<PhotoItem>> cloudPhotos = createCloudPagedList();
        this.cloudPhotos = cloudPhotos;
        final Observable<PagedList<PhotoItem>> localPhotos = createLocalPagedList();
        this.localPhotos = localPhotos;
    }


    public final Observable<PagedList<PhotoItem>> getCloudPhotos() {
        return this.cloudPhotos;
    }


    public final Observable<PagedList<PhotoItem>> getLocalPhotos() {
        return this.localPhotos;
    }


    public final TimelineOperations getCache() {
        return this.cache;
    }

    /**
     * mapByPage converts each loaded page of timeline rows into photo items before the PagedList
     * holds them, so subscribers only see PhotoItem. The debug line records the page size and
     * thread; a full page logs Mapped 100 items.
     */
    private final Observable<PagedList<PhotoItem>> createCloudPagedList() {
        return new RxPagedListBuilder<>(PhotoManager.INSTANCE.getDatabase(this.isLocal).timelineDao().getTimelinePages()
                .mapByPage(new Function<List<TimelineItem>, List<PhotoItem>>() {
                    @Override
                    public final List<PhotoItem> apply(List<TimelineItem> entities) {
                        final ArrayList<PhotoItem> listToAdd = new ArrayList<>(entities.size());
                        for (TimelineItem it : entities) {
                            listToAdd.add(it.toPhotoItem());
                        }
                        Logging.getLogger().debug(TAG, "Mapped " + listToAdd.size() +
                                " items on thread " + Thread.currentThread().getName());
                        return listToAdd;
                    }
                }), PAGING_CONFIG).buildObservable();
    }


    /**
     * Same mapping as the cloud list but over getPhotoPages, so the DAO query alone decides which
     * rows the local list shows.
     */
    private final Observable<PagedList<PhotoItem>> createLocalPagedList() {
        return new RxPagedListBuilder<>(
                PhotoManager.INSTANCE.getDatabase(this.isLocal).timelineDao().getPhotoPages().mapByPage(new Function<List<TimelineItem>, List<PhotoItem>>() {
                    @Override
                    public final List<PhotoItem> apply(List<TimelineItem> entities) {
                        final ArrayList<PhotoItem> listToAdd = new ArrayList<>(entities.size());
                        for (TimelineItem it : entities) {
                            listToAdd.add(it.toPhotoItem());
                        }
                        Logging.getLogger().debug(TAG, "Mapped " + listToAdd.size()
                                + " items on thread " + Thread.currentThread().getName());
                        return listToAdd;
                    }

                }), PAGING_CONFIG).buildObservable();
    }


    /**
     * Registers a scan that repeats every 3600000 ms, which is 60 minutes, and waits that long
     * before its first run, so scheduling never starts a scan at once. It runs only while a
     * network is connected, and REPLACE swaps out any work already queued under the shared unique
     * name.
     */
    public final void schedulePeriodicScan() {
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        final PeriodicWorkRequest periodicRequest = new PeriodicWorkRequest.Builder(ScanWorker.class,
                3600000L, TimeUnit.MILLISECONDS)
                .setInitialDelay(3600000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(PhotoManager.INSTANCE.getContext())
                .enqueueUniquePeriodicWork("com.evsatro.photos.BkgScanWork",
                        ExistingPeriodicWorkPolicy.REPLACE, periodicRequest);
        Logging.getLogger().info(TAG, "Periodic background scan worker added to work manager");
    }


    /**
     * Queues one scan that WorkManager starts after images or videos under the external media
     * store change, descendants included, at most 20 seconds after the first change and only while
     * connected. It reuses the hourly scan's unique name with REPLACE, so enqueuing it cancels
     * whatever is queued under that name, the hourly scan included.
     */
    public final void triggerScan() {
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
                .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
                .setTriggerContentMaxDelay(20L, TimeUnit.SECONDS).build();
        final OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(ScanWorker.class)
                .setConstraints(constraints).build();
        WorkManager.getInstance(PhotoManager.INSTANCE.getContext())
                .enqueueUniqueWork("com.evsatro.photos.BkgScanWork",
                        ExistingWorkPolicy.REPLACE, oneTimeRequest);
        Logging.getLogger().info(TAG, "Triggered background scan worker added to work manager");
    }


    /**
     * Cancels everything queued under the shared name, whether it is the hourly scan or the
     * triggered one.
     */
    public final void cancelScan() {
        WorkManager.getInstance(PhotoManager.INSTANCE.getContext())
                .cancelUniqueWork("com.evsatro.photos.BkgScanWork");
        Logging.getLogger().info(TAG, "Background scan worker removed from work manager");
    }


    /**
     * Blocks the calling thread on the WorkInfo future until WorkManager answers. Only the first
     * entry is checked: no entry, or a finished state such as SUCCEEDED, FAILED or CANCELLED,
     * gives false. An ENQUEUED hourly scan waiting for its next run therefore counts as running.
     */
    public final boolean isScanRunning() {
        try {
            final List<WorkInfo> workInfoList = WorkManager.getInstance(PhotoManager.INSTANCE.getContext())
                    .getWorkInfosForUniqueWork("com.evsatro.photos.BkgScanWork").get();
            final WorkInfo workInfo = CollectionsKt.firstOrNull(workInfoList);
            Logging.getLogger().log(TAG, "Background scan worker info " + workInfo
                    + "; run attempt count: " + (workInfo != null
                    ? Integer.valueOf(workInfo.getRunAttemptCount()) : null));
            return workInfo != null && !workInfo.getState().isFinished();
        } catch (Throwable thrown) {
            // Any failure of get, such as an interrupt or an execution error, is rethrown as it is
            // instead of being wrapped.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Only one cloud sync runs at a time. While a subject is held that has neither completed nor failed,
     * every caller gets that same subject. Otherwise a new fetch starts, and fullRefresh only
     * affects that new fetch.
     */
    public final synchronized Completable syncCloudTimeline(final boolean fullRefresh) {
        final CompletableSubject subject = this.remoteSyncSubject;
        // A finished subject counts the same as a missing one, so after a completed or failed run
        // the next call starts a fresh fetch.
        if (subject == null || subject.hasComplete() || subject.hasThrowable()) {
            // The subject is stored before the fetch is subscribed. Callbacks on the io thread
            // wait on this monitor until the method returns, so they always find this subject in
            // the field.
            this.remoteSyncSubject = CompletableSubject.create();
            // The fetcher runs on the io scheduler with this call's flag. doOnDispose runs only
            // when cancelSync disposes the subscription; it fails the waiters with a
            // CancellationException and posts nothing to the live data.
            final Completable request = Completable.create(new BackendPhotosFetcher(fullRefresh,
                            this.isLocal, getEvsatroService(),
                            PhotoManager.INSTANCE.getDatabase(this.isLocal)))
                    .subscribeOn(Schedulers.io())
                    .doOnDispose(new Action() {
                        @Override
                        public final void run() {
                            synchronized (PhotoTimeline.this) {
                                final CompletableSubject subject = remoteSyncSubject;
                                if (subject != null) {
                                    subject.onError(new CancellationException("Cloud sync cancelled"));
                                }
                                remoteSyncSubject = null;
                            }
                        }
                    });
            // Subscribing here starts the fetch at once. Callers only observe the subject, so
            // disposing their own subscription leaves the fetch running; only cancelSync stops it.
            this.remoteSyncDisposable = SubscribersKt.subscribeBy(request,
                    new Function1<Throwable, Unit>() {
                        @Override
                        public Unit invoke(Throwable it) {
                            synchronized (PhotoTimeline.this) {
                                Logging.getLogger().log(TAG, "Error reading timeline from backend", it);
                                final CompletableSubject subject = remoteSyncSubject;
                                if (subject != null) {
                                    subject.onError(it);
                                }

                                remoteSyncSubject = null;
                                PhotoManager.INSTANCE.liveData(isLocal).getInternalTimelineRemoteSyncLiveData().postValue(false);
                            }
                            return Unit.INSTANCE;
                        }
                    },
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            synchronized (PhotoTimeline.this) {
                                final CompletableSubject subject = remoteSyncSubject;
                                if (subject != null) {
                                    subject.onComplete();
                                }

                                remoteSyncSubject = null;
                                PhotoManager.INSTANCE.liveData(isLocal).getInternalTimelineRemoteSyncLiveData().postValue(true);
                            }
                            return Unit.INSTANCE;
                        }
                    }
            );
        }
        // This is either the subject created just above or the one of the run still in progress.
        return this.remoteSyncSubject;
    }


    /**
     * An item without a backend id fails at once with IllegalArgumentException and no request is
     * made. Otherwise the content request is sent with the current token and this mode's profile
     * id, and the response is mapped to PhotoItemContent.
     */
    public final Single<PhotoItemContent> getStreamLink(PhotoItem photoItem) {
        Logging.getLogger().log(TAG, "Getting stream link for " + photoItem);
        final String objectId = photoItem.getBackendId();
        if (objectId == null) {
            return Single
                    .error(new IllegalArgumentException("Photo was not uploaded to backend: " + photoItem));
        } else {
            return getEvsatroService().getItemContent(PhotoManager.INSTANCE.getToken(),
                    PhotoManager.INSTANCE.getProfileId(this.isLocal), objectId)
            .map(PhotoItemContentMapper.INSTANCE);

        }
    }


    /**
     * Posts the result to the permissions live data on every call, granted or not, and then
     * returns it; both listed permissions must be granted.
     */
    public final boolean checkPermissions() {
        final boolean permissionsGranted = PermissionsKt.arePermissionsGranted(
                PhotoManager.INSTANCE.getContext(), PERMISSIONS);
        PhotoManager.INSTANCE.liveData(isLocal).getInternalPermissionsLiveData().postValue(permissionsGranted);
        return permissionsGranted;
    }


    /**
     * Works like syncCloudTimeline, with one local sync shared by all callers.
     */
    public final synchronized Completable syncLocalTimeline() {
        final CompletableSubject subject = this.localSyncSubject;
        if (subject == null || subject.hasComplete() || subject.hasThrowable()) {
            this.localSyncSubject = CompletableSubject.create();
            // Permissions are checked only when a new run would start, not when a caller joins a
            // run already in progress.
            if (this.checkPermissions()) {
                // BucketFetcher runs first. LocalScanOnSubs is subscribed only after it completes,
                // so an error in the bucket step skips the scan and goes straight to the error
                // callback.
                Completable completeTimelineObservable = Completable.create(new BucketFetcher());
                completeTimelineObservable = completeTimelineObservable
                        .andThen(Completable.create(new LocalScanOnSubs()))
                        .subscribeOn(Schedulers.io())
                        .doOnDispose(new Action() {
                            @Override
                            public final void run() {
                                synchronized (PhotoTimeline.this) {
                                    final CompletableSubject subject = localSyncSubject;
                                    if (subject != null) {
                                        subject.onError(new CancellationException("Local sync cancelled"));
                                    }
                                    localSyncSubject = null;
                                }
                            }
                        });
                // The callbacks mirror the cloud sync, posting false or true to the local sync
                // live data after they fail or complete the subject.
                this.localSyncDisposable = SubscribersKt.subscribeBy(completeTimelineObservable,
                        new Function1<Throwable, Unit>() {
                            @Override
                            public Unit invoke(Throwable it) {
                                synchronized (PhotoTimeline.this) {
                                    Logging.getLogger().log(TAG, "Error reading timeline from local gallery", it);
                                    final CompletableSubject subject = localSyncSubject;
                                    if (subject != null) {
                                        subject.onError(it);
                                    }

                                    localSyncSubject = null;
                                    PhotoManager.INSTANCE.liveData(isLocal).getInternalTimelineLocalSyncLiveData().postValue(false);
                                }
                                return Unit.INSTANCE;
                            }
                        },
                        new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                synchronized (PhotoTimeline.this) {
                                    final CompletableSubject subject = localSyncSubject;
                                    if (subject != null) {
                                        subject.onComplete();
                                    }

                                    localSyncSubject = null;
                                    PhotoManager.INSTANCE.liveData(isLocal).getInternalTimelineLocalSyncLiveData().postValue(true);
                                }
                                return Unit.INSTANCE;
                            }
                        }
                );
            } else {
                // Without permissions no work starts. The fresh subject fails at once with the
                // permission list, and because it then has a throwable, the next call builds a new
                // subject and checks again. Apart from the false that checkPermissions posted, no
                // live data value is posted here.
                final CompletableSubject subject1 = this.localSyncSubject;
                if (subject1 != null) {
                    subject1.onError((Throwable) (new PermissionsNotGrantedException(PERMISSIONS)));
                }
            }
        }
        return this.localSyncSubject;
    }


    /**
     * Disposes both runs' subscriptions. Their doOnDispose actions fail the waiting subjects with
     * CancellationException and clear the fields; the monitor is reentrant, so those actions can
     * lock it on this same thread.
     */
    public final synchronized void cancelSync() {
        final Disposable remoteDisposable = this.remoteSyncDisposable;
        if (remoteDisposable != null) {
            remoteDisposable.dispose();
        }

        final Disposable localDisposable = this.localSyncDisposable;
        if (localDisposable != null) {
            localDisposable.dispose();
        }

    }

    /**
     * Both resets run in one Room transaction on the caller's thread, so the timeline and item
     * tables are cleared together, or not at all if a reset throws.
     */
    public final void clearTimeline() {
        final PhotoDatabase database = PhotoManager.INSTANCE.getDatabase(this.isLocal);
        database.runInTransaction(new ClearTimelineRunnable(database));
        Logging.getLogger().info(TAG, "Timeline cleared");
    }

    /**
     * Emits the rows the DAO returns for the header's creation timestamp, mapped to photo items,
     * again on each emission of the DAO stream.
     */
    public final Observable<List<PhotoItem>> getHeaderItems(PhotoItem headerItem) {
        return PhotoManager.INSTANCE.getDatabase(this.isLocal).timelineDao().getAll(headerItem.getCreatedOrigAt())
                .map(PhotoItemsMapper.INSTANCE);
    }


    /**
     * Reads buckets from the database for false, whatever this timeline's mode is, and emits a
     * freshly mapped list each time the item stream emits.
     */
    public final Observable<List<BucketItem>> getBuckets() {
        Observable<List<BucketItem>> client = PhotoManager.INSTANCE.getDatabase(false).itemDao().observeItems()
                .map(BucketItemsMapper.INSTANCE);

        return client;
    }

    /**
     * The update is subscribed right here on the io scheduler, so it runs even if nobody
     * subscribes to the returned Completable; the subject keeps the outcome for subscribers who
     * come later.
     */
    public final Completable setBucketEnabled(final String bucketId, final boolean enabled) {
        final CompletableSubject subject = CompletableSubject.create();
        final Completable request = Completable.create(new CompletableOnSubscribe() {
            @Override
            public final void subscribe(CompletableEmitter emitter) {
                final PhotoDatabase database = PhotoManager.INSTANCE.getDatabase(false);
                // The update and the read-back of the bucket share one transaction, so the logged
                // bucket shows the state just written.
                database.runInTransaction(
                        new Runnable() {
                            @Override
                            public final void run() {
                                BucketUpdater.INSTANCE.updateBucket(bucketId,
                                        enabled, database.itemDao(), database.timelineDao());
                                final BucketEntity bucket = database.itemDao().getItem(bucketId);

                                Logging.getLogger().log(TAG, "Bucket enabled=" + enabled
                                        + ", " + bucket);
                            }
                        }
                );
                // Completion is signalled only after the transaction returns; if the transaction
                // throws, Completable.create passes the exception to the error callback.
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io());
        // The returned subject reports the result of the update
        SubscribersKt.subscribeBy(request, new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable it) {
                Logging.getLogger().log(TAG, "Error setting bucket enabled=" + enabled + ", " + bucketId, it);
                subject.onError(it);
                return Unit.INSTANCE;
            }
        }, new CompleteSubjectInvoker(subject));
        return subject;
    }

    /**
     * Each subscription queries the id again on the io scheduler. A missing row or a null
     * conversion ends in PhotoNotFoundException, because a Single may not emit null.
     */
    public final Single<PhotoItem> getPhotoById(final String id) {
        return Single.create(new SingleOnSubscribe<PhotoItem>() {
            @Override
            public final void subscribe(SingleEmitter<PhotoItem> emitter) {
                final TimelineItem entity = PhotoManager.INSTANCE.getDatabase(isLocal).timelineDao().getTimelineItem(id);
                PhotoItem photoItem;
                if (entity != null && ((photoItem = entity.toPhotoItem()) != null)) {
                    emitter.onSuccess(photoItem);
                } else {
                    emitter.onError(new PhotoNotFoundException(id));
                }
            }
        }).subscribeOn(Schedulers.io());
    }


    /**
     * The first call builds the client and the API and later calls return that same instance;
     * Kotlin's lazy with no mode given locks during the first build, so concurrent first calls
     * still yield one instance.
     */
    public final PhotoApi getEvsatroService() {
        final Lazy lazy = this.evsatroService$delegate;

        return (PhotoApi) lazy.getValue();
    }

    // Rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
