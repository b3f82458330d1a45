package com.evsatro.cloudikefiles.core.offline;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.model.FileUploadModel;
import com.evsatro.logging.Logger2;

import io.reactivex.c.f;
import io.reactivex.u;
import io.reactivex.w;
import io.realm.au;
import io.realm.aw;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Emits one UploadResult for the upload record whose destPath equals remoteFilePath, watching that
 * record until the stream ends.
 */
public final class UploadStatusSource implements w<UploadStatusSource.UploadResult> {
    public static final Companion Companion = new Companion(null);
    private UploadModelListener listener;
    private au realm;
    private final String remoteFilePath;
    private FileUploadModel uploadModel;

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

    public static final FileUploadModel access$getUploadModel$p(UploadStatusSource source) {
        FileUploadModel model = source.uploadModel;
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

    public static final au access$getRealm$p(UploadStatusSource source) {
        au sourceRealm = source.realm;
        if (sourceRealm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("realm");
        }
        return sourceRealm;
    }

    @Override
    public void a(u<UploadResult> emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        au openRealm = FileManager.Companion.getInstance().openRealm();
        this.realm = openRealm;
        if (openRealm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("realm");
        }
        FileUploadModel findFirst = (FileUploadModel) openRealm.b(FileUploadModel.class).a("destPath", this.remoteFilePath).d();
        if (findFirst != null) {
            UploadModelListener uploadModelListener = new UploadModelListener(emitter);
            this.listener = uploadModelListener;
            if (uploadModelListener == null) {
                Intrinsics.throwUninitializedPropertyAccessException("listener");
            }
            findFirst.a((aw<FileUploadModel>) uploadModelListener);
            this.uploadModel = findFirst;
            // uploadModel, listener and realm are all set before this callback is registered,
            // because the callback reads all three to detach the listener and close the realm.
            emitter.a((f) new f() {
                @Override
                public final void b() {
                    access$getUploadModel$p(UploadStatusSource.this).b((aw) access$getListener$p(UploadStatusSource.this));
                    access$getRealm$p(UploadStatusSource.this).close();
                }
            });
            return;
        }
        // No cancellable is registered on this path, so release the realm here
        openRealm.close();
        emitter.a((Throwable) new IllegalArgumentException("Upload item not found: '" + this.remoteFilePath + '\''));
    }

    public final class UploadModelListener implements aw<FileUploadModel> {
        private final u<UploadResult> emitter;

        public UploadModelListener(u<UploadResult> emitter2) {
            Intrinsics.checkNotNullParameter(emitter2, "emitter");
            this.emitter = emitter2;
        }

        /**
         * Check order matters. A disposed emitter or an invalid record stops further checks. A
         * resumable record reports CANCELLED even if its status is DONE. Statuses other than DONE
         * and ERROR emit nothing, and the next change is checked again.
         */
        @Override
        public void a(FileUploadModel model) {
            Intrinsics.checkNotNullParameter(model, "model");
            if (this.emitter.E_()) {
                Logger2.getLogger().warn("FsUplItemOnSubs", "Emitter is disposed");
            } else if (!model.L()) {
                Logger2.getLogger().error("FsUplItemOnSubs", "Monitoring object no longer valid");
                this.emitter.a((Throwable) new IllegalStateException("Monitoring object no longer valid"));
            } else if (model.isResumable()) {
                this.emitter.a(UploadResult.CANCELLED);
            } else if (Intrinsics.areEqual((Object) model.getStatus(), (Object) FileUploadModel.UploadStatus2.DONE.name())) {
                this.emitter.a(UploadResult.SUCCEEDED);
            } else if (Intrinsics.areEqual((Object) model.getStatus(), (Object) FileUploadModel.UploadStatus2.ERROR.name())) {
                this.emitter.a((Throwable) new Exception());
            }
        }
    }
}
