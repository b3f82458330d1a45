/*
 * Builds a live listing of one directory's items and pushes a fresh list to the subscriber
 * whenever something that affects it changes. On subscribe, a dedicated looper thread is started
 * and six change sources are merged: Realm results for this directory's file records, upload
 * tasks, download tasks and sync items, plus browser changes and operation changes. Each signal
 * triggers loadDirectoryItems, which rebuilds the whole list from the database and the
 * pending-operation map. The lists reach the emitter on the main thread. Cancelling the
 * subscription disposes the chain and stops the thread and its scheduler, and every subscribe call
 * creates its own thread.
 */
package com.evsatro.cloudikefiles.core.browser;

import android.os.HandlerThread;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.cloudikefiles.core.dto.Operation;
import com.evsatro.cloudikefiles.core.dto.OperationDelete;
import com.evsatro.cloudikefiles.core.model.DownloadTask;
import com.evsatro.cloudikefiles.core.model.FileRecord;
import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.evsatro.cloudikefiles.core.model.UploadTask;
import com.evsatro.cloudikefiles.fs.FsChangeObservable;
import com.evsatro.logging.Logger2;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DirectoryContentObservable implements ObservableOnSubscribe {
    public static final Companion Companion = new Companion(null);
    private final String dirPath;
    private Scheduler scheduler;
    private HandlerThread handlerThread;
    private Disposable disposable;

    public DirectoryContentObservable(String dirPath) {
        this.dirPath = dirPath;
    }

    @Override
    public void subscribe(final ObservableEmitter emitter) {
        // A new thread is started for each subscription and is stopped when that subscription is
        // cancelled.
        final HandlerThread thread = new LoggingHandlerThread("DirectoryContentOnSubs-background");
        this.handlerThread = thread;
        thread.start();
        // The scheduler wraps the thread's looper, so it can be created only after start();
        // getLooper waits until that looper exists.
        final Scheduler secondScheduler = AndroidSchedulers.from(thread.getLooper());
        this.scheduler = secondScheduler;

        // Any change in these sources triggers a rebuild of the directory listing
        List<Observable> listChanges = kotlin.collections.CollectionsKt.listOf(
                Observable.create(new FsChangeObservable(new Function1<Realm, RealmResults<FileRecord>>() {
                    @Override
                    public final RealmResults<FileRecord> invoke(Realm realm) {
                        RealmResults result = realm.where(FileRecord.class).equalTo("parentPath", dirPath).findAll();
                        return result;
                    }
                }, false, 2, null)),
                Observable.create(new FsChangeObservable(new Function1<Realm, RealmResults<UploadTask>>() {
                    @Override
                    public final RealmResults<UploadTask> invoke(Realm realm) {
                        RealmResults result = realm.where(UploadTask.class).equalTo("destDirectory", dirPath).findAll();
                        return result;
                    }
                }, false, 2, null)),
                Observable.create(new FsChangeObservable(new Function1<Realm, RealmResults<DownloadTask>>() {
                    @Override
                    public final RealmResults<DownloadTask> invoke(Realm realm) {
                        RealmResults result = realm.where(DownloadTask.class)
                                .equalTo("remoteDir", dirPath).findAll();
                        return result;
                    }
                }, false, 2, null)),
                Observable.create(new FsChangeObservable(new Function1<Realm, RealmResults<SyncItem>>() {
                    @Override
                    public final RealmResults<SyncItem> invoke(Realm realm) {
                        RealmResults result = realm.where(SyncItem.class)
                                .equalTo("remoteDir", dirPath).findAll();
                        return result;
                    }
                }, false, 2, null)),
                (Observable) FileManager.Companion.getBrowser().getChanges(),
                FileManager.Companion.getOperations().observeChanges());
        // Merging means a signal from any one source triggers a rebuild; the value of the signal
        // itself is ignored by the map step.
        Observable<Unit> listener = Observable.merge((List) listChanges);

        // subscribeOn and unsubscribeOn put subscribing to and disposing of the sources on the
        // background looper. If the downstream falls behind, LATEST keeps only the newest pending
        // signal, which is enough because every rebuild reads the full current state.
        final Disposable chain = listener.subscribeOn(secondScheduler).unsubscribeOn(secondScheduler).toFlowable(BackpressureStrategy.LATEST)
                .map(new Function<Unit, List<FileItem>>() {
                    @Override
                    public final List<FileItem> apply(Unit it) {
                        // The signal's value is discarded and the full directory state is reread,
                        // so each emitted list reflects all changes up to that rebuild.
                        return loadDirectoryItems();
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ListEmitConsumer(emitter), new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable th) {
                        // The error is both logged and forwarded, which ends the stream for this
                        // subscriber.
                        ErrorLogConsumer.INSTANCE.accept(th);
                        emitter.onError(th);
                    }
                }, CompleteLogAction.INSTANCE);
        this.disposable = chain;
        // Runs when the subscriber disposes. Disposing the chain first stops further rebuilds
        // before the looper is asked to quit, and quitSafely still lets messages that are already
        // due finish.
        emitter.setCancellable(new Cancellable() {
            @Override
            public final void cancel() {
                chain.dispose();
                thread.quitSafely();
                secondScheduler.shutdown();
            }
        });
    }

    /**
     * Rebuilds the list in four passes inside one Realm transaction, keyed by item path in a
     * LinkedHashMap: file records minus pending deletes, then uploads, then downloads, then sync
     * items. Putting an existing key again keeps its position, so records keep their query order
     * and only uploads for new paths are appended; e.g. records a and b plus uploads for b and c
     * give [a, b (with upload), c].
     */
    private final List<FileItem> loadDirectoryItems() {
        final Map<String, FileItem> collectedItems = new LinkedHashMap<>();
        // Maps an item path to a Pair whose first element is the pending Operation; a path that is
        // absent from the map has no operation.
        final Map operations = FileManager.Companion.getOperations().getOperations();

        FileManager fileManager = FileManager.Companion.getInstance();
        // The Realm instance is closed when this block ends, after the transaction has run.
        try (Realm db = (Realm) fileManager.getRealm()) {
            db.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm realm) {
                    RealmResults queryCache = realm.where(FileRecord.class)
                            .equalTo("parentPath", dirPath).findAll();
                    // Items with a pending delete operation are left out
                    Collection<FileRecord> notDeleted = new ArrayList<>();
                    for (FileRecord recordModel : (RealmResults<FileRecord>) queryCache) {
                        kotlin.Pair operationInfo = (kotlin.Pair) operations.get(recordModel.getPath());
                        Operation operation = operationInfo != null ? (Operation) operationInfo.getFirst() : null;
                        if (!(operation instanceof OperationDelete)) {
                            notDeleted.add(recordModel);
                        }
                    }
                    // The operation found here is passed to fromRecord, so items with a pending
                    // operation other than a delete still appear and carry that operation.
                    for (FileRecord recordModel : notDeleted) {
                        kotlin.Pair operationInfo = (kotlin.Pair) operations.get(recordModel.getPath());
                        FileItem fromRecord = FileItem.Companion.fromRecord(recordModel,
                                operationInfo != null ? (Operation) operationInfo.getFirst() : null);
                        collectedItems.put(recordModel.getPath(), fromRecord);
                    }
                    // Realm's not() negates only the next condition, so this matches uploads to
                    // this directory that are not cancelled and whose status is not FINALIZED.
                    RealmResults queryUpload = realm.where(UploadTask.class)
                            .equalTo("destDirectory", dirPath)
                            .equalTo("isCancelled", false).not()
                            .equalTo("status", UploadTask.Status.FINALIZED.name())
                            .findAll();
                    for (UploadTask uploadModel : (RealmResults<UploadTask>) queryUpload) {
                        // An upload for a path that is already listed is merged into that item;
                        // otherwise the upload alone becomes an item, so a file that is still
                        // uploading shows up before a record exists.
                        FileItem existedItem = collectedItems.get(uploadModel.getPath());
                        if (existedItem != null) {
                            collectedItems.put(uploadModel.getPath(), FileItem.Companion.withUpload(existedItem, uploadModel));
                        } else {
                            collectedItems.put(uploadModel.getPath(), FileItem.Companion.fromUpload(uploadModel));
                        }
                    }
                    // Same filter as for uploads: the task is not cancelled and its status is not
                    // FINALIZED.
                    RealmResults queryDownload = realm.where(DownloadTask.class)
                            .equalTo("remoteDir", dirPath)
                            .equalTo("isCancelled", false).not()
                            .equalTo("status", DownloadTask.DownloadStatus.FINALIZED.name()).findAll();
                    for (DownloadTask downloadModel : (RealmResults<DownloadTask>) queryDownload) {
                        // Downloads only decorate items that are already present; a download with
                        // no matching path adds nothing.
                        FileItem existedItem2 = collectedItems.get(downloadModel.getPath());
                        if (existedItem2 != null) {
                            collectedItems.put(downloadModel.getPath(), FileItem.Companion.withDownload(existedItem2, downloadModel));
                        }
                    }
                    // not() negates the in() that follows, which keeps sync items whose status is
                    // neither DELETE_REQUIRED nor DELETING.
                    RealmResults queryOffline = realm.where(SyncItem.class)
                            .equalTo("remoteDir", dirPath).not()
                            .in("status", new String[]{SyncItem.SyncStatus.DELETE_REQUIRED.name(), SyncItem.SyncStatus.DELETING.name()}).findAll();
                    for (SyncItem offlineModel : (RealmResults<SyncItem>) queryOffline) {
                        // Like downloads, sync items only decorate entries that already exist.
                        FileItem existedItem3 = collectedItems.get(offlineModel.getPath());
                        if (existedItem3 != null) {
                            collectedItems.put(offlineModel.getPath(), FileItem.Companion.withOffline(existedItem3, offlineModel));
                        }
                    }
                }
            });
        }
        // values() iterates in insertion order, so the list keeps the order built above.
        return kotlin.collections.CollectionsKt.toList(collectedItems.values());
    }

    /**
     * Adds start and finish log lines around the normal HandlerThread life cycle.
     */
    private static final class LoggingHandlerThread extends HandlerThread {
        public LoggingHandlerThread(String name) {
            super(name);
        }

        /**
         * Logs before super.run(), which prepares the looper and loops until the thread is told to
         * quit.
         */
        public void run() {
            Logger2 log = Logger2.getLogger();
            StringBuilder sb = new StringBuilder();
            sb.append("Thread ");
            sb.append(getName());
            sb.append(" started");
            log.info("FsDirBuilder", sb.toString());
            super.run();
        }

        public boolean quitSafely() {
            // The log line is written after the quit request, whatever super returns.
            boolean result = super.quitSafely();
            Logger2 log = Logger2.getLogger();
            StringBuilder sb = new StringBuilder();
            sb.append("Thread ");
            sb.append(getName());
            sb.append(" finishing");
            log.info("FsDirBuilder", sb.toString());
            return result;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Forwards each rebuilt list to the subscriber's emitter unchanged.
     */
    static final class ListEmitConsumer<T> implements Consumer<List<FileItem>> {
        ListEmitConsumer(ObservableEmitter oVar) {
            this.emitter = oVar;
        }

        @Override
        public final void accept(List<FileItem> it) {
            this.emitter.onNext(it);
        }

        final ObservableEmitter emitter;
    }

    static final class ErrorLogConsumer<T> implements Consumer {
        public static final ErrorLogConsumer INSTANCE = new ErrorLogConsumer();

        ErrorLogConsumer() {}

        /**
         * Errors are only logged here; passing them to the emitter is done by the caller.
         */
        public final void accept(Throwable th) {
            Logger2.getLogger().error("FsDirBuilder", "Error occurred", th);
        }

        /**
         * The raw Consumer interface routes calls here, and the argument is cast to Throwable.
         */
        public final void accept(Object obj) {
            accept((Throwable) obj);
        }
    }

    /**
     * The merged sources are expected never to complete; if they do, this only logs a warning and
     * the subscriber's emitter is not completed.
     */
    static final class CompleteLogAction implements Action {
        public static final CompleteLogAction INSTANCE = new CompleteLogAction();

        CompleteLogAction() {}

        public final void run() {
            Logger2.getLogger().warn("FsDirBuilder", "onComplete should NOT happen");
        }
    }
}
