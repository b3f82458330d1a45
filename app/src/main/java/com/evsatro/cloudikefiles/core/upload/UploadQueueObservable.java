/*
 * Turns the live set of queued upload records into a stream of FileItem lists. On subscribe it
 * opens a realm from FileManager, runs one query over UploadTask, keeps the live results and
 * attaches a ResultsListener, then emits the first list. Realm calls the listener after each
 * change to those results, and the listener emits a fresh list. Each list maps every record's
 * destPath to a FileItem built with the same realm. The realm, results and listener are kept in
 * fields so the cancel callback can detach the listener and close the realm when the stream is
 * disposed.
 */
package com.evsatro.cloudikefiles.core.upload;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.cloudikefiles.core.model.UploadTask;
import com.evsatro.logging.Logger2;

import io.reactivex.functions.Cancellable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Emits the current upload queue on subscribe and again on every change to those results. The
 * queue is records not cancelled whose status is PENDING, UPLOADING or ERROR.
 */
public final class UploadQueueObservable implements ObservableOnSubscribe<List<FileItem>> {
    public static final Companion Companion = new Companion(null);
    /**
     * Created for each subscription around that subscription's emitter, and read back by the
     * cancel callback.
     */
    private ResultsListener listener;
    /**
     * Opened in subscribe and closed only in the cancel callback. toFileItems also uses it to
     * build each FileItem, so it must stay open while the stream is live.
     */
    private Realm realm;
    /**
     * Live RealmResults that Realm keeps in step with the query, which is why a listener on them
     * sees each change to the queue.
     */
    private RealmResults<UploadTask> results;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Static accessors let the cancel callback read the private fields. Each one throws if its
     * field was never set, instead of returning null.
     */
    public static final RealmResults access$getResults$p(UploadQueueObservable observable) {
        RealmResults<UploadTask> currentResults = observable.results;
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

    public static final Realm access$getRealm$p(UploadQueueObservable observable) {
        Realm currentRealm = observable.realm;
        if (currentRealm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("realm");
        }
        return currentRealm;
    }

    @Override
    public void subscribe(ObservableEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        Realm openRealm = FileManager.Companion.getInstance().getRealm();
        this.realm = openRealm;
        if (openRealm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("realm");
        }
        // isCancelled must be false and status one of the three names. A record leaves the queue
        // once it is cancelled or moves to any other status. With no match the results are empty,
        // and the first emission is an empty list.
        RealmResults<UploadTask> findAll = openRealm.where(UploadTask.class).equalTo("isCancelled", (Boolean) false).in("status", new String[]{UploadTask.Status.PENDING.name(), UploadTask.Status.UPLOADING.name(), UploadTask.Status.ERROR.name()}).findAll();
        Intrinsics.checkNotNullExpressionValue(findAll, "realm.where(FileUploadMo\u2026               .findAll()");
        this.results = findAll;
        this.listener = new ResultsListener(emitter);
        RealmResults<UploadTask> currentResults = this.results;
        if (currentResults == null) {
            Intrinsics.throwUninitializedPropertyAccessException("results");
        }
        ResultsListener resultsListener = this.listener;
        if (resultsListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listener");
        }
        // The listener is attached before the first list is emitted, so a change between the two
        // is still delivered.
        currentResults.addChangeListener((RealmChangeListener<RealmResults<UploadTask>>) resultsListener);
        RealmResults<UploadTask> initialResults = this.results;
        if (initialResults == null) {
            Intrinsics.throwUninitializedPropertyAccessException("results");
        }
        // The first list is sent synchronously during subscribe, so a subscriber gets the current
        // queue, even an empty one, before any change.
        emitter.onNext(toFileItems(initialResults));
        // results, listener and realm must all be set before this callback, which reads them to
        // detach the listener and close the realm.
        emitter.setCancellable(new Cancellable() {
            @Override
            public final void cancel() {
                // The listener comes off the results before the realm that owns them is closed, in
                // the reverse order of subscribe.
                access$getResults$p(UploadQueueObservable.this).removeChangeListener((RealmChangeListener) access$getListener$p(UploadQueueObservable.this));
                access$getRealm$p(UploadQueueObservable.this).close();
            }
        });
    }

    /**
     * Iterates a snapshot of the results. this.realm must already be set, since each FileItem is
     * built against it.
     */
    private final List<FileItem> toFileItems(RealmResults<UploadTask> modelList) {
        List<FileItem> arrayList = new ArrayList<>();
        // The snapshot is a fixed copy, so the loop sees a stable list even if the live results
        // change while it runs.
        Iterable<UploadTask> snapshot = modelList.createSnapshot();
        Intrinsics.checkNotNullExpressionValue(snapshot, "modelList.createSnapshot()");
        for (UploadTask uploadModel : snapshot) {
            FileItem.Companion companion = FileItem.Companion;
            Realm currentRealm = this.realm;
            if (currentRealm == null) {
                Intrinsics.throwUninitializedPropertyAccessException("realm");
            }
            // Only destPath is passed, with null as the third argument. A queue of three records
            // gives a three-item list in result order.
            arrayList.add(FileItem.Companion.create(currentRealm, uploadModel.getDestPath(), null));
        }
        return arrayList;
    }

    /**
     * An inner class, so onChange can call the outer toFileItems and use the outer realm.
     */
    private final class ResultsListener implements RealmChangeListener<RealmResults<UploadTask>> {
        private final ObservableEmitter<List<FileItem>> emitter;

        public ResultsListener(ObservableEmitter<List<FileItem>> emitter2) {
            Intrinsics.checkNotNullParameter(emitter2, "emitter");
            this.emitter = emitter2;
        }

        @Override
        public void onChange(RealmResults<UploadTask> modelList) {
            Intrinsics.checkNotNullParameter(modelList, "modelList");
            // After disposal, changes are only logged and nothing is emitted.
            if (!this.emitter.isDisposed()) {
                // Each change rebuilds the whole list rather than sending a delta, so subscribers
                // always receive the full current queue.
                this.emitter.onNext(toFileItems(modelList));
            } else {
                Logger2.getLogger().warn("FsUplQueContent", "Emitter is disposed");
            }
        }
    }
}
