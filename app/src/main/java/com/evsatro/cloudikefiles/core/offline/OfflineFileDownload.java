/*
 * Wraps one download task stored in the Realm as an RxJava Single source that reports how the task
 * for a remote path ended. subscribe opens a Realm, finds the task by source path, attaches a
 * DownloadListener and checks it once at once. The listener then maps cancellation, success or
 * error into a single emission. The Realm, task and listener fields are set in subscribe and read
 * by the cancellable that removes the listener and closes the Realm, so that teardown depends on
 * subscribe having found the task.
 */
package com.evsatro.cloudikefiles.core.offline;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.model.DownloadTask;
import com.evsatro.logging.Logger2;

import io.reactivex.functions.Cancellable;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.realm.Realm;
import io.realm.RealmChangeListener;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class OfflineFileDownload implements SingleOnSubscribe<OfflineFileDownload.DownloadState> {
    public static final OfflineFileDownloadCompanion companion = new OfflineFileDownloadCompanion(null);
    private Realm realm;
    private DownloadTask downloadModel;
    private DownloadListener listener;
    private final String remoteFilePath;

    /**
     * Throws if subscribe has not stored the task yet; the cancel callback reads the field through
     * this.
     */
    public static final DownloadTask getDownloadModel(OfflineFileDownload offlineFileDownload) {
        DownloadTask downloadTask = offlineFileDownload.downloadModel;
        if (downloadTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("downloadModel");
        }
        return downloadTask;
    }

    /**
     * Throws if no listener was created.
     */
    public static final DownloadListener getListener(OfflineFileDownload offlineFileDownload) {
        DownloadListener downloadListener = offlineFileDownload.listener;
        if (downloadListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listener");
        }
        return downloadListener;
    }

    /**
     * Throws if subscribe has not opened a Realm.
     */
    public static final Realm getRealm(OfflineFileDownload offlineFileDownload) {
        Realm realm = offlineFileDownload.realm;
        if (realm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("realm");
        }
        return realm;
    }

    public OfflineFileDownload(String remoteFilePath) {
        Intrinsics.checkNotNullParameter(remoteFilePath, "remoteFilePath");
        this.remoteFilePath = remoteFilePath;
    }

    @Override
    public void subscribe(final SingleEmitter<DownloadState> emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        // This Realm belongs to this subscription and is closed either when no task is found or in
        // the cancellable.
        Realm realm = FileManager.Companion.getInstance().getRealm();
        this.realm = realm;
        if (realm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("realm");
        }
        // Only the first task whose sourcePath equals the remote path is watched.
        DownloadTask downloadTask = (DownloadTask) realm.where(DownloadTask.class).equalTo("sourcePath", this.remoteFilePath).findFirst();
        if (downloadTask != null) {
            this.listener = new DownloadListener(emitter);
            DownloadListener downloadListener = this.listener;
            if (downloadListener == null) {
                Intrinsics.throwUninitializedPropertyAccessException("listener");
            }
            // The listener is registered before the first check, so a change that lands right
            // after that check still reaches it.
            downloadTask.addChangeListener(downloadListener);
            this.downloadModel = downloadTask;
            // The task may have ended before the listener was added.
            downloadListener.onChange(downloadTask);
            // RxJava runs this on disposal, which includes after onSuccess or onError. When the
            // first check has already ended the Single, the cancellable is disposed, and so run,
            // as soon as it is set, so the listener is still removed and the Realm closed.
            emitter.setCancellable(new Cancellable() {
                @Override
                public final void cancel() {
                    getDownloadModel(OfflineFileDownload.this).removeChangeListener(getListener(OfflineFileDownload.this));
                    getRealm(OfflineFileDownload.this).close();
                }
            });
            return;
        }
        // No task: the Realm is closed before the error, as no cancellable will close it.
        realm.close();
        emitter.onError(new IllegalArgumentException("Download item not found: '" + this.remoteFilePath + '\'' + ""));
    }

    /**
     * Turns the task's state, at first and on each change notification, into at most one emitter
     * call. Statuses other than DONE, FINALIZED and ERROR emit nothing.
     */
    public final class DownloadListener implements RealmChangeListener<DownloadTask> {
        private final SingleEmitter<DownloadState> emitter;

        public DownloadListener(SingleEmitter<DownloadState> emitter) {
            Intrinsics.checkNotNullParameter(emitter, "emitter");
            this.emitter = emitter;
        }

        @Override
        public void onChange(DownloadTask model) {
            Intrinsics.checkNotNullParameter(model, "model");
            // A disposed emitter takes no more calls; this change is only logged.
            if (this.emitter.isDisposed()) {
                Logger2.getLogger().warn("FsDnlItemOnSubs", "Emitter is disposed");
            } else if (model.isValid()) {
                boolean cancelled = model.isCancelled();
                DownloadTask task = model;
                // Cancellation is checked before status, so a cancelled task reports CANCELLED even
                // when its status is DONE.
                if (cancelled) {
                    this.emitter.onSuccess(DownloadState.CANCELLED);
                } else if (Intrinsics.areEqual(task.getStatus(), DownloadTask.DownloadStatus.DONE.name())
                        || Intrinsics.areEqual(task.getStatus(), DownloadTask.DownloadStatus.FINALIZED.name())) {
                    this.emitter.onSuccess(DownloadState.SUCCEEDED);
                } else if (Intrinsics.areEqual(task.getStatus(), DownloadTask.DownloadStatus.ERROR.name())) {
                    // An ERROR status fails the Single with a plain exception carrying no message.
                    this.emitter.onError(new Exception());
                }
            } else {
                // A deleted or closed task can no longer be read, so the Single fails at once.
                Logger2.getLogger().error("FsDnlItemOnSubs", "Monitoring object no longer valid");
                this.emitter.onError(new IllegalStateException("Monitoring object no longer valid"));
            }
        }
    }

    public static final class OfflineFileDownloadCompanion {
        private OfflineFileDownloadCompanion() {

        }

        public OfflineFileDownloadCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The listener emits only SUCCEEDED or CANCELLED.
     */
    public enum DownloadState {
        UNKNOWN,
        SUCCEEDED,
        CANCELLED
    }
}
