/*
 * Turns a stored download record, looked up by its source path in Realm, into an Observable stream
 * of FileItem snapshots. subscribe takes a Realm from FileManager, finds the first DownloadTask
 * whose sourcePath matches, emits one item at once and attaches a DownloadModelListener that emits
 * more as the record changes. The stream ends when the record is cancelled, DONE/FINALIZED, ERROR
 * or no longer valid. The Realm, record and listener are kept in fields so the emitter's
 * cancellable can detach the listener and close the Realm. If no record matches, the stream fails
 * at once with NoSuchElementException.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.model.DownloadTask;
import com.evsatro.cloudikefiles.core.model.DownloadTask.DownloadStatus;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.cloudikefiles.core.exception.DownloadCancelled;
import com.evsatro.logging.Logger2;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;
import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.NoSuchElementException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FileDownloadSource implements ObservableOnSubscribe<FileItem> {
    public static final Companion Companion = new Companion(null);
    private Realm realm;
    private DownloadTask downloadModel;
    private DownloadModelListener listener;
    private final String remoteFilePath;

    public FileDownloadSource(String remoteFilePath) {
        this.remoteFilePath = remoteFilePath;
    }

    @Override
    public void subscribe(ObservableEmitter<FileItem> emitter) {
        this.realm = FileManager.Companion.getInstance().getRealm();
        // findFirst yields null when nothing matches; if several records share the path, only the
        // first is watched.
        DownloadTask model = (DownloadTask) this.realm.where(DownloadTask.class).equalTo("sourcePath", this.remoteFilePath).findFirst();
        if (model != null) {
            Logger2.getLogger().debug("FsDnlItemContent", "Subscribe on model: " + model);
            DownloadModelListener listener = new DownloadModelListener(emitter);
            this.listener = listener;
            model.addChangeListener(this.listener);

            // The current snapshot goes out before any state check, so even a finished or failed
            // task yields one item before the stream ends.
            emitter.onNext(FileItem.Companion.create(this.realm, model.getSourcePath(), null));
            // Must be set before the cancellable below can run, since cancel reads this field.
            this.downloadModel = model;
            // RxJava also runs this cancellable when the emitter terminates, so the
            // onError/onComplete calls below detach the listener and close the Realm too.
            emitter.setCancellable(new Cancellable() {
                @Override
                public void cancel() {
                    Logger2.getLogger().debug("FsDnlItemContent", "Unsubscribe from model " + FileDownloadSource.this.downloadModel);
                    FileDownloadSource.this.downloadModel.removeChangeListener(FileDownloadSource.this.listener);
                    FileDownloadSource.this.realm.close();
                }
            });

            // Checks the state the record already has, since the listener only reacts to later
            // changes; a task still pending or downloading falls through and the listener drives
            // the stream.
            if (model.isCancelled()) {
                emitter.onError(new DownloadCancelled(FileItem.Companion.create(this.realm, model.getSourcePath(), null)));
            } else if (kotlin.collections.CollectionsKt.listOf(new String[]{DownloadStatus.DONE.name(), DownloadStatus.FINALIZED.name()}).contains(model.getStatus())) {
                Logger2.getLogger().info("FsDnlItemContent", "File already downloaded: " + model);
                emitter.onComplete();
            } else if (Intrinsics.areEqual(model.getStatus(), DownloadStatus.ERROR.name())) {
                emitter.onError(new Exception());
            }
        } else {
            Logger2.getLogger().error("FsDnlItemContent", "Model not found for path " + this.remoteFilePath);
            emitter.onError(new NoSuchElementException("FileDownloadModel not found for path " + this.remoteFilePath));
            // No cancellable was set on this path, so the Realm is closed here directly.
            this.realm.close();
        }

    }

    /**
     * Inner class because it reads the outer realm field when building each FileItem.
     */
    public final class DownloadModelListener implements RealmChangeListener<DownloadTask> {
        private final ObservableEmitter<FileItem> emitter;

        public DownloadModelListener(ObservableEmitter<FileItem> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onChange(DownloadTask model) {
            if (emitter.isDisposed()) {
                Logger2.getLogger().warn("FsDnlItemContent", "Emitter is disposed");
                return;
            }
            // A record deleted from Realm is invalid; the stream then completes instead of
            // failing.
            if (!model.isValid()) {
                Logger2.getLogger().error("FsDnlItemContent", "Monitoring object no longer valid");
                this.emitter.onComplete();
                return;
            }
            // Checked before status, so a cancelled task ends in DownloadCancelled whatever its
            // status.
            if (model.isCancelled()) {
                this.emitter.onError(new DownloadCancelled(FileItem.Companion.create(realm, model.getSourcePath(), null)));
                return;
            }
            String status = model.getStatus();
            // Progress states emit a fresh snapshot and keep the stream open; a status matching
            // none of the branches is ignored.
            if (Intrinsics.areEqual(status, DownloadStatus.PENDING.name()) || Intrinsics.areEqual(status, DownloadStatus.DOWNLOADING.name())) {
                this.emitter.onNext(FileItem.Companion.create(realm, model.getSourcePath(), null));
            } else if (Intrinsics.areEqual(status, DownloadStatus.DONE.name()) || Intrinsics.areEqual(status, DownloadStatus.FINALIZED.name())) {
                // The final snapshot is emitted before completion so subscribers see the finished
                // state.
                this.emitter.onNext(FileItem.Companion.create(realm, model.getSourcePath(), null));
                this.emitter.onComplete();
            } else if (Intrinsics.areEqual(status, DownloadStatus.ERROR.name())) {
                this.emitter.onError(new Exception());
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
