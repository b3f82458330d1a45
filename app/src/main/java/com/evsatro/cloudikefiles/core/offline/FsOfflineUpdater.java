/*
 * Processes queued sync items one at a time on the thread that runs it. Each pass claims the
 * earliest pending item through PendingStatusTransaction, which switches it to an in-progress
 * status, then downloads, uploads, deletes or resolves a conflict accordingly. Transfer outcomes
 * are awaited by subscribing to a status Single on a private HandlerThread whose consumers fill a
 * holder and release a CountDownLatch the runner waits on. On success size and version are fetched
 * with retries and stored; on a failed transfer the item gets an error status. The loop ends when
 * nothing is pending, on cancellation, a 401 or an uncaught exception.
 */
package com.evsatro.cloudikefiles.core.offline;

import android.os.HandlerThread;

import com.evsatro.cloudikefiles.api.FilesApi;
import com.evsatro.cloudikefiles.api.model.FileLinkResponse;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.download.FileDownloader;
import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.evsatro.cloudikefiles.core.model.SyncItem.SyncStatus;
import com.evsatro.cloudikefiles.core.upload.FileUploader;
import com.evsatro.cloudikefiles.fs.PathUtilsKt;
import com.evsatro.logging.Logger;
import com.evsatro.logging.Logger2;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;

public final class FsOfflineUpdater implements Runnable {

    public static final Companion Companion = new Companion(null);
    /**
     * Item being worked on, a managed Realm object tied to this.realm; set by runUpdateLoop and
     * read and written by every step, so it may only be touched on the thread running run.
     */
    private SyncItem currentFile;
    /**
     * Obtained at the start of run and closed in its finally; every query and transaction here
     * goes through it on that same thread.
     */
    private Realm realm;

    /**
     * Registers the thread whose interrupt flag isCancelled also checks; until it is set, only the
     * cancelled flag counts.
     */
    public final void setThread(Thread v) {
        this.thread = v;
    }

    private Thread thread;
    /**
     * Both clients are built on first use, which is the first updateFileMetadata call; forcing the
     * API service also forces the HTTP client.
     */
    private final Lazy httpClientLazy;
    private final Lazy apiServiceLazy;
    /**
     * Checked by isCancelled together with the registered thread's interrupt flag.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Seconds to wait before retry n in callWithRetry, read at index n - 1; with four entries
     * maxRetries is 4, giving up to five attempts and at most 1 + 4 + 7 + 10 = 22 seconds of
     * waiting.
     */
    private final List<Long> retryDelays;
    private final int maxRetries;
    /**
     * Looper thread on which the transfer status Singles are subscribed and their consumers
     * called, so the callbacks never need the updater thread that sits in latch.await.
     */
    private final HandlerThread handlerThread;

    private final FileManager getAppComponent() {
        return FileManager.Companion.getInstance();
    }

    private final OkHttpClient getHttpClient() {
        return (OkHttpClient) this.httpClientLazy.getValue();
    }

    private final FilesApi getApiService() {
        return (FilesApi) this.apiServiceLazy.getValue();
    }

    @Override
    public void run() {
        // Realm instances are bound to the thread that opens them, so the Realm is taken here, on
        // the runner thread, and not in the constructor.
        this.realm = this.getAppComponent().getRealm();
        // Started before the loop because every status subscription needs its looper; a
        // HandlerThread can be started only once, so one instance supports a single run.
        this.handlerThread.start();

        try {
            this.runUpdateLoop();
        } finally {
            // Runs even when the loop throws, so the listener thread ends and the Realm is closed
            // on the same thread that opened it.
            this.handlerThread.quitSafely();
            Realm realm = this.realm;
            realm.close();
        }

    }

    /**
     * Claims and processes items until none is pending, the run is cancelled or a 401 arrives; the
     * finally logs how it stopped.
     */
    private final void runUpdateLoop() {
        Logger logger = Logger2.getLogger();
        logger.d("FsOfflineUpdater", "File Sync Updater started");

        try {
            // Cancellation is checked only between items; a cancel during a transfer takes effect
            // after that item's step returns.
            while (!this.isCancelled()) {
                SyncItem nextPendingFile = this.acquireNextPendingFile();
                // Null means the claiming transaction found no pending item, which ends the
                // updater normally.
                if (nextPendingFile == null) {
                    return;
                }

                this.currentFile = nextPendingFile;

                try {
                    // Only HttpException is caught here; any other exception leaves the loop and
                    // run.
                    this.processCurrentFile();
                } catch (HttpException e) {
                    // A 401 stops the whole run; any other HttpException is dropped and the loop
                    // claims the next item.
                    if (e.code() == 401) {
                        Logger errorLogger = Logger2.getLogger();
                        StringBuilder message = new StringBuilder();
                        message.append("Unauthorized caught for file '");
                        message.append(this.currentFile);
                        message.append("'; breaking the loop");
                        errorLogger.e("FsOfflineUpdater", message.toString());
                        return;
                    }
                }
            }
        } finally {
            String finishedSuccessText;
            // The text depends only on isCancelled at exit, so a 401 or an exception that ends the
            // loop also logs the first text.
            if (!this.isCancelled()) {
                finishedSuccessText = "All files processed";
            } else {
                finishedSuccessText = "Updater cancelled/interrupted";
            }

            Logger2.getLogger().i("FsOfflineUpdater", finishedSuccessText);
            Logger2.getLogger().d("FsOfflineUpdater", "File Sync Updater finished");
        }
    }

    private final void processCurrentFile() {
        SyncItem item = this.currentFile;

        // Dispatches on the in-progress status PendingStatusTransaction just set; any other status
        // leaves the item untouched and the loop moves on.
        String status = item.getStatus();
        boolean matches = Intrinsics.areEqual(status, SyncStatus.DOWNLOADING.name());
        if (matches) {
            this.downloadFile();
        } else {
            matches = Intrinsics.areEqual(status, SyncStatus.UPLOADING.name());
            if (matches) {
                this.uploadFile();
            } else {
                matches = Intrinsics.areEqual(status, SyncStatus.DELETING.name());
                if (matches) {
                    this.deleteFile();
                } else {
                    matches = Intrinsics.areEqual(status, SyncStatus.RESOLVING_CONFLICT.name());
                    if (matches) {
                        this.resolveConflict();
                    }
                }
            }
        }

    }

    /**
     * Starts the download, then blocks on a one-count latch until the status Single reports a
     * state or an error; success triggers the metadata refresh, anything else marks the item
     * failed and cancels the transfer.
     */
    private final void downloadFile() {
        Logger2.getLogger().i("FsOfflineUpdater", "Starting download file " + this.currentFile);
        String localPath = this.currentFile.getLocalPath();
        // Creates the missing parent folders of the target path; the mkdirs result is ignored.
        PathUtilsKt.safeParentFile(new File(localPath)).mkdirs();
        LocalFileWatcher watcher = FileManager.Companion.getOffline().getLocalFileWatcher();
        // Observation of the local path is off for the whole download and is turned back on in
        // finally, whatever the outcome.
        watcher.setObserverActive(this.currentFile.getLocalPath(), false);
        FileDownloader downloader = FileManager.Companion.getDownloader();
        // The transfer is started first; the Single built from OfflineFileDownload for the same
        // remote path supplies its outcome.
        downloader.download(this.currentFile.getRemotePath(), this.currentFile.getLocalPath());
        // Count 1: whichever consumer runs first releases await.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Throwable> errorRef = new AtomicReference<>();
        Ref.ObjectRef<OfflineFileDownload.DownloadState> resultRef = new Ref.ObjectRef<>();
        // Starts as UNKNOWN so a missing success value never reads as SUCCEEDED.
        resultRef.element = OfflineFileDownload.DownloadState.UNKNOWN;
        // Unmanaged copy, safe to read from the listener thread
        SyncItem detachedItem = this.realm.copyFromRealm(this.currentFile);
        String remotePath = this.currentFile.getRemotePath();
        // subscribeOn, unsubscribeOn and observeOn all use the HandlerThread's looper, so
        // subscription, callbacks and disposal happen there while this thread waits.
        Disposable disposable = Single.create(new OfflineFileDownload(remotePath))
                .subscribeOn(AndroidSchedulers.from(this.handlerThread.getLooper()))
                .unsubscribeOn(AndroidSchedulers.from(this.handlerThread.getLooper()))
                .observeOn(AndroidSchedulers.from(this.handlerThread.getLooper()))
                .subscribe(new DownloadResultConsumer(resultRef, detachedItem, latch),
                        new DownloadErrorConsumer(detachedItem, errorRef, latch));
        try {
            // Blocks with no timeout; an interrupt throws InterruptedException, which the generic
            // catch below handles.
            latch.await();
            if (resultRef.element == OfflineFileDownload.DownloadState.SUCCEEDED && errorRef.get() == null) {
                // May throw HttpException (401 or 404 from callWithRetry) or another error, which
                // the catches below turn into an error status.
                this.updateFileMetadata();
                Logger2.getLogger().i("FsOfflineUpdater", "Finished download file " + this.currentFile);
            } else {
                Logger2.getLogger().i("FsOfflineUpdater", "Error during download " + this.currentFile, errorRef.get());
                this.markFileError();
                FileManager.Companion.getDownloader().cancel(this.currentFile.getRemotePath());
                Throwable error = errorRef.get();
                // This throw is caught by the HttpException clause of the same try, which marks
                // and cancels again and then lets the 401 reach runUpdateLoop.
                if (error instanceof HttpException && ((HttpException) error).code() == 401) {
                    throw (HttpException) error;
                }
            }
        } catch (HttpException e) {
            Logger2.getLogger().i("FsOfflineUpdater",
                    "HttpException " + e.code() + " during download " + this.currentFile, e);
            this.markFileError();
            FileManager.Companion.getDownloader().cancel(this.currentFile.getRemotePath());
            // Only a 401 leaves the method; other HTTP codes end here with the item already
            // marked.
            if (e.code() == 401) {
                throw e;
            }
        } catch (Exception e) {
            Logger2.getLogger().i("FsOfflineUpdater", "Exception caught during download " + this.currentFile, e);
            this.markFileError();
            FileManager.Companion.getDownloader().cancel(this.currentFile.getRemotePath());
            // Restores the interrupt flag cleared by the exception, so isCancelled sees it and the
            // loop stops.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } finally {
            // Disposal is scheduled on the HandlerThread through unsubscribeOn.
            disposable.dispose();
            FileManager.Companion.getOffline().getLocalFileWatcher()
                    .setObserverActive(this.currentFile.getLocalPath(), true);
        }
    }

    /**
     * Same wait-and-judge pattern as downloadFile, but the remote path is locked through
     * RemotePathLock for the whole step and unlocked in finally instead of toggling the file
     * watcher.
     */
    private final void uploadFile() {
        Logger2.getLogger().i("FsOfflineUpdater", "Starting upload file " + this.currentFile);
        RemotePathLock pathLock = FileManager.Companion.getOffline().getRemotePathLock();
        pathLock.lock(this.currentFile.getRemotePath());
        FileUploader uploader = FileManager.Companion.getUploader();
        String localPath = this.currentFile.getLocalPath();
        // Uploads into the item's remote folder, overwriting any file of the same name there.
        uploader.upload(localPath, this.currentFile.getRemoteFolder(), FileUploader.OverwriteMode.OVERWRITE);
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Throwable> errorRef = new AtomicReference<>();
        Ref.ObjectRef<UploadStatusSource.UploadResult> resultRef = new Ref.ObjectRef<>();
        resultRef.element = UploadStatusSource.UploadResult.UNKNOWN;
        // Unmanaged copy, safe to read from the listener thread
        SyncItem detachedItem = this.realm.copyFromRealm(this.currentFile);
        String remotePath = this.currentFile.getRemotePath();
        // UploadStatusSource reports on the same remote path; its result or error reaches this
        // thread only through the holder, the reference and the latch.
        Disposable disposable = Single.create(new UploadStatusSource(remotePath))
                .subscribeOn(AndroidSchedulers.from(this.handlerThread.getLooper()))
                .unsubscribeOn(AndroidSchedulers.from(this.handlerThread.getLooper()))
                .observeOn(AndroidSchedulers.from(this.handlerThread.getLooper()))
                .subscribe(new UploadResultConsumer(resultRef, detachedItem, latch),
                        new UploadErrorConsumer(detachedItem, errorRef, latch));
        try {
            latch.await();
            // Both a SUCCEEDED result and an empty error reference are required before the server
            // metadata is fetched.
            if (resultRef.element == UploadStatusSource.UploadResult.SUCCEEDED && errorRef.get() == null) {
                this.updateFileMetadata();
                Logger2.getLogger().i("FsOfflineUpdater", "Finished upload file " + this.currentFile);
            } else {
                Logger2.getLogger().i("FsOfflineUpdater", "Error during upload " + this.currentFile, errorRef.get());
                this.markFileError();
                FileManager.Companion.getUploader().cancel(this.currentFile.getRemotePath());
                Throwable error = errorRef.get();
                // As in downloadFile, this 401 is caught by the clause below and rethrown from
                // there.
                if (error instanceof HttpException && ((HttpException) error).code() == 401) {
                    throw (HttpException) error;
                }
            }
        } catch (HttpException e) {
            Logger2.getLogger().i("FsOfflineUpdater",
                    "HttpException " + e.code() + " during upload " + this.currentFile, e);
            this.markFileError();
            FileManager.Companion.getUploader().cancel(this.currentFile.getRemotePath());
            if (e.code() == 401) {
                throw e;
            }
        } catch (Exception e) {
            Logger2.getLogger().i("FsOfflineUpdater", "Exception caught during upload " + this.currentFile, e);
            this.markFileError();
            FileManager.Companion.getUploader().cancel(this.currentFile.getRemotePath());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } finally {
            disposable.dispose();
            // Unlocked even when a 401 propagates, so the path never stays locked after the step.
            FileManager.Companion.getOffline().getRemotePathLock().unlock(this.currentFile.getRemotePath());
        }
    }

    /**
     * Runs entirely on the runner thread with no server call: it removes the local file, then its
     * parent folder, then the Realm record.
     */
    private final void deleteFile() {
        Logger logger = Logger2.getLogger();
        StringBuilder message = new StringBuilder();
        message.append("Starting delete file ");
        message.append(this.currentFile);
        logger.i("FsOfflineUpdater", message.toString());

        File target = new File(this.currentFile.getLocalPath());
        // The result is ignored; a missing file leaves nothing to do.
        target.delete();

        target = PathUtilsKt.safeParentFile(new File(this.currentFile.getLocalPath()));
        // File.delete removes a directory only when it is empty, so the parent folder goes only if
        // this was its last entry.
        target.delete();

        // Captured before deletion, because a deleted managed Realm object can no longer be read.
        final String localPath = this.currentFile.getLocalPath();
        this.realm.executeTransaction(new Realm.Transaction() {
            @Override
            public final void execute(Realm it) {
                FsOfflineUpdater.this.currentFile.deleteFromRealm();
            }
        });
        Logger2.getLogger().i("FsOfflineUpdater", "Finished delete file " + localPath);
    }

    // Keeps the local copy under a new name, uploads it and downloads the remote version again.
    private final void resolveConflict() {
        Logger2.getLogger().i("FsOfflineUpdater", "Starting conflict resolving for file " + this.currentFile);
        LocalFileWatcher watcher = FileManager.Companion.getOffline().getLocalFileWatcher();
        String localPath = this.currentFile.getLocalPath();
        // Observation is switched off only for the original local path; the renamed copy is not
        // covered.
        watcher.setObserverActive(localPath, false);
        File file = new File(this.currentFile.getLocalPath());
        // Example: report.pdf at a clock value of 12345 ms becomes report_conflict_12345.pdf; a
        // name without extension, like notes, becomes notes_conflict_12345 with no trailing dot.
        StringBuilder nameBuilder = new StringBuilder()
                .append(FilesKt.getNameWithoutExtension(file))
                .append("_conflict_")
                .append(System.currentTimeMillis());
        String extensionSuffix;
        if (FilesKt.getExtension(file).length() > 0) {
            extensionSuffix = "." + FilesKt.getExtension(file);
        } else {
            extensionSuffix = "";
        }
        String conflictName = nameBuilder.append(extensionSuffix).toString();
        String conflictLocalPath = FileManager.Companion.getOffline().resolveLocalPath(conflictName);
        // The parent of the resolved path is created first so the rename has a folder to land in;
        // the rename result is ignored.
        PathUtilsKt.safeParentFile(new File(conflictLocalPath)).mkdirs();
        file.renameTo(new File(conflictLocalPath));
        // Used only in the log line; the upload itself is given the local path and the remote
        // folder.
        String conflictRemotePath = PathUtilsKt.withTrailingSlash(this.currentFile.getRemoteFolder()) + conflictName;
        Logger2.getLogger().i("FsOfflineUpdater",
                "Uploading file: remPath: " + conflictRemotePath + "; localPath: " + conflictLocalPath);
        FileUploader uploader = FileManager.Companion.getUploader();
        // The upload is started but not awaited; only the following download is tracked through
        // the latch.
        uploader.upload(conflictLocalPath, this.currentFile.getRemoteFolder(), FileUploader.OverwriteMode.OVERWRITE);
        Logger2.getLogger().i("FsOfflineUpdater", "Downloading file " + this.currentFile);
        FileDownloader downloader = FileManager.Companion.getDownloader();
        // Downloads the remote version back to the original local path, which the rename has just
        // freed.
        downloader.download(this.currentFile.getRemotePath(), this.currentFile.getLocalPath());
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Throwable> errorRef = new AtomicReference<>();
        Ref.ObjectRef<OfflineFileDownload.DownloadState> resultRef = new Ref.ObjectRef<>();
        resultRef.element = OfflineFileDownload.DownloadState.UNKNOWN;
        // Unmanaged copy, safe to read from the listener thread
        SyncItem detachedItem = this.realm.copyFromRealm(this.currentFile);
        String remotePath = this.currentFile.getRemotePath();
        Disposable disposable = Single.create(new OfflineFileDownload(remotePath))
                .subscribeOn(AndroidSchedulers.from(this.handlerThread.getLooper()))
                .unsubscribeOn(AndroidSchedulers.from(this.handlerThread.getLooper()))
                .observeOn(AndroidSchedulers.from(this.handlerThread.getLooper()))
                .subscribe(new RetryDownloadResultConsumer(resultRef, detachedItem, latch),
                        new RetryDownloadErrorConsumer(detachedItem, errorRef, latch));
        try {
            latch.await();
            if (resultRef.element == OfflineFileDownload.DownloadState.SUCCEEDED && errorRef.get() == null) {
                this.updateFileMetadata();
                Logger2.getLogger().i("FsOfflineUpdater", "Finished download file " + this.currentFile);
            } else {
                Logger2.getLogger().i("FsOfflineUpdater", "Error during download " + this.currentFile, errorRef.get());
                this.markFileError();
                FileManager.Companion.getDownloader().cancel(this.currentFile.getRemotePath());
                Throwable error = errorRef.get();
                if (error instanceof HttpException && ((HttpException) error).code() == 401) {
                    throw (HttpException) error;
                }
            }
        } catch (HttpException e) {
            Logger2.getLogger().i("FsOfflineUpdater",
                    "HttpException " + e.code() + " during download " + this.currentFile, e);
            this.markFileError();
            FileManager.Companion.getDownloader().cancel(this.currentFile.getRemotePath());
            if (e.code() == 401) {
                throw e;
            }
        } catch (Exception e) {
            Logger2.getLogger().i("FsOfflineUpdater", "Exception caught during download " + this.currentFile, e);
            this.markFileError();
            FileManager.Companion.getDownloader().cancel(this.currentFile.getRemotePath());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } finally {
            disposable.dispose();
            FileManager.Companion.getOffline().getLocalFileWatcher()
                    .setObserverActive(this.currentFile.getLocalPath(), true);
        }
    }

    /**
     * Returns the claimed item, already switched to its in-progress status, or null when nothing
     * is pending.
     */
    private final SyncItem acquireNextPendingFile() {
        Logger logger = Logger2.getLogger();
        logger.i("FsOfflineUpdater", "Acquiring next pending file");
        // Brings this thread's Realm up to the latest committed version so items queued from other
        // threads are visible.
        this.realm.refresh();
        // The transaction callback cannot return a value, so PendingStatusTransaction writes its
        // pick into this holder.
        Ref.ObjectRef result = new Ref.ObjectRef();
        result.element = null;

        // Only these four pending statuses are claimed; the transaction maps each to the
        // in-progress status processCurrentFile dispatches on.
        String[] pendingStatuses = new String[]{SyncStatus.UPLOAD_REQUIRED.name(), SyncStatus.DOWNLOAD_REQUIRED.name(), SyncStatus.DELETE_REQUIRED.name(), SyncStatus.CONFLICT_DETECTED.name()};
        this.realm.executeTransaction(new PendingStatusTransaction(pendingStatuses, result));
        return (SyncItem) result.element;
    }

    public static final SyncItem access$getCurrentFile$p(FsOfflineUpdater $this) {
        return $this.currentFile;
    }

    /**
     * Called only after a transfer reports success; the blocking server lookup goes through
     * callWithRetry, so a 401 or 404 escapes at once and other network failures are retried.
     */
    private final void updateFileMetadata() throws IOException {
        FilesApi api = this.getApiService();
        String token = this.getAppComponent().getToken();
        FileLinkResponse response = this.callWithRetry(api.getFile(token, this.currentFile.getRemotePath(), false));
        Logger2.getLogger().i("FsOfflineUpdater", response.toString());
        File file = new File(this.currentFile.getLocalPath());
        // The size and version come from the server and the time from the local file.
        // File.lastModified returns 0 when the file is missing.
        this.updateLocalFile(response.getSize(), response.getVersion(), file.lastModified());
    }

    /**
     * Leaves the record unchanged when the run is cancelled or the item is not syncable; otherwise
     * marks it AVAILABLE with the given numbers in one transaction.
     */
    private final void updateLocalFile(final long size, final long version, final long lastModified) {
        if (this.isCancelled()) {
            return;
        }

        if (!this.currentFile.isSyncable()) {
            return;
        }

        this.realm.executeTransaction(new Realm.Transaction() {
            @Override
            public final void execute(Realm it) {
                FsOfflineUpdater.this.currentFile.setStatus(SyncStatus.AVAILABLE.name());
                FsOfflineUpdater.this.currentFile.setSize(size);
                FsOfflineUpdater.this.currentFile.setVersion(version);
                FsOfflineUpdater.this.currentFile.setLastModified(lastModified);
                Logger2.getLogger().i("FsOfflineUpdater", "File model changed: " + FsOfflineUpdater.this.currentFile);
            }
        });
    }

    /**
     * Same guards as updateLocalFile. The status depends on whether the local file survives:
     * present gives SYNC_ERROR, missing gives FATAL_SYNC_ERROR.
     */
    private final void markFileError() {
        if (this.isCancelled()) {
            return;
        }

        if (!this.currentFile.isSyncable()) {
            return;
        }

        // Checked outside the transaction and captured as a final local for the anonymous
        // Transaction.
        final boolean fileExists = (new File(this.currentFile.getLocalPath())).exists();
        this.realm.executeTransaction(new Realm.Transaction() {
            @Override
            public final void execute(Realm it) {
                String status;
                if (fileExists) {
                    status = SyncStatus.SYNC_ERROR.name();
                } else {
                    status = SyncStatus.FATAL_SYNC_ERROR.name();
                }

                FsOfflineUpdater.this.currentFile.setStatus(status);
            }
        });
    }

    // Sleeps in 10 ms steps so that a cancel is noticed quickly; returns true when cancelled.
    private final boolean sleepForRetryDelay(long delaySeconds) throws InterruptedException {
        // Example: 1 second gives 100 ticks; tick runs 0 through 100, so 101 sleeps of 10 ms,
        // about 1.01 s. A negative delay skips the wait; zero still sleeps once.
        long ticks = delaySeconds * (long) 100;
        long tick = 0L;

        if (0L <= ticks) {
            while (true) {
                // An interrupt makes sleep throw InterruptedException, which leaves callWithRetry
                // and reaches the transfer method's generic catch.
                Thread.sleep(10L);
                if (this.isCancelled()) {
                    Logger2.getLogger().i("FsOfflineUpdater", "Cancel detected while sleeping for delay");
                    return true;
                }

                if (tick == ticks) {
                    return false;
                }

                ++tick;
            }
        }

        return false;
    }

    public final boolean isCancelled() {
        boolean cancelledFlag = this.cancelled.get();
        // Without a registered thread only the flag counts.
        return cancelledFlag || this.thread != null && this.thread.isInterrupted();
    }

    public FsOfflineUpdater() {
        // Each provider is an inner class, so it builds from this updater's FileManager when first
        // forced.
        this.httpClientLazy = LazyKt.lazy(new HttpClientProvider());
        this.apiServiceLazy = LazyKt.lazy(new ApiServiceProvider());
        this.retryDelays = CollectionsKt.listOf(1L, 4L, 7L, 10L);
        // Derived from the list so the attempt count and the delays stay in step.
        this.maxRetries = this.retryDelays.size();
        this.handlerThread = new HandlerThread("OfflineUpdaterListener");
    }

    public static final FileManager access$getAppComponent$p(FsOfflineUpdater $this) {
        return $this.getAppComponent();
    }

    public static final OkHttpClient access$getHttpClient$p(FsOfflineUpdater $this) {
        return $this.getHttpClient();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    /**
     * Blocks on the Single, retrying on IOException, including UnknownHostException, and on
     * HttpException other than 401 and 404. Trace with every attempt failing: count 0 tries at
     * once, counts 1 to 4 first wait 1, 4, 7 and 10 seconds, and once count reaches 5 the last
     * error is thrown.
     */
    private final <T> T callWithRetry(Single<T> single) throws IOException {
        try {
            int count = 0;
            Throwable lastError;
            do {
                try {
                    // The first attempt has no delay; a cancel during a wait throws
                    // UpdateCancelledException instead of trying again.
                    if (count > 0) {
                        long retryDelay = this.retryDelays.get(count - 1);
                        Logger2.getLogger().w("FsOfflineUpdater", "Delay retry by " + retryDelay + " second(s) for backend request");
                        if (this.sleepForRetryDelay(retryDelay)) {
                            throw new UpdateCancelledException();
                        }
                    }

                    try {
                        return single.blockingGet();
                    } catch (RuntimeException origin) {
                        Throwable cause = origin.getCause();
                        if (cause != null) {
                            Logger2.getLogger().i("FsOfflineUpdater", "Unwrapping exception " + origin + " to " + origin.getCause());
                            throw cause;
                        }
                        throw origin;
                    }
                } catch (HttpException e) {
                    // 401 and 404 are not retried and go straight to the caller.
                    if (e.code() == 401 || e.code() == 404) {
                        Logger2.getLogger().w("FsOfflineUpdater",
                                "SingleWrapper caught HttpException " + e.code() + " for file " + this.currentFile + "; skip the file");
                        throw e;
                    }
                    lastError = e;
                    Logger2.getLogger().i("FsOfflineUpdater", "SingleWrapper caught HttpException: " + e.getMessage(), lastError);
                } catch (UnknownHostException e) {
                    Logger2.getLogger().w("FsOfflineUpdater",
                            "SingleWrapper caught UnknownHostException; probably internet connection lost; retry in hope connection will be restored soon: "
                                    + e.getMessage());
                    count++;
                    lastError = e;
                    continue;
                } catch (IOException e) {
                    String message = "SingleWrapper caught " + e.getClass().getSimpleName() + " '" + e.getMessage()
                            + "'; retry count " + count;
                    lastError = e;
                    Logger2.getLogger().i("FsOfflineUpdater", message, lastError);
                }
                count++;
            } while (count <= this.maxRetries);
            // Reached after maxRetries + 1 failed attempts.
            throw lastError;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws E {
        throw (E) error;
    }

    /**
     * Lazy factory for the OkHttp client: FileManager's builder plus a BASIC-level logging
     * interceptor that writes through HttpLogger.
     */
    public final class HttpClientProvider extends Lambda implements Function0 {
        @Override
        public final Object invoke() {
            return this.createHttpClient();
        }

        public final OkHttpClient createHttpClient() {
            FileManager appComponent = FsOfflineUpdater.access$getAppComponent$p(FsOfflineUpdater.this);
            OkHttpClient.Builder httpBuilder = appComponent.createHttpClientBuilder();
            Interceptor httpLoggingInterceptor = new HttpLoggingInterceptor(HttpLogger.INSTANCE).setLevel(HttpLoggingInterceptor.Level.BASIC);
            httpBuilder.addInterceptor(httpLoggingInterceptor);
            return httpBuilder.build();
        }

        HttpClientProvider() {
            super(0);
        }
    }

    /**
     * Lazy factory for the Retrofit FilesApi; reading the HTTP client here forces httpClientLazy
     * first.
     */
    public final class ApiServiceProvider extends Lambda implements Function0 {
        @Override
        public final Object invoke() {
            return this.createApiService();
        }

        public final FilesApi createApiService() {
            return (FilesApi) FsOfflineUpdater.access$getAppComponent$p(FsOfflineUpdater.this).createRetrofitBuilder().client(FsOfflineUpdater.access$getHttpClient$p(FsOfflineUpdater.this)).build().create(FilesApi.class);
        }

        ApiServiceProvider() {
            super(0);
        }
    }

}
