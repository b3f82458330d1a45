/*
 * Worker that takes sync items marked pending in the Realm database one at a time, asks the server
 * for their metadata and rewrites each item's status to say what sync work comes next. run opens
 * its own Realm instance and drives inspectLoop, which claims an item through
 * acquireNextPendingFile, keeps it in currentFile and hands it to inspectCurrentFile. updateStatus
 * then writes the outcome onto that same item. Server calls go through executeWithRetry using a
 * lazily built Retrofit service. When download, upload, delete or conflict work results, the work
 * manager is asked to start its updater, and an item found moved or renamed can start one more
 * inspector.
 */
package com.evsatro.cloudikefiles.core.offline;

import io.reactivex.Single;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.jetbrains.annotations.NotNull;

import retrofit2.HttpException;

import com.evsatro.logging.Logger;
import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.api.FilesApi;
import com.evsatro.cloudikefiles.api.model.ApiFileEntry;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.evsatro.cloudikefiles.core.dto.Operation;
import com.evsatro.cloudikefiles.core.dto.OperationMove;
import com.evsatro.cloudikefiles.core.dto.OperationRename;
import com.evsatro.cloudikefiles.fs.NetworkUtil;

public final class OfflineInspector implements Runnable {
    @NotNull private final OfflineWorkManager workerManager;
    /**
     * Delays before each retry, indexed by retry number minus one; their count also sets how many
     * retries follow the first call.
     */
    private final List<Long> retryDelays;
    private final int maxAttempts;
    private final int inspectorId;

    /**
     * Thread whose interrupt flag isCancelled checks; while it is null, only the cancelled flag
     * counts.
     */
    private Thread thread;

    /**
     * Assigned in run; the HTTP logging interceptor reads it each time it logs.
     */
    private String TAG;
    /**
     * Opened in run and closed when the loop ends; since a Realm instance is bound to the thread
     * that opens it, this one must only be used from the thread running run.
     */
    private Realm realm;

    private final AtomicBoolean cancelled;

    public void setThread(Thread thread) {
        this.thread = thread;
    }


    public OfflineInspector(int inspectorId, @NotNull OfflineWorkManager workerManager) {
        this.inspectorId = inspectorId;
        this.workerManager = workerManager;
        httpClientProvider = LazyKt.lazy(new HttpClientFactory());
        apiServiceProvider = LazyKt.lazy(new ApiServiceFactory());
        cancelled = new AtomicBoolean(false);

        retryDelays = kotlin.collections.CollectionsKt.listOf(1L, 1L, 1L);  // in seconds
        // Three delays give three retries, so executeWithRetry makes up to four calls in total.
        maxAttempts = retryDelays.size();
    }


    //
    // Main Loop
    //

    @Override
    public void run() {
        TAG = "FsOfflineInsp-" + inspectorId + "-";

        // Opened here rather than in the constructor because a Realm instance belongs to the
        // thread that opens it.
        realm = getCore().getRealm();
        try {
            inspectLoop();
        } finally {
            realm.close();
        }
    }


    private void inspectLoop() {
        Logger lg = Logger2.getLogger();

        lg.info(TAG, "File Sync Inspector started");
        try {
            // Files inspection loop
            Throwable error;
            while (! isCancelled()) {
                // Null once no pending item is left outside an unfinished move or rename, which
                // ends the loop normally.
                SyncItem syncItem = acquireNextPendingFile();
                if (syncItem == null)
                    break;

                error = null;
                try {
                    // Must be set before inspectCurrentFile and updateStatus, which both act on
                    // currentFile.
                    currentFile = syncItem;

                    inspectCurrentFile();

                } catch (HttpException e) {
                    lg.debug(TAG, "Error inspecting item " + syncItem.getRemotePath(), e);
                    error = e;

                    // An unauthorized response stops the whole loop and leaves before the error
                    // status below is written, so the item keeps the INSPECTING status it got when
                    // claimed.
                    if (e.code() == 401) {
                        lg.debug(TAG, "Unauthorized caught for file '" + syncItem.getRemotePath() +"'; breaking the loop", e);
                        break;
                    }

                } catch (UnknownHostException e) {
                    // UnknownHostException is a subclass of IOException, so this clause has to
                    // come before the IOException one to be reached.
                    lg.debug(TAG, "UnknownHostException caught: " + e.getMessage(), e);
                    error = e;

                    // Dump some network info
                    NetworkUtil.INSTANCE.logNetworkInfo();

                } catch (IOException e) {
                    lg.debug(TAG, "IOException caught: " + e.getMessage(), e);
                    error = e;

                    // Dump some network info
                    NetworkUtil.INSTANCE.logNetworkInfo();

                } catch (InterruptedException e) {
                    lg.debug(TAG, "Interrupted while inspecting item " + syncItem.getRemotePath(), e);
                    // Restores the interrupt flag cleared when InterruptedException was thrown, so
                    // isCancelled and the caller still see the interrupt.
                    Thread.currentThread().interrupt();
                    break;

                } catch (Exception e) {
                    lg.debug(TAG, "Error inspecting item " + syncItem + "; " + e.getMessage(), e);
                    error = e;

                }

                // A failed item becomes SYNC_ERROR while its local copy exists, or
                // FATAL_SYNC_ERROR when there is none; updateStatus skips this when cancelled.
                if (error != null) {
                    String localPath = currentFile.getLocalPath();
                    File localFile = new File(localPath);
                    if (localFile.exists()) {
                        updateStatus(SyncItem.SyncStatus.SYNC_ERROR);
                    } else {
                        updateStatus(SyncItem.SyncStatus.FATAL_SYNC_ERROR);
                    }
                }
            }

        } finally {
            lg.debug(TAG, isCancelled() ? "Inspector cancelled/interrupted" : "All files processed");
            lg.info(TAG, "File Sync Inspector finished");
        }
    }


    /**
     * Derives the next status of currentFile from the server metadata and the local file: remote
     * missing gives DELETE_REQUIRED, remote present with no local file gives DOWNLOAD_REQUIRED,
     * and when both exist they are compared by version and modification time. Errors other than a
     * 404 propagate to inspectLoop.
     */
    private void inspectCurrentFile() throws IOException, InterruptedException {
        Logger lg = Logger2.getLogger();

        lg.debug(TAG, "Checking file " + currentFile);

        // Retrieve file metadata
        boolean remoteExists;
        // Stays 0 when the remote entry is deleted; only read when remoteExists is true.
        long serverVersion = 0;
        // Kept so that, after a 404, a change of the item's remote path can be detected.
        String path = currentFile.getRemotePath();

        ApiFileEntry fileEntry;
        try {
            FilesApi apiService = getApiService();

            // A 401 or 404 comes back without retry; other HTTP and network errors are retried
            // before being thrown.
            fileEntry = executeWithRetry(
                    apiService.getMetadata(
                            getCore().getToken(),
                            currentFile.getRemotePath(),
                            false,
                            0,
                            0
                    ));

            lg.debug(TAG, fileEntry.toString());

            // Returning here leaves the item in INSPECTING and skips saving the entry.
            if (isCancelled() || hasPendingTransfer())
                return;

            // A deleted entry is handled like a missing file and leads to DELETE_REQUIRED below.
            if (fileEntry.isDeleted()) {
                remoteExists = false;
            } else {
                serverVersion = fileEntry.getVersion();
                remoteExists = true;
            }

            // Save file entry
            try (Realm saveRealm = getCore().getRealm()) {
                saveRealm.executeTransaction(new OfflineItemSaveTransaction(fileEntry));
            }

        } catch(HttpException e) {

            // Only a 404 is handled here; any other HTTP error is rethrown to inspectLoop.
            if (e.response() != null && e.response().code() == 404) {
                // File doesn't exist on remote (maybe deleted or moved)
                if (isUnderOperation(currentFile)) {
                    lg.debug(TAG, "Re-inspect file because it is currently moving or renaming");
                    // Back to PENDING so a later pass inspects it once the operation ends;
                    // acquireNextPendingFile skips it meanwhile.
                    updateStatus(SyncItem.SyncStatus.PENDING);
                    return;
                }

                // Refresh pulls in commits from other threads, so currentFile shows a remote path
                // that a finished move or rename changed meanwhile.
                realm.refresh();
                if (! path.equals(currentFile.getRemotePath())) {
                    lg.debug(TAG, "Re-inspect file because it was moved or renamed. Old path: '" +
                            path + "', new path: '" + currentFile.getRemotePath() + '\'');
                    updateStatus(SyncItem.SyncStatus.PENDING);
                    // Asks the work manager for one more inspector to pick the re-queued item up.
                    workerManager.startOneInspector();
                    return;
                }

                // A 404 with no move or rename involved means the file is gone from the server.
                remoteExists = false;

            } else {
                throw e;
            }
        }

        String localPath = currentFile.getLocalPath();
        File localFile = new File(localPath);

        if (remoteExists) {
            lg.debug(TAG, "Remote file exists " + currentFile.getRemotePath());

            if (localFile.exists()) {
                // Local file exists; check conflict
                lg.debug(TAG, "Local file exists " + localFile.getAbsolutePath());

                // Both files exist;
                // Compare server version and local last modified time
                lg.debug(TAG, "File backend version is " + serverVersion + "; local version is " + currentFile.getVersion());
                lg.debug(TAG, "Local file lastModified is " + localFile.lastModified() + "; stored timestamp is " + currentFile.getLastModified());

                SyncItem.SyncStatus newStatus;

                // Server changes are detected by comparing the version with the item's stored
                // version, local changes by comparing modification times. Example: version 5 against
                // stored 4, with an unchanged mtime, gives DOWNLOAD_REQUIRED.
                boolean isServerFileNewer = serverVersion > currentFile.getVersion();
                boolean isLocalFileNewer = localFile.lastModified() > currentFile.getLastModified();

                // Example: stored timestamp 1000 and a file mtime of 2000, with the server version
                // equal to the stored one, gives UPLOAD_REQUIRED.
                if (isServerFileNewer && isLocalFileNewer) {
                    // Issue conflict resolution as server and local files have been modified
                    lg.debug(TAG, "Local and remote files both modified");
                    newStatus = SyncItem.SyncStatus.CONFLICT_DETECTED;

                } else if (isServerFileNewer) {
                    // Queue for download
                    lg.debug(TAG, "File on backend is newer than local file");
                    newStatus = SyncItem.SyncStatus.DOWNLOAD_REQUIRED;

                } else if (isLocalFileNewer) {
                    // Queue for upload
                    lg.debug(TAG, "Local file last modification time newer than that in database");
                    newStatus = SyncItem.SyncStatus.UPLOAD_REQUIRED;

                } else {
                    // Both local and remote files unmodified; ensure everything is ok
                    lg.debug(TAG, "Neither local file nor remote file modified");
                    newStatus = SyncItem.SyncStatus.AVAILABLE;
                }

                updateStatus(newStatus);
                if (newStatus != SyncItem.SyncStatus.AVAILABLE) {
                    // Upload or Download work to be done, so wake up upload service
                    workerManager.startUpdater();
                }

            } else {
                lg.debug(TAG, "Local file does not exist " + currentFile.getLocalPath());
                // Local file does not exist.
                // Queue for download
                updateStatus(SyncItem.SyncStatus.DOWNLOAD_REQUIRED);
                workerManager.startUpdater();
            }

        } else {
            lg.debug(TAG, "Remote file does not exist " + currentFile.getRemotePath());
            // Remote file does not exist.
            updateStatus(SyncItem.SyncStatus.DELETE_REQUIRED);
            // A delete is requested whether or not the local file exists.
            workerManager.startUpdater();
        }
    }


    //
    // Utils
    //

    private void updateStatus(final SyncItem.SyncStatus status) {
        // Skip the update when cancelled or when the item is not syncable
        if (isCancelled() || ! currentFile.isSyncable())
            return;

        // The status is stored as the enum name, the same form acquireNextPendingFile queries on.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public final void execute(Realm transactionRealm) {
                // currentFile came from a query on realm, so setting it inside this transaction
                // writes to the database.
                currentFile.setStatus(status.name());
                Logger2.getLogger().debug(TAG, "File status changed: " + currentFile);
            }
        });
    }


    /**
     * Claims the oldest pending item by ascending queuedAt whose path is not under an unfinished
     * move or rename, and marks it INSPECTING in the same write transaction; as Realm write
     * transactions run one at a time, another inspector querying for PENDING cannot claim it too.
     * Returns null when none qualifies.
     */
    private SyncItem acquireNextPendingFile() {
        Logger2.getLogger().debug(TAG, "Acquiring next pending file");

        // Brings in commits made on other threads before querying.
        realm.refresh();

        // Carries the result out of the anonymous transaction, which can only reach effectively
        // final variables.
        final Ref.ObjectRef result = new Ref.ObjectRef<SyncItem>();

        result.element = null;

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public final void execute(Realm transactionRealm) {
                RealmResults pendingOfflineItemList =
                        transactionRealm.where(SyncItem.class)
                        .equalTo("status", SyncItem.SyncStatus.PENDING.name())
                        .sort("queuedAt").findAll();

                SyncItem theFile = null;
                Iterator iterator = pendingOfflineItemList.iterator();

                while(iterator.hasNext()) {
                    SyncItem syncItem = (SyncItem) iterator.next();
                    if (!isUnderOperation(syncItem)) {
                        theFile = syncItem;
                        break;
                    }
                }

                if (theFile != null) {
                    theFile.setStatus(SyncItem.SyncStatus.INSPECTING.name());
                    Logger2.getLogger().debug(TAG, "File status changed: " + theFile);
                }

                result.element = theFile;
            }
        });

        return (SyncItem) result.element;
    }


    /**
     * Always false, so the check in inspectCurrentFile only returns on cancellation.
     */
    private boolean hasPendingTransfer() {
        return false;
    }

    /**
     * True only for an unfinished move or rename registered under the item's current remote path;
     * other operation types don't block inspection.
     */
    private boolean isUnderOperation(@NotNull SyncItem syncItem) {
        Operation operation = FileManager.Companion.getOperations().getOperation(syncItem.getRemotePath());
        if (operation == null || operation.isDone())
            return false;

        if (operation instanceof OperationMove || operation instanceof OperationRename) {
            Logger2.getLogger().debug(TAG, "File currently under operation " + operation + "; " + syncItem);
            return true;
        }

        return false;
    }


    public boolean isCancelled() {
        // && binds tighter than ||, so with a null thread only the cancelled flag decides.
        return cancelled.get() || thread != null && thread.isInterrupted();
    }


    /**
     * Sleeps in 10 ms steps, checking for cancellation after each, and returns true as soon as it
     * is cancelled. The bound is inclusive, so 1 second runs 101 steps, about 1.01 s. An interrupt
     * during Thread.sleep throws InterruptedException instead.
     */
    private boolean sleepWithCancel(long secs) throws InterruptedException {
        for (long l = 0; l <= secs * 100; l++) {
            Thread.sleep(10);
            if (isCancelled()) {
                Logger2.getLogger().debug(TAG, "Cancel detected while sleeping for delay");
                return true;
            }
        }

        return false;
    }


    /**
     * Calls single up to maxAttempts + 1 times, waiting retryDelays[i-1] seconds before retry i;
     * with three one-second delays that is four calls and about three seconds of waiting. HTTP 401
     * and 404 are thrown at once; other HTTP and I/O errors are retried, and the last one is
     * thrown after the final attempt. Cancellation during a wait throws CheckCancelledException.
     */
    private <T> T executeWithRetry(@NotNull Single<T> single) throws IOException, InterruptedException {
        Throwable throwable = null;
        for(int i=0; i <= maxAttempts; i++) {
            try {
                if (i > 0) {
                    long seconds = retryDelays.get(i-1);
                    Logger2.getLogger().warn(TAG, "Delay retry by " + seconds + " second(s) for backend request");
                    if (sleepWithCancel(seconds))
                        throw new CheckCancelledException();
                }

                try {
                    return single.blockingGet();

                } catch(RuntimeException e) {
                    // blockingGet wraps checked exceptions in a RuntimeException; unwrapping the
                    // cause lets the IOException clauses below see network errors, while an
                    // exception with no cause is rethrown as it is.
                    Throwable t = e.getCause();
                    if (t != null) {
                        Logger2.getLogger().debug(TAG, "Unwrapping exception " + e + " to " + e.getCause());

                        // rethrow declares IOException to the compiler but throws t unchanged,
                        // whatever its type; the throw keyword tells the compiler this path ends.
                        throw OfflineInspector.<IOException>rethrow(t);

                    } else {
                        throw e;
                    }
                }

            } catch(HttpException e) {
                if (e.code() == 401 || e.code() == 404) {
                    // No retry on some conditions
                    Logger2.getLogger().warn(TAG, "SingleWrapper caught HttpException " + e.code() + " for file " + currentFile + "; do not retry");
                    throw e;

                } else {
                    throwable = e;
                    Logger2.getLogger().debug(TAG, "SingleWrapper caught HttpException: " + e.getMessage(), e);
                }

            } catch(UnknownHostException e) {
                Logger2.getLogger().warn(TAG, "SingleWrapper caught UnknownHostException; probably internet connection lost; retry in hope connection will be restored soon: " + e.getMessage());
                throwable = e;

            } catch(IOException e) {
                throwable = e;
                Logger2.getLogger().debug(TAG, "SingleWrapper caught " + e.getClass().getSimpleName() + " '" + e.getMessage() + "'; retry count " + i, e);
            }
        }

        // Reached only after every attempt failed with a retryable error, so throwable is set.
        throw OfflineInspector.<IOException>rethrow(throwable);
    }


    // Throws the given throwable unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable throwable) throws E {
        // The cast to E is erased, so no check runs and a checked throwable passes without being
        // declared.
        throw (E) throwable;
    }


    private FileManager getCore() {
        return FileManager.Companion.getManager();
    }

    /**
     * Built on first use and then reused for every request of this inspector.
     */
    private final Lazy<OkHttpClient> httpClientProvider;

    class HttpClientFactory implements Function0<OkHttpClient> {
        @Override
        public OkHttpClient invoke() {
            // Logs full request and response bodies at debug level under this inspector's TAG.
            return getCore().createHttpClientBuilder()
                    .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                        @Override
                        public final void log(String msg) {
                            Logger2.getLogger().debug(TAG, msg);
                        }
                    }).setLevel(HttpLoggingInterceptor.Level.BODY))
                    .build();
        }
    }

    private OkHttpClient getHttpClient() {
        return (OkHttpClient) this.httpClientProvider.getValue();
    }


    private final Lazy<FilesApi> apiServiceProvider;

    class ApiServiceFactory implements Function0<FilesApi> {
        @Override
        public FilesApi invoke() {
            // Reading getHttpClient here makes the first API call build both lazy values in turn.
            return getCore().createRetrofitBuilder()
                    .client(getHttpClient())
                    .build()
                    .create(FilesApi.class);
        }
    }

    private FilesApi getApiService() {
        return (FilesApi) this.apiServiceProvider.getValue();
    }


    /**
     * Item being inspected, a managed Realm object set by inspectLoop; updateStatus and the error
     * handling act on it.
     */
    private SyncItem currentFile;

}
