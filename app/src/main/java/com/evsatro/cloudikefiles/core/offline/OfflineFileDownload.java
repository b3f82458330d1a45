package com.evsatro.cloudikefiles.core.offline;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.model.DownloadTask;
import com.evsatro.logging.Logger2;

import io.reactivex.c.f;
import io.reactivex.u;
import io.reactivex.w;
import io.realm.au;
import io.realm.aw;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * On subscribe, looks up the DownloadTask whose sourcePath equals remoteFilePath and reports its
 * outcome through the emitter. The fields hold the most recent subscription's realm, task and
 * listener.
 */
public final class OfflineFileDownload implements w<OfflineFileDownload.DownloadState> {
    public static final OfflineFileDownloadCompanion companion = new OfflineFileDownloadCompanion(null);
    private au realm;
    private DownloadTask downloadModel;
    private DownloadListener listener;
    private final String remoteFilePath;

    /**
     * Read by the cleanup callback. The fields it reads are assigned only after a matching task is
     * found.
     */
    public static final DownloadTask getDownloadModel(OfflineFileDownload offlineFileDownload) {
        DownloadTask downloadTask = offlineFileDownload.downloadModel;
        if (downloadTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("downloadModel");
        }
        return downloadTask;
    }

    public static final DownloadListener getListener(OfflineFileDownload offlineFileDownload) {
        DownloadListener downloadListener = offlineFileDownload.listener;
        if (downloadListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listener");
        }
        return downloadListener;
    }

    public static final au getRealm(OfflineFileDownload offlineFileDownload) {
        au realm = offlineFileDownload.realm;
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
    public void a(final u<DownloadState> emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        au realm = FileManager.Companion.getInstance().getRealm();
        this.realm = realm;
        if (realm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("realm");
        }
        // A null result ends the stream with an IllegalArgumentException that names the path.
        DownloadTask downloadTask = (DownloadTask) realm.b(DownloadTask.class).a("sourcePath", this.remoteFilePath).d();
        if (downloadTask != null) {
            this.listener = new DownloadListener(emitter);
            DownloadListener downloadListener = this.listener;
            if (downloadListener == null) {
                Intrinsics.throwUninitializedPropertyAccessException("listener");
            }
            downloadTask.a(downloadListener);
            this.downloadModel = downloadTask;
            // On dispose, the listener is removed before the realm is closed, while the realm that
            // produced the task is still open.
            emitter.a(new f() {
                @Override
                public final void b() {
                    getDownloadModel(OfflineFileDownload.this).b(getListener(OfflineFileDownload.this));
                    getRealm(OfflineFileDownload.this).close();
                }
            });
            return;
        }
        emitter.a((Throwable) new IllegalArgumentException("Download item not found: '" + this.remoteFilePath + '\'' + ""));
    }

    /**
     * Turns each change notification on the task into at most one emitter call. Statuses other
     * than DONE and ERROR emit nothing.
     */
    public final class DownloadListener implements aw<DownloadTask> {
        private final u<DownloadState> emitter;

        public DownloadListener(u<DownloadState> emitter) {
            Intrinsics.checkNotNullParameter(emitter, "emitter");
            this.emitter = emitter;
        }

        @Override
        public void a(DownloadTask model) {
            Intrinsics.checkNotNullParameter(model, "model");
            // Notifications can still arrive after the subscriber has disposed. They are logged
            // and dropped.
            if (this.emitter.E_()) {
                Logger2.getLogger().warn("FsDnlItemOnSubs", "Emitter is disposed");
            } else if (model.isValid()) {
                boolean cancelled = model.isCompleted();
                DownloadTask task = model;
                // Completion is checked before status, so a completed task reports CANCELLED even
                // when its status is DONE.
                if (cancelled) {
                    this.emitter.a(DownloadState.CANCELLED);
                } else if (Intrinsics.areEqual(task.getStatus(), DownloadTask.DownloadStatus.DONE.name())) {
                    this.emitter.a(DownloadState.SUCCEEDED);
                } else if (Intrinsics.areEqual(task.getStatus(), DownloadTask.DownloadStatus.ERROR.name())) {
                    this.emitter.a((Throwable) new Exception());
                }
            } else {
                Logger2.getLogger().error("FsDnlItemOnSubs", "Monitoring object no longer valid");
                this.emitter.a((Throwable) new IllegalStateException("Monitoring object no longer valid"));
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

    public enum DownloadState {
        UNKNOWN,
        SUCCEEDED,
        CANCELLED
    }
}
