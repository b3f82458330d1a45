package com.evsatro.cloudikefiles.core.upload;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.cloudikefiles.core.model.FileUploadModel;
import com.evsatro.logging.Logger2;

import io.reactivex.c.f;
import io.reactivex.o;
import io.reactivex.p;
import io.realm.au;
import io.realm.aw;
import io.realm.bf;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Emits the current upload queue on subscribe and again on every change to those results. The
 * queue is records not cancelled whose status is PENDING, UPLOADING or ERROR.
 */
public final class UploadQueueObservable implements p {
    public static final Companion Companion = new Companion(null);
    private ResultsListener listener;
    private au realm;
    private bf<FileUploadModel> results;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final bf access$getResults$p(UploadQueueObservable observable) {
        bf<FileUploadModel> currentResults = observable.results;
        if (currentResults == null) {
            Intrinsics.throwUninitializedPropertyAccessException("results");
        }
        return currentResults;
    }

    public static final ResultsListener access$getListener$p(UploadQueueObservable observable) {
        ResultsListener resultsListener = observable.listener;
        if (resultsListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listener");
        }
        return resultsListener;
    }

    public static final au access$getRealm$p(UploadQueueObservable observable) {
        au currentRealm = observable.realm;
        if (currentRealm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("realm");
        }
        return currentRealm;
    }

    @Override
    public void a(o emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        au openRealm = FileManager.Companion.getInstance().openRealm();
        this.realm = openRealm;
        if (openRealm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("realm");
        }
        bf<FileUploadModel> findAll = openRealm.b(FileUploadModel.class).a("isCancelled", (Boolean) false).a("status", new String[]{FileUploadModel.UploadStatus2.PENDING.name(), FileUploadModel.UploadStatus2.UPLOADING.name(), FileUploadModel.UploadStatus2.ERROR.name()}).c();
        Intrinsics.checkNotNullExpressionValue(findAll, "realm.where(FileUploadMo\u2026               .findAll()");
        this.results = findAll;
        this.listener = new ResultsListener(emitter);
        bf<FileUploadModel> currentResults = this.results;
        if (currentResults == null) {
            Intrinsics.throwUninitializedPropertyAccessException("results");
        }
        ResultsListener resultsListener = this.listener;
        if (resultsListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listener");
        }
        // The listener is attached before the first list is emitted, so a change between the two
        // is still delivered.
        currentResults.a((aw<bf<FileUploadModel>>) resultsListener);
        bf<FileUploadModel> initialResults = this.results;
        if (initialResults == null) {
            Intrinsics.throwUninitializedPropertyAccessException("results");
        }
        emitter.a(toFileItems(initialResults));
        // results, listener and realm must all be set before this callback, which reads them to
        // detach the listener and close the realm.
        emitter.a((f) new f() {
            @Override
            public final void b() {
                access$getResults$p(UploadQueueObservable.this).b((aw) access$getListener$p(UploadQueueObservable.this));
                access$getRealm$p(UploadQueueObservable.this).close();
            }
        });
    }

    /**
     * Iterates a snapshot of the results. this.realm must already be set, since each FileItem is
     * built against it.
     */
    private final List<FileItem> toFileItems(bf<FileUploadModel> modelList) {
        List<FileItem> arrayList = new ArrayList<>();
        Iterable<FileUploadModel> snapshot = modelList.d();
        Intrinsics.checkNotNullExpressionValue(snapshot, "modelList.createSnapshot()");
        for (FileUploadModel uploadModel : snapshot) {
            FileItem.Companion companion = FileItem.Companion;
            au currentRealm = this.realm;
            if (currentRealm == null) {
                Intrinsics.throwUninitializedPropertyAccessException("realm");
            }
            arrayList.add(FileItem.Companion.create(companion, currentRealm, uploadModel.getDestPath(), null, 4, null));
        }
        return arrayList;
    }

    private final class ResultsListener implements aw<bf<FileUploadModel>> {
        private final o<List<FileItem>> emitter;

        public ResultsListener(o<List<FileItem>> emitter2) {
            Intrinsics.checkNotNullParameter(emitter2, "emitter");
            this.emitter = emitter2;
        }

        @Override
        public void a(bf<FileUploadModel> modelList) {
            Intrinsics.checkNotNullParameter(modelList, "modelList");
            // After disposal, changes are only logged and nothing is emitted.
            if (!this.emitter.E_()) {
                this.emitter.a(toFileItems(modelList));
            } else {
                Logger2.getLogger().warn("FsUplQueContent", "Emitter is disposed");
            }
        }
    }
}
