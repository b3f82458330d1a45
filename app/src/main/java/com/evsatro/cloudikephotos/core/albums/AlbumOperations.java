/*
 * Runs album actions as background Rx chains on the io scheduler: creating, editing and deleting
 * albums, and adding or removing photos. Each public action copies its input, builds a cold chain
 * and subscribes it while holding the lock on `operations`. It then stores an operation object
 * under a random UUID, holding the Disposable and a subject through which callers get the result.
 * The chain's success or error handler removes that entry under the same lock and forwards the
 * outcome to the subject, so the map holds only unfinished operations unless `cancelAll` clears
 * it. The API client and the database come from lazy factories, and `isShared` picks the profile,
 * database, album list and log tag for every call.
 */
package com.evsatro.cloudikephotos.core.albums;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.api.dto.AlbumCreateReq;
import com.evsatro.cloudikephotos.api.dto.AlbumDto;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.combined.AlbumWithCover;
import com.evsatro.cloudikephotos.core.data.dao.AlbumDao;
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network.RetryPolicyKt;
import com.evsatro.cloudikephotos.network2.ModeSuffix;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.SingleSubject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class AlbumOperations {
    /**
     * Fixed at construction and read by every chain when it picks the profile id, the database
     * and, in `deleteAlbums`, which album list to refresh, so one instance always serves a single
     * mode.
     */
    private final boolean isShared;
    private final String tag;
    /**
     * Built by `ServiceFactory` on the first `getEvsatroService()` call; `LazyKt.lazy` without a
     * mode is synchronized, so concurrent first calls still build only one client.
     */
    private final Lazy<PhotoApi> evsatroServiceLazy;
    /**
     * Resolved through `DatabaseFactory` on the first `getDatabase()` call, which may happen on
     * the caller's thread or on an io thread depending on which action runs first.
     */
    private final Lazy<PhotoDatabase> databaseLazy;
    /**
     * Unfinished operations keyed by their UUID, in insertion order. A LinkedHashMap is not
     * thread-safe, and handlers run on io threads, so every read and write synchronizes on this
     * map object.
     */
    private final Map<String, OperationBase> operations;

    public AlbumOperations(boolean isShared) {
        this.isShared = isShared;
        // The suffix comes from `ModeSuffix` for the shared flag; the same tag is also used by the
        // HTTP logging interceptor built in `ServiceFactory`.
        tag = "PhAlbumOpers" + ModeSuffix.getSuffix(this.isShared);

        // The factories are inner classes that read `isShared` and `tag`, which are assigned
        // above; the lazies call them only later, on first use.
        evsatroServiceLazy = LazyKt.lazy(new ServiceFactory());
        operations = new LinkedHashMap<>();
        databaseLazy = LazyKt.lazy(new DatabaseFactory());
    }

    /**
     * Returns at once with a registered operation; the album arrives through the operation's
     * Single. The chain runs `prepareForceUpload`, creates an empty album on the backend with
     * retry, and refreshes its properties. It then adds the collected photo ids, does a full
     * refresh, and finally reads the album snapshot back from the local database.
     */
    public final OperationCreateAlbum createAlbum(final String description,
                                                  final AlbumItem.Type type,
                                                  final boolean sharedEdit,
                                                  List<PhotoItem> photoList) {
        // Copy so later changes to the caller's list cannot alter the running chain; the same copy
        // is handed to the operation object.
        ArrayList<PhotoItem> photos = new ArrayList<>(photoList.size());
        photos.addAll(photoList);
        final SingleSubject<AlbumItem> singleSubject = SingleSubject.create();
        final String operationId = UUID.randomUUID().toString();
        Logger2.getLogger().info(tag, "Starting to create album with description: '" + description + "', type: '" + type + "', isSharedForEdit: '" + sharedEdit + "', operationId: '" + operationId + "', photos: " + photoList);
        // Backend ids of photos that are already uploaded; freshly uploaded ones are added after the upload
        final HashSet<String> photoIds = new HashSet<>(photos.size());
        // A set removes duplicates: two items that both carry backend id "a" give one id, so the
        // album add request never repeats a photo.
        for (PhotoItem item : photos) {
            String backendId = item.getBackendId();
            if (backendId != null) {
                photoIds.add(backendId);
            }
        }
        // Nothing runs here yet; the chain is cold and starts only at the `subscribeBy` call
        // inside the synchronized block below.
        Single chain = PhotoManager.getUploadManager().prepareForceUpload(photos).flatMap(
                new Function<List<? extends PhotoMasterEntity>, SingleSource<? extends AlbumEntity>>() {
                    @Override
                    public SingleSource<? extends AlbumEntity> apply(List<? extends PhotoMasterEntity> uploadedPhotoEntities) {
                        // Merges the backend ids of the entities that `prepareForceUpload`
                        // returned. The set is filled on the chain's thread before the later
                        // `flatMap` reads it, and the steps of one chain run one after another.
                        for (PhotoMasterEntity photo : uploadedPhotoEntities) {
                            String backendId = photo.getBackendId();
                            if (backendId != null) {
                                photoIds.add(backendId);
                            }
                        }
                        AlbumCreateReq request = new AlbumCreateReq(description, type.getValue(), sharedEdit);
                        Logger2.getLogger().info(tag, "Creating empty album (operId '" + operationId + "'), " + request);
                        // The token and profile id are read when this step runs, after the upload
                        // step, not when `createAlbum` was called. `withRetry` wraps only the
                        // create request.
                        Single withRetry = RetryPolicyKt.withRetry(getEvsatroService().createAlbum(PhotoManager.INSTANCE.getToken(), PhotoManager.INSTANCE.getProfileId(isShared), request));
                        return withRetry.map(new Function<AlbumDto, AlbumEntity>() {
                            @Override
                            public AlbumEntity apply(AlbumDto it) {
                                AlbumEntity albumEntity = AlbumMapper.INSTANCE.toAlbumEntity(it);
                                Logger2.getLogger().info(tag, "New album created (operId '" + operationId + "'), " + albumEntity);
                                return albumEntity;
                            }
                        });
                    }
                }).flatMap(new Function<AlbumEntity, SingleSource<? extends AlbumEntity>>() {
            @Override
            public SingleSource<? extends AlbumEntity> apply(AlbumEntity albumEntity) {
                // `Single.create` calls the fetcher once per subscription; the next step gets the
                // album entity the fetcher emits after its properties-only refresh.
                SingleOnSubscribe fetcher = new AlbumContentFetcher(albumEntity.getId(), AlbumContentFetcher.RefreshMode.PROPERTIES_ONLY, isShared, getEvsatroService(), getDatabase());
                return Single.create(fetcher);
            }
        }).flatMap(new Function<AlbumEntity, SingleSource<? extends AlbumEntity>>() {
            @Override
            public SingleSource<? extends AlbumEntity> apply(AlbumEntity albumEntity) {
                Single single;
                // An empty set skips the add request and passes the album on unchanged. For
                // example, with no input backend ids and an empty upload result, the album stays
                // empty but is still refreshed in full.
                if (photoIds.isEmpty()) {
                    Logger2.getLogger().info(tag, "No photos to add to album " + albumEntity);
                    single = Single.just(albumEntity);
                } else {
                    // `toList` takes a snapshot of the set as a list; HashSet iteration order is
                    // unspecified, so the ids are not sent in input order.
                    SingleOnSubscribe fetcher = new AddPhotosToAlbumSource(albumEntity.getId(), kotlin.collections.CollectionsKt.toList(photoIds), isShared, getEvsatroService(), getDatabase());
                    single = Single.create(fetcher);
                }
                return single;
            }
        }).flatMap(new Function<AlbumEntity, SingleSource<? extends AlbumItem>>() {
            @Override
            public SingleSource<? extends AlbumItem> apply(AlbumEntity albumEntity) {
                // A full refresh here, after photos were added, so the snapshot read below
                // includes them.
                SingleOnSubscribe fetcher = new AlbumContentFetcher(albumEntity.getId(), AlbumContentFetcher.RefreshMode.FULL, isShared, getEvsatroService(), getDatabase());
                return Single.create(fetcher).map(new Function<AlbumEntity, AlbumItem>() {
                    @Override
                    public AlbumItem apply(AlbumEntity it) throws Exception {
                        // A missing snapshot is thrown as `AlbumNotFoundException`; `map` turns
                        // the throw into an error that reaches `errorHandler`, so the subject
                        // fails instead of emitting null.
                        AlbumWithCover albumWithCover = getDatabase().albumDao().loadAlbumSnapshot(it.getId());
                        if (albumWithCover == null) {
                            throw new AlbumNotFoundException(it.getId());
                        }
                        return albumWithCover.toAlbumItem();
                    }
                });
            }
        }).subscribeOn(Schedulers.io());
        // Removes the entry before completing the subject, so code reacting to the result no
        // longer finds the operation in the map.
        Function1<AlbumItem, Unit> successHandler = new Function1<AlbumItem, Unit>() {
            @Override
            public Unit invoke(AlbumItem item) {
                Logger2.getLogger().info(tag, "Operation succeeded '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                // The subject is separate from the chain. SingleSubject keeps its terminal value,
                // so a caller who subscribes after completion still gets the album or the error.
                singleSubject.onSuccess(item);
                return Unit.INSTANCE;
            }
        };
        Function1<Throwable, Unit> errorHandler = new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable it) {
                Logger2.getLogger().info(tag, "Operation failed '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                singleSubject.onError(it);
                return Unit.INSTANCE;
            }
        };

        Disposable disposable;
        OperationCreateAlbum operation;
        // Subscribing and registering under the same lock the handlers take means a chain that
        // ends at once on an io thread waits here. Its `remove` therefore runs only after the
        // `put`, and a finished operation is not left in the map.
        synchronized (operations) {
            disposable = SubscribersKt.subscribeBy(chain, errorHandler, successHandler);
            // SingleSubject extends Single, so the cast only narrows what the operation exposes;
            // the operation keeps the copied photo list.
            operation = new OperationCreateAlbum(operationId, disposable, photos, (Single<AlbumItem>) singleSubject);
            operations.put(operation.getId(), operation);
        }
        Logger2.getLogger().info(tag, "Operation created and added " + operation);
        return operation;
    }

    /**
     * Deletes albums one at a time, in list order: first on the backend, then in the local
     * database. Once all succeed, it refreshes the album list of the current mode and completes
     * the operation's Completable. This chain has no `withRetry` wrapper.
     */
    public final OperationDeleteAlbums deleteAlbums(List<String> albumIdList) {
        ArrayList<String> albumIds = new ArrayList<>(albumIdList.size());
        albumIds.addAll(albumIdList);
        final CompletableSubject completableSubject = CompletableSubject.create();
        final String operationId = UUID.randomUUID().toString();
        Logger2.getLogger().info(tag, "Starting to delete albums (operId '" + operationId + "'), album ids: " + albumIdList);
        // An empty list completes at once; `doOnComplete` still refreshes the album list and the
        // subject still completes.
        Observable observable = Observable.fromIterable(albumIds)
                .concatMapSingle(new Function<String, SingleSource<? extends String>>() {
                    @Override
                    public SingleSource<? extends String> apply(String it) {
                        Logger2.getLogger().info(tag, "Deleting album on backend (operId '" + operationId + "'), album " + it);
                        Completable completable = getEvsatroService().deleteAlbum(PhotoManager.INSTANCE.getToken(), PhotoManager.INSTANCE.getProfileId(isShared), it);
                        // The Completable carries no value, so `toSingleDefault` emits the album
                        // id once the deletion completes; `doOnNext` needs that id to find the
                        // local row.
                        return completable.toSingleDefault(it);
                    }
                })
                .doOnNext(new Consumer<String>() {
                    @Override
                    public void accept(String it) {
                        Logger2.getLogger().info(tag, "Deleting album from local db (operId '" + operationId + "'), album " + it);
                        AlbumDao albumDao = getDatabase().albumDao();
                        // Runs only after the backend confirmed this album's deletion, so the
                        // local row and its photos are removed only for albums already gone on the
                        // server.
                        albumDao.deleteAlbumWithPhotos(it);
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() {
                        // Let the matching album list pick up the deletion
                        if (isShared) {
                            PhotoManager.getFamilyAlbums().refreshAlbums();
                        } else {
                            PhotoManager.getAlbums().refreshAlbums();
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
        // A no-argument handler, because the delete chain ends with completion rather than a
        // value.
        Function0<Unit> successAction = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Logger2.getLogger().info(tag, "Operation succeeded '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                completableSubject.onComplete();
                return Unit.INSTANCE;
            }
        };
        Function1<Throwable, Unit> errorHandler = new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable it) {
                Logger2.getLogger().info(tag, "Operation failed '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                completableSubject.onError(it);
                return Unit.INSTANCE;
            }
        };

        OperationDeleteAlbums operation;
        // The same lock rule as in `createAlbum`: the handlers' `remove` cannot run before the
        // `put` below.
        synchronized (operations) {
            // The deleted album ids emitted on the way are not needed here
            Disposable disposable = SubscribersKt.subscribeBy(observable, errorHandler, successAction, new Function1<String, Unit>() {
                @Override
                public Unit invoke(String albumId) {
                    return Unit.INSTANCE;
                }
            });
            // The operation keeps the copied id list, and its result is the subject viewed as a
            // plain Completable.
            operation = new OperationDeleteAlbums(operationId, disposable, albumIds, (Completable) completableSubject);
            operations.put(operation.getId(), operation);
        }
        Logger2.getLogger().info(tag, "Operation created and added " + operation);
        return operation;
    }

    /**
     * Sends the update with retry, refreshes the album's properties, and reads its snapshot from
     * the local database. It takes no photo list, so it copies nothing; the snapshot becomes an
     * AlbumItem in `successHandler` rather than inside the chain.
     */
    public final OperationEditAlbum editAlbum(String albumId, String description, AlbumItem.Type type, boolean sharedEdit) {
        final SingleSubject<AlbumItem> singleSubject = SingleSubject.create();
        final String operationId = UUID.randomUUID().toString();
        // The update uses the same request type as album creation, built from the same three
        // fields.
        AlbumCreateReq request = new AlbumCreateReq(description, type.getValue(), sharedEdit);
        Logger2.getLogger().info(tag, "Starting to edit album (operId '" + operationId + "'), albumId: '" + albumId + "', request: " + request);

        // `getEvsatroService()` is called while the chain is being built, so the first edit on an
        // instance builds the HTTP client on the caller's thread, not on io.
        Single chain = RetryPolicyKt.withRetry(getEvsatroService().updateAlbum(PhotoManager.INSTANCE.getToken(), PhotoManager.INSTANCE.getProfileId(isShared), albumId, request))
                .flatMap(new Function<AlbumDto, SingleSource<? extends AlbumEntity>>() {
                    @Override
                    public SingleSource<? extends AlbumEntity> apply(AlbumDto albumDto) {
                        // The refresh uses the id from the server's response, not the `albumId`
                        // argument.
                        SingleOnSubscribe fetcher = new AlbumContentFetcher(albumDto.getId(), AlbumContentFetcher.RefreshMode.PROPERTIES_ONLY, isShared, getEvsatroService(), getDatabase());
                        return Single.create(fetcher);
                    }
                })
                .flatMap(new Function<AlbumEntity, SingleSource<? extends AlbumWithCover>>() {
                    @Override
                    public SingleSource<? extends AlbumWithCover> apply(AlbumEntity albumEntity) {
                        Logger2.getLogger().info(tag, "Getting album from local db (operId '" + operationId + "'), album " + albumEntity);
                        // A missing snapshot is logged as a warning and returned as an error
                        // Single, which ends in `errorHandler` and fails the subject.
                        AlbumWithCover albumWithCover = getDatabase().albumDao().loadAlbumSnapshot(albumEntity.getId());
                        Single single;
                        if (albumWithCover == null) {
                            Logger2.getLogger().warning(tag, "Album not found in local db (operId '" + operationId + "'), album " + albumEntity);
                            single = Single.error(new AlbumNotFoundException(albumEntity.getId()));
                        } else {
                            single = Single.just(albumWithCover);
                        }
                        return single;
                    }
                })
                .subscribeOn(Schedulers.io());
        Function1<AlbumWithCover, Unit> successHandler = new Function1<AlbumWithCover, Unit>() {
            @Override
            public Unit invoke(AlbumWithCover albumWithCover) {
                Logger2.getLogger().info(tag, "Operation succeeded '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                // Conversion happens here, so any exception thrown by `toAlbumItem` occurs inside
                // the handler rather than in the chain.
                singleSubject.onSuccess(albumWithCover.toAlbumItem());
                return Unit.INSTANCE;
            }
        };
        Function1<Throwable, Unit> errorHandler = new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable it) {
                Logger2.getLogger().info(tag, "Operation failed '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                singleSubject.onError(it);
                return Unit.INSTANCE;
            }
        };

        OperationEditAlbum operation;
        // The same map object as `operations`; `this.` makes no difference to the lock.
        synchronized (this.operations) {
            Disposable disposable = SubscribersKt.subscribeBy(chain, errorHandler, successHandler);
            operation = new OperationEditAlbum(operationId, disposable, (Single<AlbumItem>) singleSubject);
            operations.put(operation.getId(), operation);
        }
        Logger2.getLogger().info(tag, "Operation created and added " + operation);
        return operation;
    }

    /**
     * Works like `createAlbum`, except that the album must already exist in the local database and
     * only an incremental refresh follows. The snapshot read and the operation registration are
     * the same.
     */
    public final OperationAddPhotos addPhotos(final String albumId, List<PhotoItem> photoList) {
        ArrayList<PhotoItem> photos = new ArrayList<>(photoList.size());
        photos.addAll(photoList);
        final SingleSubject<AlbumItem> singleSubject = SingleSubject.create();
        final String operationId = UUID.randomUUID().toString();
        Logger2.getLogger().info(tag, "Starting to add photos to album '" + albumId + "', operationId: '" + operationId + "', photos: " + photoList);
        // Backend ids of photos that are already uploaded; freshly uploaded ones are added after the upload
        final HashSet<String> photoIds = new HashSet<>(photos.size());
        for (PhotoItem item : photos) {
            String backendId = item.getBackendId();
            if (backendId != null) {
                photoIds.add(backendId);
            }
        }
        Single chain = PhotoManager.getUploadManager().prepareForceUpload(photos).flatMap(
                new Function<List<? extends PhotoMasterEntity>, SingleSource<? extends AlbumEntity>>() {
                    @Override
                    public SingleSource<? extends AlbumEntity> apply(List<? extends PhotoMasterEntity> uploadedPhotoEntities) {
                        for (PhotoMasterEntity photo : uploadedPhotoEntities) {
                            String backendId = photo.getBackendId();
                            if (backendId != null) {
                                photoIds.add(backendId);
                            }
                        }
                        Single single;
                        // This lookup runs after the `prepareForceUpload` step. An album missing
                        // from the local database fails the chain with `AlbumNotFoundException`
                        // before any add request is sent.
                        AlbumEntity albumEntity = getDatabase().albumDao().loadAlbum(albumId);
                        if (albumEntity == null) {
                            single = Single.error(new AlbumNotFoundException(albumId));
                        } else {
                            single = Single.just(albumEntity);
                        }
                        return single;
                    }
                }).flatMap(new Function<AlbumEntity, SingleSource<? extends AlbumEntity>>() {
            @Override
            public SingleSource<? extends AlbumEntity> apply(AlbumEntity albumEntity) {
                Single single;
                // With no ids, the album passes through untouched and is still refreshed
                // incrementally below.
                if (photoIds.isEmpty()) {
                    Logger2.getLogger().info(tag, "No photos to add to album " + albumEntity);
                    single = Single.just(albumEntity);
                } else {
                    SingleOnSubscribe fetcher = new AddPhotosToAlbumSource(albumEntity.getId(), kotlin.collections.CollectionsKt.toList(photoIds), isShared, getEvsatroService(), getDatabase());
                    single = Single.create(fetcher);
                }
                return single;
            }
        }).flatMap(new Function<AlbumEntity, SingleSource<? extends AlbumItem>>() {
            @Override
            public SingleSource<? extends AlbumItem> apply(AlbumEntity albumEntity) {
                // Incremental rather than full refresh, because the album existed before and only
                // its new contents need loading.
                SingleOnSubscribe fetcher = new AlbumContentFetcher(albumEntity.getId(), AlbumContentFetcher.RefreshMode.INCREMENTAL,
                        isShared, getEvsatroService(), getDatabase());
                return Single.create(fetcher).map(new Function<AlbumEntity, AlbumItem>() {
                    @Override
                    public AlbumItem apply(AlbumEntity it) throws Exception {
                        // Same null handling as in `createAlbum`: the throw becomes the chain's
                        // error and fails the subject.
                        AlbumWithCover albumWithCover = getDatabase().albumDao().loadAlbumSnapshot(it.getId());
                        if (albumWithCover == null) {
                            throw new AlbumNotFoundException(it.getId());
                        }
                        return albumWithCover.toAlbumItem();
                    }
                });
            }
        }).subscribeOn(Schedulers.io());
        Function1<AlbumItem, Unit> successHandler = new Function1<AlbumItem, Unit>() {
            @Override
            public Unit invoke(AlbumItem item) {
                Logger2.getLogger().info(tag, "Operation succeeded '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                singleSubject.onSuccess(item);
                return Unit.INSTANCE;
            }
        };
        Function1<Throwable, Unit> errorHandler = new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable it) {
                Logger2.getLogger().info(tag, "Operation failed '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                singleSubject.onError(it);
                return Unit.INSTANCE;
            }
        };

        OperationAddPhotos operation;
        synchronized (operations) {
            Disposable disposable = SubscribersKt.subscribeBy(chain, errorHandler, successHandler);
            operation = new OperationAddPhotos(operationId, disposable, photos, (Single<AlbumItem>) singleSubject);
            operations.put(operation.getId(), operation);
        }
        Logger2.getLogger().info(tag, "Operation created and added " + operation);
        return operation;
    }

    /**
     * Has no upload step: only photos that already carry a backend id are sent for removal. Then
     * come an incremental refresh and the snapshot read, returned through the operation's Single.
     */
    public final OperationRemovePhotos removePhotos(String albumId, List<PhotoItem> photoList) {
        ArrayList<PhotoItem> photos = new ArrayList<>(photoList.size());
        photos.addAll(photoList);
        final SingleSubject<AlbumItem> singleSubject = SingleSubject.create();
        final String operationId = UUID.randomUUID().toString();
        Logger2.getLogger().info(tag, "Starting to remove photos from album '" + albumId + "', operationId: '" + operationId + "', photos: " + photoList);

        // A list keeps duplicates and input order: items with ids "a", "a", "b" give ["a", "a",
        // "b"]. Items without a backend id are skipped, so the list may be empty, and it is still
        // passed on.
        ArrayList<String> photoIds = new ArrayList<>(photos.size());
        for (PhotoItem item : photos) {
            String backendId = item.getBackendId();
            if (backendId != null) {
                photoIds.add(backendId);
            }
        }

        // `RemovePhotosSingle` is built now, with `getEvsatroService()` and `getDatabase()`
        // evaluated on the caller's thread. A first call here runs both lazy factories there, not
        // on io.
        Single chain =
                Single.create(new RemovePhotosSingle(albumId, photoIds, isShared, getEvsatroService(), getDatabase()))
                        .flatMap(new Function<AlbumEntity, SingleSource<? extends AlbumEntity>>() {
                            @Override
                            public SingleSource<? extends AlbumEntity> apply(AlbumEntity albumEntity) {
                                SingleOnSubscribe fetcher = new AlbumContentFetcher(albumEntity.getId(), AlbumContentFetcher.RefreshMode.INCREMENTAL,
                                        isShared, getEvsatroService(), getDatabase());
                                return Single.create(fetcher);
                            }
                        })
                        .map(new Function<AlbumEntity, AlbumItem>() {
                            @Override
                            public AlbumItem apply(AlbumEntity it) throws Exception {
                                // A snapshot missing after the refresh fails the operation with
                                // `AlbumNotFoundException` rather than emitting null.
                                AlbumWithCover albumWithCover = getDatabase().albumDao().loadAlbumSnapshot(it.getId());
                                if (albumWithCover == null) {
                                    throw new AlbumNotFoundException(it.getId());
                                }
                                return albumWithCover.toAlbumItem();
                            }
                        })
                        .subscribeOn(Schedulers.io());
        Function1<AlbumItem, Unit> successHandler = new Function1<AlbumItem, Unit>() {
            @Override
            public Unit invoke(AlbumItem item) {
                Logger2.getLogger().info(tag, "Operation succeeded '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                singleSubject.onSuccess(item);
                return Unit.INSTANCE;
            }
        };
        Function1<Throwable, Unit> errorHandler = new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable it) {
                Logger2.getLogger().info(tag, "Operation failed '" + operationId + "'");
                synchronized (operations) {
                    operations.remove(operationId);
                }
                singleSubject.onError(it);
                return Unit.INSTANCE;
            }
        };

        OperationRemovePhotos operation;
        synchronized (operations) {
            Disposable disposable = SubscribersKt.subscribeBy(chain, errorHandler, successHandler);
            operation = new OperationRemovePhotos(operationId, disposable, photos, (Single<AlbumItem>) singleSubject);
            operations.put(operation.getId(), operation);
        }
        Logger2.getLogger().info(tag, "Operation created and added " + operation);
        return operation;
    }

    /**
     * Disposing stops each chain before its handlers run, so a cancelled operation's subject gets
     * neither success nor error. Clearing under the lock also makes a handler that ran anyway
     * remove a key that is already gone, which is harmless.
     */
    public final void cancelAll() {
        synchronized (operations) {
            // Entries are taken as raw `Map.Entry`, so each value is cast back to `OperationBase`
            // to reach its Disposable.
            for (Map.Entry operation : operations.entrySet()) {
                ((OperationBase) operation.getValue()).getDisposable().dispose();
            }
            operations.clear();
        }
    }

    /**
     * The first call runs `DatabaseFactory`; later calls return the same database.
     */
    private final PhotoDatabase getDatabase() {
        return (PhotoDatabase) databaseLazy.getValue();
    }

    /**
     * Public, so other code can reach the same lazily built API client, with this instance's
     * logging interceptor.
     */
    public final PhotoApi getEvsatroService() {
        return (PhotoApi) evsatroServiceLazy.getValue();
    }

    /**
     * An inner (non-static) class, so it can read the enclosing instance's `isShared` when the
     * lazy calls it.
     */
    final class DatabaseFactory implements Function0<PhotoDatabase> {
        @Override
        public PhotoDatabase invoke() {
            return createDatabase();
        }

        public final PhotoDatabase createDatabase() {
            // The database depends only on the shared flag, so it is looked up once per instance
            // and then cached by `databaseLazy`.
            return PhotoManager.INSTANCE.getDatabase(isShared);
        }
    }

    /**
     * An inner class, like `DatabaseFactory`, so the built client can read the enclosing
     * instance's `tag`.
     */
    final class ServiceFactory implements Function0<PhotoApi> {
        @Override
        public PhotoApi invoke() {
            return createService();
        }

        /**
         * Each AlbumOperations instance gets its own client. A basic-level HttpLoggingInterceptor
         * in it writes through Logger2 under this instance's tag.
         */
        public final PhotoApi createService() {
            OkHttpClient okHttpClient =
                    PhotoManager.INSTANCE
                            .buildHttpClientBuilder()
                            .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                                @Override
                                public final void log(String message) {
                                    // Each line the interceptor produces goes to Logger2 at info
                                    // level, under this instance's tag.
                                    Logger2.getLogger().info(tag, message);
                                }
                            }).setLevel(HttpLoggingInterceptor.Level.BASIC))
                            .build();
            // Retrofit's `create` builds an implementation of the PhotoApi interface whose
            // requests go through the OkHttpClient built above.
            return PhotoManager.INSTANCE
                    .createRetrofitBuilder()
                    .client(okHttpClient)
                    .build()
                    .create(PhotoApi.class);
        }
    }
}
