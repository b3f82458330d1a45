/*
 * Turns the outcome of one upload record into a single RxJava result. On subscribe it opens a
 * realm from FileManager, looks up the first UploadTask whose destPath matches, attaches an
 * UploadModelListener to that record and checks it once straight away. Each later change to the
 * record is checked again until the listener emits success or error. The realm, record and
 * listener are kept in fields so the cancel callback can detach the listener and close the realm
 * when the Single ends or is disposed. If no record matches, the realm is closed and an
 * IllegalArgumentException is emitted.
 */
package com.evsatro.cloudikefiles.core.offline;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.model.UploadTask;
import com.evsatro.logging.Logger2;

import io.reactivex.functions.Cancellable;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.realm.Realm;
import io.realm.RealmChangeListener;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Emits one UploadResult for the upload record whose destPath equals remoteFilePath, watching that
 * record until the stream ends.
 */
public final class UploadStatusSource implements SingleOnSubscribe<UploadStatusSource.UploadResult> {
    public static final Companion Companion = new Companion(null);
    /**
     * Set only when a record is found, and read later by the cancel callback to detach it from the
     * record.
     */
    private UploadModelListener listener;
    /**
     * Opened on each subscribe and closed either by the cancel callback or, when no record
     * matches, directly in subscribe.
     */
    private Realm realm;
    private final String remoteFilePath;
    /**
     * The managed record being watched. It stays unset when the lookup finds nothing, and in that
     * case no cancel callback is registered to read it.
     */
    private UploadTask uploadModel;

    /**
     * The listener below emits only SUCCEEDED and CANCELLED, never UNKNOWN.
     */
    public enum UploadResult {
        UNKNOWN,
        SUCCEEDED,
        CANCELLED
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public UploadStatusSource(String remoteFilePath2) {
        Intrinsics.checkNotNullParameter(remoteFilePath2, "remoteFilePath");
        this.remoteFilePath = remoteFilePath2;
    }

    /**
     * Static accessors let the cancel callback read the private fields. Each one throws if its
     * field was never set, rather than returning null.
     */
    public static final UploadTask access$getUploadModel$p(UploadStatusSource source) {
        UploadTask model = source.uploadModel;
        if (model == null) {
            Intrinsics.throwUninitializedPropertyAccessException("uploadModel");
        }
        return model;
    }

    public static final UploadModelListener access$getListener$p(UploadStatusSource source) {
        UploadModelListener modelListener = source.listener;
        if (modelListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listener");
        }
        return modelListener;
    }

    public static final Realm access$getRealm$p(UploadStatusSource source) {
        Realm sourceRealm = source.realm;
        if (sourceRealm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("realm");
        }
        return sourceRealm;
    }

    @Override
    public void subscribe(SingleEmitter<UploadResult> emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        Realm openRealm = FileManager.Companion.getInstance().getRealm();
        this.realm = openRealm;
        if (openRealm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("realm");
        }
        // findFirst gives null when no upload record has this destPath. If several match, only the
        // first is watched.
        UploadTask findFirst = (UploadTask) openRealm.where(UploadTask.class).equalTo("destPath", this.remoteFilePath).findFirst();
        if (findFirst != null) {
            UploadModelListener uploadModelListener = new UploadModelListener(emitter);
            this.listener = uploadModelListener;
            if (uploadModelListener == null) {
                Intrinsics.throwUninitializedPropertyAccessException("listener");
            }
            // The listener is registered on the managed record itself, so Realm calls onChange
            // when this record changes, and a deleted record reaches the isValid check.
            findFirst.addChangeListener((RealmChangeListener<UploadTask>) uploadModelListener);
            this.uploadModel = findFirst;
            // The upload may have ended before the listener was added.
            uploadModelListener.onChange(findFirst);
            // uploadModel, listener and realm are all set before this callback is registered,
            // because the callback reads all three to detach the listener and close the realm.
            emitter.setCancellable(new Cancellable() {
                // If the first onChange has already emitted, the emitter is terminated, and RxJava
                // runs this cancellable as soon as it is set. The listener is still detached and
                // the realm closed.
                @Override
                public final void cancel() {
                    access$getUploadModel$p(UploadStatusSource.this).removeChangeListener((RealmChangeListener) access$getListener$p(UploadStatusSource.this));
                    access$getRealm$p(UploadStatusSource.this).close();
                }
            });
            return;
        }
        // No cancellable is registered on this path, so release the realm here
        openRealm.close();
        // The Single fails at once rather than waiting, because without a record there is nothing
        // to listen to.
        emitter.onError(new IllegalArgumentException("Upload item not found: '" + this.remoteFilePath + '\''));
    }

    /**
     * Holds the emitter of one subscription and turns the state of the watched record into at most
     * one terminal signal.
     */
    public final class UploadModelListener implements RealmChangeListener<UploadTask> {
        private final SingleEmitter<UploadResult> emitter;

        public UploadModelListener(SingleEmitter<UploadResult> emitter2) {
            Intrinsics.checkNotNullParameter(emitter2, "emitter");
            this.emitter = emitter2;
        }

        /**
         * Check order matters. A disposed emitter or an invalid record stops further checks. A
         * cancelled record reports CANCELLED even if its status is DONE. Statuses other than DONE,
         * FINALIZED and ERROR emit nothing, and the next change is checked again.
         */
        @Override
        public void onChange(UploadTask model) {
            Intrinsics.checkNotNullParameter(model, "model");
            // Once the Single has emitted or been disposed, later changes reach this branch and
            // only log a warning.
            if (this.emitter.isDisposed()) {
                Logger2.getLogger().warn("FsUplItemOnSubs", "Emitter is disposed");
            } else if (!model.isValid()) {
                Logger2.getLogger().error("FsUplItemOnSubs", "Monitoring object no longer valid");
                this.emitter.onError(new IllegalStateException("Monitoring object no longer valid"));
            } else if (model.isCancelled()) {
                this.emitter.onSuccess(UploadResult.CANCELLED);
            } else if (Intrinsics.areEqual((Object) model.getStatus(), (Object) UploadTask.Status.DONE.name())
                    || Intrinsics.areEqual((Object) model.getStatus(), (Object) UploadTask.Status.FINALIZED.name())) {
                this.emitter.onSuccess(UploadResult.SUCCEEDED);
            } else if (Intrinsics.areEqual((Object) model.getStatus(), (Object) UploadTask.Status.ERROR.name())) {
                // An ERROR status fails the Single with a plain Exception that has no message, so
                // the subscriber cannot learn the cause from it.
                this.emitter.onError(new Exception());
            }
        }
    }
}
