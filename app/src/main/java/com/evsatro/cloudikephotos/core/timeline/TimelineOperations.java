/*
 * Runs long timeline jobs for one profile, personal or family, fixed at construction: copying
 * photos between the two profiles, downloading photos to a directory, and deleting photos. Copy
 * and download jobs are subscribed at once on the io scheduler and registered in a synchronized
 * map under a random UUID. They are handed back as Operation objects whose subject reports the
 * result, and their callbacks remove the map entry when they end; dispose removes it early. Every
 * server edit goes through editPhotos, which posts item URLs in batches and can wait for the
 * server operations to settle. The HTTP API and the database are created lazily on first use.
 */
package com.evsatro.cloudikephotos.core.timeline;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.prefs.AppPreferences;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.download.DownloadStatus;
import com.evsatro.cloudikephotos.core.download.PhotoDownloader;
import com.evsatro.cloudikephotos.api.dto.OperationDto;
import com.evsatro.cloudikephotos.api.dto.OperationRequest;
import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network.RetryPolicyKt;
import com.evsatro.cloudikephotos.network2.ModeSuffix;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.rxkotlin.DisposableKt;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.CompletableSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class TimelineOperations {
    /**
     * Holds only the subscriptions made by deletePhotos. clear disposes them, and the composite
     * stays usable for later deletes.
     */
    private final CompositeDisposable disposables;
    /**
     * Built on the first getApi call. Kotlin's default lazy mode is synchronized, so every caller
     * shares one PhotoApi.
     */
    private final Lazy apiLazy;
    /**
     * Running copy and download operations keyed by operation id. Every access locks on the map
     * itself because the completion callbacks run on io threads.
     */
    private final Map<String, Operation> operations;
    /**
     * Log tag with a suffix chosen by isFamily.
     */
    private final String tag;
    private final Lazy databaseLazy;
    /**
     * Selects which profile's id, database and preferences this instance uses, and which copy
     * direction it allows.
     */
    private final boolean isFamily;

    public TimelineOperations(boolean isFamily) {
        this.isFamily = isFamily;
        this.tag = "PhTimelineOpers" + ModeSuffix.getSuffix(this.isFamily);

        final class ApiInitializer extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return createApi();
            }

            public final PhotoApi createApi() {
                // Each API gets its own OkHttpClient from PhotoManager's builder, with BASIC HTTP
                // logging sent to this instance's tag.
                final OkHttpClient client = PhotoManager.INSTANCE.buildHttpClientBuilder()
                        .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                            @Override
                            public final void log(String message) {
                                Logger2.getLogger().info(tag, message);
                            }
                        }).setLevel(HttpLoggingInterceptor.Level.BASIC)).build();
                return PhotoManager.INSTANCE.createRetrofitBuilder()
                        .client(client).build()
                        .create(PhotoApi.class);
            }

            ApiInitializer() {
                super(0);
            }
        }
        // Deferred so that no HTTP client is built unless a server call is actually made.
        this.apiLazy = LazyKt.lazy(new ApiInitializer());

        this.disposables = new CompositeDisposable();
        this.operations = new LinkedHashMap<>();

        final class DatabaseInitializer extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return createDatabase();
            }

            public final PhotoDatabase createDatabase() {
                return PhotoManager.INSTANCE.getDatabase(isFamily);
            }

            DatabaseInitializer() {
                super(0);
            }
        }
        // The database for this mode is fetched from PhotoManager only on the first getDatabase
        // call.
        this.databaseLazy = LazyKt.lazy(new DatabaseInitializer());
    }

    /**
     * Copies photos from the personal profile into the family profile. Every photo is
     * force-uploaded first; then each backend id known before or after the upload is sent to the
     * family as an add_items edit. The returned operation is already running. Its subject
     * completes after a family cloud sync has been requested, or errors with the upload or server
     * failure.
     */
    public final OperationCopyPhotos copyPhotosToFamily(final List<PhotoItem> photoList) {
        // Allowed only on a personal instance; a family instance throws IllegalStateException.
        if (isFamily) {
            throw new IllegalStateException(
                    "copyPhotosToFamily called on family instance".toString());
        }

        // The caller's list is copied into a new list, so later changes to it do not affect this
        // job or the list that dispose later passes to cancelForceUpload.
        final ArrayList photosCopy = new ArrayList(photoList.size());
        photosCopy.addAll(photoList);
        final CompletableSubject subject = CompletableSubject.create();

        String operationId = UUID.randomUUID().toString();
        final String userId = PhotoManager.INSTANCE.getProfileId(false);
        final String familyId = PhotoManager.INSTANCE.getProfileId(true);
        Logger2.getLogger().info(tag, "Starting copying photos from user " + userId + " to family " + familyId
                + ", operationId: '" + operationId + "', photos: " + photoList);

        // A set, so an id seen both here and after the upload counts once. Items without a backend
        // id are skipped here, and addUploadedItems adds ids from the uploaded entities.
        final HashSet itemIds = new HashSet(photosCopy.size());
        Iterator iterator = ((ArrayList) photosCopy).iterator();
        while (iterator.hasNext()) {
            PhotoItem item = (PhotoItem) iterator.next();
            if (item.getBackendId() != null) {
                itemIds.add(item.getBackendId());
            }
        }

        Completable uploadCompletable = PhotoManager.getUploadManager().prepareForceUpload(photosCopy)
                .flatMapCompletable(new Function() {
                    @Override
                    public Object apply(Object o1) {
                        return addUploadedItems((List) o1);
                    }

                    public final CompletableSource addUploadedItems(List<PhotoMasterEntity> uploadedPhotoEntities) {
                        // Adds to the captured itemIds set. An entity with a null backend id
                        // contributes nothing.
                        for (PhotoMasterEntity entity : uploadedPhotoEntities) {
                            String id = entity.getBackendId();
                            if (id != null) {
                                itemIds.add(id);
                            }
                        }
                        // Trailing slashes are trimmed from the base URL and the personal userId
                        // is filled in, because the source items belong to that user. Example: a
                        // base ending in "//" loses both slashes, and itemId abc yields
                        // <base>/api/2/users/<userId>/photos/items/abc.
                        String urlTemplate = StringsKt.replace(StringsKt.trimEnd(PhotoManager.INSTANCE.getBaseUrl(), new char[]{'/'}) +
                                "/api/2/users/{userId}/photos/items/{itemId}", "{userId}", userId, false);
                        String destinationId = familyId;
                        String operation = "add_items";
                        Iterable iterable = (Iterable) itemIds;
                        Collection urls = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                        Iterator iterator = iterable.iterator();
                        while (iterator.hasNext()) {
                            String id = (String) iterator.next();
                            urls.add(StringsKt.replace(urlTemplate, "{itemId}", id, false));
                        }
                        // Posted to the family id with refresh true, so editPhotos blocks until
                        // OperationsWaiter completes before it reports success.
                        return editPhotos(destinationId, operation, (List) urls, true);
                    }
                }).subscribeOn(Schedulers.io());
        final class CopyToFamilySuccess extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                complete();
                return Unit.INSTANCE;
            }

            /**
             * The entry is removed before the subject completes, so a subscriber reacting to
             * completion no longer finds the operation in the map.
             */
            public final void complete() {
                Logger2.getLogger().info(tag, "Operation succeeded '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                // The family cloud sync is requested before completion is signalled, so the copied
                // items can show in the family timeline.
                PhotoManager.getFamilyTimeline().syncCloudTimeline(false);
                subject.onComplete();
            }

            CopyToFamilySuccess() {
                super(0);
            }
        }

        final class CopyToFamilyFailure extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o1) {
                fail((Throwable) o1);
                return Unit.INSTANCE;
            }

            public final void fail(Throwable it) {
                // On failure the entry is also dropped and the upload or server error goes to the
                // subject; no sync is requested.
                Logger2.getLogger().info(tag, "Operation failed '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                subject.onError(it);
            }

            CopyToFamilyFailure() {
                super(1);
            }
        }

        OperationCopyPhotos operation;
        // The work runs on an io thread, so a callback that finishes early blocks on this lock
        // until the put is done; its remove therefore never runs before the entry exists.
        synchronized (operations) {
            Disposable disposable = SubscribersKt.subscribeBy(uploadCompletable, new CopyToFamilyFailure(),
                    new CopyToFamilySuccess());
            operation = new OperationCopyPhotos(operationId, disposable, userId, familyId, photosCopy,
                    subject);
            operations.put(operation.getOperationId(), operation);
        }
        Logger2.getLogger().info(tag, "Operation created and added " + operation);
        return operation;
    }

    /**
     * Copies family items into the personal profile with no upload step: it sends one add_items
     * edit for the personal user, with URLs that point at the family's items. Allowed only on a
     * family instance. Photos without a backend id are left out; if none has one, editPhotos sends
     * nothing and the operation completes at once, still triggering a personal sync.
     */
    public final OperationCopyPhotos copyPhotosToPersonal(List<PhotoItem> photoList) {
        if (!isFamily) {
            throw new IllegalStateException(
                    "copyPhotosToPersonal called on personal instance".toString());
        }

        ArrayList photosCopy = new ArrayList(photoList.size());
        photosCopy.addAll(photoList);
        CompletableSubject subject = CompletableSubject.create();

        String operationId = UUID.randomUUID().toString();
        String userId = PhotoManager.INSTANCE.getProfileId(false);
        String familyId = PhotoManager.INSTANCE.getProfileId(true);
        Logger2.getLogger().info(tag,
                "Starting copying photos from family " + familyId + " to personal user " + userId
                + ", operationId: '" + operationId + "', photos: " + photoList);

        // Filled with familyId because the referenced items live in the family profile.
        String urlTemplate = StringsKt.replace(StringsKt.trimEnd(PhotoManager.INSTANCE.getBaseUrl(), new char[]{'/'}) +
                        "/api/2/users/{userId}/photos/items/{itemId}", "{userId}", familyId, false);
        ArrayList<String> itemUrls = new ArrayList(photosCopy.size());
        Iterator itemIterator = ((ArrayList) photosCopy).iterator();

        while (itemIterator.hasNext()) {
            PhotoItem item = (PhotoItem) itemIterator.next();
            if (item.getBackendId() != null) {
                itemUrls.add(StringsKt.replace(urlTemplate, "{itemId}", item.getBackendId(), false));
            }
        }

        Completable completable = editPhotos(userId, "add_items", (List) itemUrls, true)
                .subscribeOn(Schedulers.io());
        final class CopyToPersonalSuccess extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                complete();
                return Unit.INSTANCE;
            }

            public final void complete() {
                Logger2.getLogger().info(tag, "Operation succeeded '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }

                // Here the personal timeline is synced, since it is the destination of the copy.
                PhotoManager.getTimeline().syncCloudTimeline(false);
                subject.onComplete();
            }

            CopyToPersonalSuccess() {
                super(0);
            }
        }

        final class CopyToPersonalFailure extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o1) {
                fail((Throwable) o1);
                return Unit.INSTANCE;
            }

            public final void fail(Throwable it) {
                Logger2.getLogger().info(tag, "Operation failed '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                subject.onError(it);
            }

            CopyToPersonalFailure() {
                super(1);
            }
        }
        OperationCopyPhotos operation;
        // Subscription and registration share one lock, for the same ordering reason as in
        // copyPhotosToFamily.
        synchronized (operations) {
            Disposable disposable = SubscribersKt.subscribeBy(completable,
                    new CopyToPersonalFailure(), new CopyToPersonalSuccess());
            operation = new OperationCopyPhotos(operationId, disposable, userId, familyId, photosCopy,
                    subject);
            operations.put(operation.getOperationId(), operation);
        }
        Logger2.getLogger().info(tag, "Operation created and added " + operation);
        return operation;
    }

    /**
     * Downloads photos into destDir through PhotoDownloader on an io thread. Items without a
     * backend id are dropped before the downloader sees them, although the start log lists the
     * whole input. Each DownloadStatus is pushed to the operation's subject, and the entry leaves
     * the map on success or failure.
     */
    public final OperationDownloadPhotos downloadPhotos(List<PhotoItem> photoList, String destDir) {
        final ArrayList photosWithId = new ArrayList(photoList.size());
        Iterable filtered = (Iterable) photoList;
        Collection withIds = (Collection) (new ArrayList());
        Iterator itemIterator = filtered.iterator();

        while (itemIterator.hasNext()) {
            Object element = itemIterator.next();
            boolean hasId = ((PhotoItem) element).getBackendId() != null;
            if (hasId) {
                withIds.add(element);
            }
        }

        photosWithId.addAll((List) withIds);
        // A BehaviorSubject gives a late subscriber the latest status first, then the following
        // statuses and the terminal event.
        final BehaviorSubject subject = BehaviorSubject.create();
        String operationId = UUID.randomUUID().toString();
        Logger2.getLogger().info(tag,
                "Starting downloading photos, operationId: '" + operationId + "', photos: " + photoList);
        // PhotoDownloader receives the mode and this instance's database, which is created here if
        // nothing has used it yet.
        Observable observable = Observable.create(new PhotoDownloader(photosWithId, destDir, isFamily, getDatabase()))
                .subscribeOn(Schedulers.io());
        final class DownloadProgress extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o1) {
                emit((DownloadStatus) o1);
                return Unit.INSTANCE;
            }

            public final void emit(DownloadStatus status) {
                Logger2.getLogger().info(tag, "Operation in progress '" + status + "'");
                // Progress does not touch the operations map; only success, failure or dispose
                // remove the entry.
                subject.onNext(status);
            }

            DownloadProgress() {
                super(1);
            }
        }

        final class DownloadSuccess extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                complete();
                return Unit.INSTANCE;
            }

            public final void complete() {
                Logger2.getLogger().info(tag, "Operation succeeded '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                subject.onComplete();
            }

            DownloadSuccess() {
                super(0);
            }
        }

        final class DownloadFailure extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o1) {
                fail((Throwable) o1);
                return Unit.INSTANCE;
            }

            public final void fail(Throwable it) {
                Logger2.getLogger().info(tag, "Operation failed '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                subject.onError(it);
            }

            DownloadFailure() {
                super(1);
            }
        }

        Operation operation;
        // Same lock-around-subscribe ordering as the copy methods, so an early finish cannot
        // remove the id before it is registered.
        synchronized (operations) {
            Disposable disposable = SubscribersKt.subscribeBy(observable, new DownloadFailure(), new DownloadSuccess(),
                    new DownloadProgress());
            operation = new OperationDownloadPhotos(operationId, disposable, photosWithId, subject);
            operations.put(operation.getOperationId(), operation);
        }
        Logger2.getLogger().info(tag, "Operation created and added " + operation);
        return (OperationDownloadPhotos) operation;
    }

    /**
     * Deletes photos in three ordered steps on an io thread. First the items are marked deleted in
     * the local database by local id, then the delete submission timestamp in preferences is
     * updated, and then delete_items is sent to the server without waiting for the server
     * operations to settle. The returned Completable is a subject fed by this chain, so the work
     * starts now whether or not anyone subscribes. A late subscriber still gets the outcome. The
     * subscription is held in disposables, so clear cancels it.
     */
    public final Completable deletePhotos(final List<PhotoItem> photoItems) {
        // One copy of the input is used both by the database step and for building the URLs.
        ArrayList itemsToDelete = new ArrayList((Collection) photoItems);
        Logger2.getLogger().info(tag, "Starting to delete photos: " + itemsToDelete);

// Complete database actions
        Completable markDeletedCompletable = Completable.create(new CompletableOnSubscribe() {
            @Override
            public final void subscribe(CompletableEmitter emitter) {
                // Every item is passed by its local id, including items that have no backend id
                // and get no server request.
                TimelineDao dao = getDatabase().timelineDao();
                Iterable iterable = (Iterable) itemsToDelete;
                Collection<Long> ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                for (Object item : iterable) {
                    ids.add(((PhotoItem) item).getId());
                }
                dao.deletePhotosByIds((List) ids);
                Logger2.getLogger().info(tag, "Photos marked as deleted in db: " + itemsToDelete);
                emitter.onComplete();
            }
        });
        Completable timestampCompletable = Completable.create(new CompletableOnSubscribe() {
            @Override
            public final void subscribe(CompletableEmitter emitter) {
                AppPreferences prefs = PhotoManager.INSTANCE.getPrefs(isFamily);
                long lastSubmitted = prefs.getDeleteOperationsLastSubmittedAt();
                // The stored time is replaced only when more than 60000 ms have passed since it.
                // Example: stored t and now t+30000 leaves it as is, while now t+61000 stores the
                // current time.
                if (System.currentTimeMillis() - lastSubmitted > 60000L) {
                    prefs.setDeleteOperationsLastSubmittedAt(System.currentTimeMillis());
                }
                emitter.onComplete();
            }
        });
// Request to the server to delete the photos from the cloud
        String baseUrl = PhotoManager.INSTANCE.getBaseUrl();
        // Ids and URLs use the profile for this instance's mode, since the items are deleted from
        // their own profile.
        String profileId = PhotoManager.INSTANCE.getProfileId(isFamily);
        String urlTemplate = StringsKt.replace(StringsKt.trimEnd(baseUrl, new char[]{'/'}) + "/api/2/users/{userId}/photos/items/{itemId}",
                "{userId}", profileId, false);
        ArrayList<String> itemUrls = new ArrayList(itemsToDelete.size());
        Iterator itemIterator = ((ArrayList) itemsToDelete).iterator();

        while (itemIterator.hasNext()) {
            PhotoItem item = (PhotoItem) itemIterator.next();
            if (item.getBackendId() != null) {
                itemUrls.add(StringsKt.replace(urlTemplate, "{itemId}", item.getBackendId(), false));
            }
        }

        // With refresh false, this step completes as soon as every batch request has returned.
        Completable deleteCompletable = editPhotos(PhotoManager.INSTANCE.getProfileId(isFamily), "delete_items",
                (List) itemUrls, false);

// Give subscriber subject decide when result is ready
        final CompletableSubject finished = CompletableSubject.create();
        CompositeDisposable composite = disposables;
        // Each andThen step starts only after the previous one completes, and an error ends the
        // chain. A database failure therefore means no server request is sent, and the error
        // reaches the finished subject.
        Completable combined = markDeletedCompletable.andThen(timestampCompletable).andThen(deleteCompletable)
                .subscribeOn(Schedulers.io());
        DisposableKt.plusAssign(composite, SubscribersKt.subscribeBy(combined,
                new OnErrorAction(finished), new OnCompleteAction(finished)));
        return (Completable) finished;
    }

    /**
     * Returns a deferred Completable that, once subscribed, posts the action with the item URLs
     * for userId as server operations, blocking the subscribing thread on each request. Nothing is
     * sent until subscription, and the caller picks the scheduler.
     */
    private Completable editPhotos(final String userId, final String action, final List<String> itemUrls,
                                   final boolean refresh) {

        Completable completable = Completable.create(new CompletableOnSubscribe() {
            @Override
            public final void subscribe(CompletableEmitter emitter) {
                List results = new ArrayList();
                // Items are submitted in batches of 100
                Iterator batchIterator = CollectionsKt.chunked(itemUrls, 100).iterator();

                // Example: 250 URLs make three batches of 100, 100 and 50, sent one after another.
                // An empty list makes no batches and no requests.
                while (batchIterator.hasNext()) {
                    List batch = (List) batchIterator.next();
                    // Checked before each batch, so disposal prevents later requests but not the
                    // one already in flight.
                    if (emitter.isDisposed()) {
                        break;
                    }

                    // Each request is wrapped in withRetry and awaited with blockingGet. An
                    // exception that escapes leaves subscribe, and Completable.create routes it to
                    // onError, skipping the remaining batches.
                    OperationDto operation = (OperationDto) RetryPolicyKt.withRetry(
                            getApi().createPhotoOperation(PhotoManager.INSTANCE.getToken(), userId,
                                    new OperationRequest(action, batch, null)))
                            .blockingGet();
                    results.add(operation);
                }

                // With refresh, OperationsWaiter gets every returned operation and this thread
                // blocks until it completes. When no batch was sent, there is nothing to wait for.
                if (refresh && !results.isEmpty()) {
                    Completable.create(new OperationsWaiter(results, userId, getApi())).blockingAwait();
                }

                emitter.onComplete();
            }
        });
        return completable;
    }

    /**
     * Cancels a running copy or download by id. The entry is taken out under the lock and the rest
     * runs outside it. An unknown id, or one whose operation already finished, only logs a
     * warning.
     */
    public final void dispose(String operationId) {
        Operation operation;
        synchronized (operations) {
            operation = operations.remove(operationId);
        }

        if (operation == null) {
            Logger2.getLogger().warn(tag, "Can't dispose operation (not found): " + operationId);
        } else {
            // Disposing stops the Rx chain, so neither the success callback nor the failure
            // callback runs; the operation's subject gets no terminal event from here.
            operation.getDisposable().dispose();
            Logger2.getLogger().info(tag, "Operation disposed: " + operation);
            // For any copy operation, its photo list is handed to cancelForceUpload.
            if (operation instanceof OperationCopyPhotos) {
                PhotoManager.getUploadManager()
                        .cancelForceUpload(((OperationCopyPhotos) operation).getPhotoList());
            }
        }
    }

    /**
     * Disposes only the chains started by deletePhotos; copy and download operations are
     * untouched, and the subjects of cancelled deletes get no terminal event.
     */
    public final void clear() {
        disposables.clear();
    }

    /**
     * The first call builds the client through ApiInitializer, and later calls reuse it.
     */
    private final PhotoApi getApi() {
        return (PhotoApi) apiLazy.getValue();
    }

    private final PhotoDatabase getDatabase() {
        return (PhotoDatabase) databaseLazy.getValue();
    }

}
