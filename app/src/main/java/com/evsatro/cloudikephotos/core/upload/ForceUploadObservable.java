/*
 * Wraps a forced upload of the given photos in a Single that completes once the database shows how
 * it ended. On subscribe it signals the upload trigger, then watches the stored rows for the
 * photos' ids. It succeeds with an empty list if none of the rows remain, and with the rows once
 * every one is DONE. It fails if any row reaches PERMANENT_ERROR or if the upload status reports
 * roaming. Both subscriptions share one CompositeDisposable handed to the emitter, so ending the
 * Single cancels both.
 */
package com.evsatro.cloudikephotos.core.upload;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.logging.Logger2;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.rxkotlin.DisposableKt;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ForceUploadObservable implements io.reactivex.SingleOnSubscribe {
    private final CompositeDisposable disposables;
    private final List<PhotoItem> photoItems;
    public static final Companion Companion = new Companion();

    public ForceUploadObservable(List<PhotoItem> photoItemList) {
        this.photoItems = photoItemList;
        this.disposables = new CompositeDisposable();
    }

    @Override
    public void subscribe(SingleEmitter emitter) {
        // The trigger fires before any watching starts, so the first database emission may already
        // reflect the work it set off.
        PhotoManager.INSTANCE.getUploadController().getUploadTrigger().onNext(Unit.INSTANCE);
        PhUploadDao dao = PhotoManager.INSTANCE.getDatabase(false).phUploadDao();
        List<PhotoItem> items = this.photoItems;
        // The list is presized to the number of items, since a List always reports its size and
        // the default of 10 is never used.
        List<Long> photoIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));

        for (PhotoItem item : items) {
            photoIds.add(item.getId());
        }

        // The handler runs on every emission of the query. A mix such as two DONE rows and one
        // still uploading matches no branch, so the Single stays pending until a later emission.
        Disposable entitiesDisposable = dao.observePhUploadsByIds(photoIds).subscribe((Consumer) (new Consumer() {
            @Override
            public void accept(Object t) {
                handleEntities((List<PhotoMasterEntity>) t);
            }

            public final void handleEntities(List<PhotoMasterEntity> list) {
                // An empty result means no row exists for any of the ids, which the code treats as
                // the whole batch being cancelled.
                if (list.isEmpty()) {
                    Logger2.getLogger().info("PhForceUpMonOnSubs", "All force upload items were cancelled. Initial list: " + ForceUploadObservable.this.photoItems);

                    emitter.onSuccess(CollectionsKt.emptyList());
                } else {
                    Collection<PhotoMasterEntity> doneEntities = new ArrayList<>();

                    for (PhotoMasterEntity entity : list) {
                        if (Intrinsics.areEqual(entity.getUploadStatus(), PhotoMasterEntity.UploadStatus2.DONE.name())) {
                            doneEntities.add(entity);
                        }
                    }

                    // For example, three rows with three DONE succeeds, while three rows with two
                    // DONE falls through to the error check.
                    if (doneEntities.size() == list.size()) {
                        Logger2.getLogger().info("PhForceUpMonOnSubs", "All force upload items are done: " + list + "; Initial list: " + ForceUploadObservable.this.photoItems);

                        emitter.onSuccess(list);
                    } else {
                        Collection<PhotoMasterEntity> errorEntities = new ArrayList<>();

                        for (PhotoMasterEntity entity : list) {
                            if (Intrinsics.areEqual(entity.getUploadStatus(), PhotoMasterEntity.UploadStatus2.PERMANENT_ERROR.name())) {
                                errorEntities.add(entity);
                            }
                        }

                        // One PERMANENT_ERROR row fails the whole Single, even if every other row
                        // is already DONE.
                        if (errorEntities.size() > 0) {
                            Logger2.getLogger().error("PhForceUpMonOnSubs", "One of photo entities stuck with permanent error: " + list + "; Initial list: " + ForceUploadObservable.this.photoItems);

                            String message = "One of photo entities stuck with permanent error: " + list;
                            emitter.onError((Throwable) (new UploadError(message)));
                        }
                    }
                }
            }
        }));
        DisposableKt.plusAssign(this.disposables, entitiesDisposable);
        // The status stream runs alongside the database watch, so a roaming status can end the
        // Single before any row reaches a final state.
        Disposable statusDisposable = PhotoManager.getUploadManager().observeStatus().subscribe((Consumer) (new RoamingChecker<UploadStatus>(emitter)));
        DisposableKt.plusAssign(this.disposables, statusDisposable);
        emitter.setDisposable((Disposable) this.disposables);
    }

    /**
     * Listens to upload status updates and fails the emitter when the reasons include
     * CONNECTION_ROAMING; every other status is ignored.
     */
    static final class RoamingChecker<T> implements Consumer<UploadStatus> {
        final SingleEmitter emitter;

        public final void checkRoaming(UploadStatus status) {
            if (status.getReasons().contains(UploadStatus.Reason.CONNECTION_ROAMING)) {
                emitter.onError((Throwable) (new UploadError("Uploading in roaming not allowed")));
            }
        }

        @Override
        public void accept(UploadStatus t) {
            this.checkRoaming((UploadStatus) t);
        }

        RoamingChecker(SingleEmitter emitter) {
            this.emitter = emitter;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
