/*
 * Runs a download queue stored in Realm on one worker thread. It resets interrupted tasks, then
 * keeps taking the oldest pending, uncancelled task and either copies a readable offline copy or
 * fetches a download link and streams the content. Content goes into a numbered temp file beside
 * the target and is renamed onto the task's local path on success; on cancellation or failure the
 * temp file is deleted. Two nested retry loops wait 1, 4, 7 and 10 seconds between attempts, and
 * the inner one resumes with an HTTP Range request. Status changes go to Realm through small
 * transaction classes, and events go to the subject given to the constructor.
 */
package com.evsatro.cloudikefiles.core.download;

import io.reactivex.Single;
import io.realm.RealmResults;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.api.FilesApi;
import com.evsatro.cloudikefiles.api.model.FileLinkResponse;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.model.DownloadTask;
import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.evsatro.cloudikefiles.core.download.event.DownloaderEvent;
import com.evsatro.cloudikefiles.fs.NetworkStateReceiver;
import com.evsatro.cloudikefiles.fs.NetworkUtil;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * The realm and the current task belong to the thread that calls run, since Realm objects are
 * bound to the thread that opened them; every helper here must run on that thread after run has
 * opened the realm.
 */
public final class FileDownloadWorker implements Runnable {
    /**
     * Package-visible so the interceptor loggers and the transaction classes log under the same
     * tag.
     */
    static final String LOG_TAG = "FsDnLdrInt";

    public static final Companion Companion = new Companion(null);

    /**
     * Opened at the start of run and closed in its finally block; null before run is called.
     */
    private Realm realm;

    private Thread downloadThread;
    /**
     * Task being processed. It is set before each file and read by the progress observer and by
     * the mark and event helpers.
     */
    private DownloadTask currentFileDownload;
    /**
     * Chosen fresh for each task. It is deleted on cancel or failure and renamed onto the task's
     * local path on success.
     */
    private String tempLocalFilePath;

    /**
     * Receives every DownloaderEvent; onNext is called from the worker thread.
     */
    private final io.reactivex.subjects.Subject<DownloaderEvent> statusSubject;

    /**
     * Built on first use. The API service for link requests uses the body-logging client, while
     * content streams use the header-only client, so file bytes never pass through the body
     * logger.
     */
    private final kotlin.Lazy loggingHttpClientLazy;
    private final kotlin.Lazy headersHttpClientLazy;
    private final kotlin.Lazy apiServiceLazy;
    /**
     * One buffer reused for every read of every response body.
     */
    private final kotlin.Lazy bufferLazy;

    /**
     * Worker-wide cancel flag; isCancelled checks it together with the download thread's interrupt
     * status.
     */
    private final java.util.concurrent.atomic.AtomicBoolean cancelledFlag;

    /**
     * Seconds to wait before retry n, counted from 1. Its size of 4 bounds the retries, which
     * gives 5 attempts per loop: the first at once, then after 1, 4, 7 and 10 s.
     */
    private final java.util.List<Long> retryDelays;
    private final int retryCount;

    /**
     * Counts bytes of the current body. It writes progress to Realm and to the subject only when
     * the running total crosses a new 512,000-byte boundary. For example, going from 500,000 to
     * 520,000 bytes reports 520000/total once, and the next report waits until the total reaches
     * 1,024,000.
     */
    private final class ProgressObserver {
        private final long totalBytes;
        private long downloadedBytes;
        private long lastReportedChunk;

        public ProgressObserver(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        public final long getDownloadedBytes() {
            return downloadedBytes;
        }

        public final void addBytes(int bytes) throws DownloadCancelledException {
            downloadedBytes += bytes;
            long thisChunk = downloadedBytes / 512_000L;
            if (thisChunk > lastReportedChunk) {
                // totalBytes is the content length of the response that created this observer, so
                // after a 206 resume the fraction is still measured against that first length.
                float progress = (float) downloadedBytes / totalBytes;

                Logger2.getLogger().debug(LOG_TAG, "Progress " + progress);
                updateFileProgress(currentFileDownload, progress);
                postProgressEvent(currentFileDownload, progress);

                lastReportedChunk = thisChunk;
            }
            // Checked after every chunk, so a cancel ends the stream by exception instead of by a
            // normal return.
            boolean isCancelled = isCancelled() || isCurrentFileCancelled();
            if (isCancelled) throw new DownloadCancelledException();
        }
    }

    public FileDownloadWorker(io.reactivex.subjects.Subject<DownloaderEvent> statusSubj) {
        this.statusSubject = statusSubj;

        this.loggingHttpClientLazy = kotlin.LazyKt.lazy(new kotlin.jvm.functions.Function0<OkHttpClient>() {
            @Override
            public final OkHttpClient invoke() {
                return getCore().createHttpClientBuilder().addInterceptor(new HttpLoggingInterceptor(HttpBodyLogger.INSTANCE).setLevel(HttpLoggingInterceptor.Level.BODY)).build();
            }
        });

        this.headersHttpClientLazy = kotlin.LazyKt.lazy(new kotlin.jvm.functions.Function0<OkHttpClient>() {
            @Override
            public final OkHttpClient invoke() {
                return getCore().createHttpClientBuilder().addInterceptor(new HttpLoggingInterceptor(HttpHeadersLogger.INSTANCE).setLevel(HttpLoggingInterceptor.Level.HEADERS)).build();
            }
        });

        this.apiServiceLazy = kotlin.LazyKt.lazy(new kotlin.jvm.functions.Function0<FilesApi>() {
            @Override
            public final FilesApi invoke() {
                return (FilesApi) getCore().createRetrofitBuilder()
                        .client(getLoggingHttpClient())
                        .build()
                        .create(FilesApi.class);
            }
        });

        this.bufferLazy = kotlin.LazyKt.lazy((kotlin.jvm.functions.Function0) DownloadBufferFactory.INSTANCE);

        this.cancelledFlag = new java.util.concurrent.atomic.AtomicBoolean(false);

        this.retryDelays = kotlin.collections.CollectionsKt.listOf(1L, 4L, 7L, 10L);
        this.retryCount = retryDelays.size();
    }

    private final FileManager getCore() {
        return FileManager.Companion.getInstance();
    }

    private final OkHttpClient getLoggingHttpClient() {
        return (OkHttpClient) loggingHttpClientLazy.getValue();
    }

    private final OkHttpClient getHeadersHttpClient() {
        return (OkHttpClient) headersHttpClientLazy.getValue();
    }

    private final FilesApi getApiService() {
        return (FilesApi) apiServiceLazy.getValue();
    }

    private final byte[] getBuffer() {
        return (byte[]) bufferLazy.getValue();
    }

    public final void setDownloadThread(Thread downloadThread) {
        this.downloadThread = downloadThread;
    }

    @Override
    public void run() {
        // Opened on the worker thread and closed in finally, even when the queue throws.
        realm = FileManager.Companion.getInstance().getRealm();
        try {
            processDownloadQueue();
        } finally {
            realm.close();
        }
    }

    private final boolean processDownloadQueue() {
        Logger2.getLogger().info(LOG_TAG, "File Downloader started");

        // Must come before the first queue query, so that tasks left DOWNLOADING or ERROR count as
        // pending again.
        resetInterruptedDownloads();

        NetworkUtil.INSTANCE.logNetworkInfo();

        boolean result = false;
        int errorCode = 0;
        Throwable error = null;

        try {
            // Each pass handles one task. The loop ends when no pending, uncancelled task remains,
            // or on a 401. A task drops out of the query once its status leaves PENDING or its
            // cancelled flag is set.
            while (true) {
                DownloadTask fileToDownload = getNextPendingDownload();
                if (fileToDownload == null) {
                    break;
                }

                try {
                    currentFileDownload = fileToDownload;
                    // Picks a temp name that is not yet on disk, so an existing file with a
                    // numbered suffix is never overwritten.
                    tempLocalFilePath = getTempFilePath(fileToDownload.getLocalPath());

                    // Once the worker is cancelled, each remaining task gets its cancelled flag,
                    // which removes it from the next query. The loop therefore drains the queue
                    // without downloading anything.
                    if (isCancelled()) {
                        markCancelled(currentFileDownload);
                    } else {
                        // If an AVAILABLE, readable offline copy has the same remote path, it is
                        // copied instead of downloaded.
                        SyncItem foundFile = findOfflineFile(currentFileDownload);
                        if (foundFile == null) {
                            downloadFileWithRetry();
                        } else {
                            copyLocalFile(foundFile);
                        }

                        // Download and copy can return normally after a cancel. This step removes
                        // the partial temp file and sends a cancel event carrying the task's
                        // stored progress.
                        boolean isCancelled = isCancelled() || isCurrentFileCancelled();
                        if (isCancelled) {
                            deleteLocalFile(tempLocalFilePath);
                            postStatusEvent(currentFileDownload);
                        }

                        result = true;
                    }
                } catch(HttpException e) {
                    error = e;
                    errorCode = e.code();
                    // An authorization failure stops the queue; other HTTP errors move on to the next file
                    if (errorCode == 401) {
                        break;
                    }
                } catch(Exception e) {
                    // Any other failure ends only this task. The queue moves on to the next one
                    // and keeps the last error for the final report.
                    error = e;
                }
            }
        } finally {
            // If any file failed, the last error goes to handleError instead of
            // onDownloadComplete, even when later files succeeded.
            if (error != null) {
                handleError(error);
            } else {
                onDownloadComplete();
            }

            Logger2.getLogger().debug(LOG_TAG, isCancelled() ? "Download cancelled/interrupted" : "All files processed");
            Logger2.getLogger().info(LOG_TAG, "Downloader finished");
        }

        return result;
    }

    private final void onDownloadComplete() {
    }

    private final void handleError(Throwable error) {
    }

    /**
     * Runs downloadFile up to five times. A 401 or 404, a missing host or connection, and
     * unexpected exceptions end the task at once after marking it ERROR. Timeouts, other HTTP
     * codes and IO errors are retried after the next delay. After the last failed attempt the task
     * is marked ERROR even if it is already DONE, the temp file is deleted, an error event is
     * posted and the last error is rethrown.
     */
    private final void downloadFileWithRetry() throws Exception {
        boolean fileDownloaded = false;
        Throwable error = null;

        int retry = 0;

        do {
            try {
                if (retry > 0) {
                    long delay = this.retryDelays.get(retry - 1);
                    Logger2.getLogger().warning(LOG_TAG, "Delay retry by " + delay + " second(s) for file " + currentFileDownload);
                    // A cancel or interrupt during the wait returns without an error, which leaves
                    // the cancel cleanup to processDownloadQueue.
                    if (this.waitForRetryDelay(delay)) {
                        return;
                    }
                }

                try {
                    downloadFile();
                    fileDownloaded = true;
                } catch (RuntimeException re) {
                    // RxJava's blockingGet rethrows checked errors wrapped in a RuntimeException.
                    // Throwing the cause lets the typed catches below match it, for example a
                    // SocketTimeoutException.
                    Throwable cause = re.getCause();
                    if (cause != null) {
                        Logger2.getLogger().debug(LOG_TAG, "downloadFileWithRetry() unwrapping exception " + re + " to " + re.getCause());
                        throw sneakyThrow(cause);
                    } else {
                        throw re;
                    }
                }
            } catch(HttpException e) {
                if (kotlin.collections.CollectionsKt.listOf(401, 404).contains(e.code())) {
                    Logger2.getLogger().debug(LOG_TAG, "HttpException (" + e.code() + ") caught for file " + currentFileDownload.getRemotePath(), e);
                    markErroneous(currentFileDownload, false);
                    deleteLocalFile(tempLocalFilePath);
                    postErrorEvent(currentFileDownload, e);
                    throw e;
                } else {
                    Logger2.getLogger().debug(LOG_TAG, "HttpException (" + e.code() + ") caught for file " + currentFileDownload.getRemotePath(), e);
                    error = e;
                }
            } catch(DownloadCancelledException e) {
                Logger2.getLogger().debug(LOG_TAG, "Download cancelled for file " + currentFileDownload);
                deleteLocalFile(this.tempLocalFilePath);
                return;
            } catch(SaveFileException e) {
                Logger2.getLogger().debug(LOG_TAG, "Error saving local file: " + currentFileDownload, e);
                markErroneous(currentFileDownload, false);
                deleteLocalFile(tempLocalFilePath);
                postErrorEvent(currentFileDownload, e);
                // Tried again without counting this attempt
                continue;
            } catch(SocketTimeoutException e) {
                Logger2.getLogger().debug(LOG_TAG, "SocketTimeoutException caught for file " + currentFileDownload, e);
                error = e;
            } catch(UnknownHostException e) {
                // Unlike in the inner stream loop, a missing host here fails the task without
                // retries and without an error event. This includes the no-connection case raised
                // by downloadFile.
                Logger2.getLogger().debug(LOG_TAG, "UnknownHostException caught for file " + currentFileDownload, e);
                markErroneous(currentFileDownload, false);
                deleteLocalFile(tempLocalFilePath);
                throw e;
            } catch(IOException e) {
                Logger2.getLogger().debug(LOG_TAG, "IOException caught for file " + currentFileDownload, e);
                error = e;
                NetworkUtil.INSTANCE.logNetworkInfo();
            } catch(Exception e) {
                Logger2.getLogger().debug(LOG_TAG, "Exception caught for file " + currentFileDownload + "; " + e.getMessage(), e);
                markErroneous(currentFileDownload, false);
                deleteLocalFile(tempLocalFilePath);
                postErrorEvent(currentFileDownload, e);
                throw e;
            }
            retry++;
        } while (!fileDownloaded && retry <= this.retryCount);

        if (!fileDownloaded && error != null) {
            markErroneous(currentFileDownload, true);
            deleteLocalFile(tempLocalFilePath);
            postErrorEvent(currentFileDownload, error);
        }

        if (!fileDownloaded && error != null) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Makes one attempt: mark the task DOWNLOADING, require a connection, fetch a download link
     * with a blocking call, stream it through readAndSaveContentWithRetry, then rename the temp
     * file. The output stream is held in outputRef so the inner retries can keep appending to it,
     * and it is closed here on both the success and the failure path.
     */
    private final void downloadFile() throws Exception {
        Logger2.getLogger().debug(LOG_TAG, "Start downloading file " + currentFileDownload);

        markDownloading(currentFileDownload);
        postProgressEvent(currentFileDownload, 0.0f);

        NetworkStateReceiver.NetworkState networkState = NetworkStateReceiver.Companion.getNetworkState(
                FileManager.Companion.getContext()
        );

        // No connection is reported as UnknownHostException, which downloadFileWithRetry treats as
        // final for this task.
        if (!networkState.getConnected()) {
            throw new UnknownHostException("No internet connection");
        }

        // Failures of the blocking link request surface wrapped in a RuntimeException and are
        // unwrapped by downloadFileWithRetry.
        FilesApi api = getApiService();
        String token = getCore().getToken();

        FileLinkResponse getFileResp = (FileLinkResponse) api.getFile(token, currentFileDownload.getRemotePath(), false).blockingGet();

        Logger2.getLogger().debug(LOG_TAG, getFileResp.toString());

        // Returns normally on cancel, so the outer loop counts the attempt as done and
        // processDownloadQueue deletes the temp file.
        if (isCancelled() || isCurrentFileCancelled()) {
            return;
        }

        kotlin.jvm.internal.Ref.ObjectRef outputRef;
        outputRef = new kotlin.jvm.internal.Ref.ObjectRef();
        outputRef.element = null;
        try {
            this.readAndSaveContentWithRetry(getFileResp, outputRef);
        } catch (Throwable e) {
            if (outputRef.element != null) {
                ((FileOutputStream) outputRef.element).close();
            }

            // The parent folder listing is refreshed on failure as well as on success.
            FileManager.Companion.getBrowser().refreshPath(currentFileDownload.getParentPath());

            throw e;
        }
        if (outputRef.element != null) {
            ((FileOutputStream) outputRef.element).close();
        }

        // markDone has already run inside the inner loop, so the task is DONE before the file
        // reaches its final name.
        File localFile = new File(tempLocalFilePath);
        File newLocalFile = new File(currentFileDownload.getLocalPath());
        localFile.renameTo(newLocalFile);

        FileManager.Companion.getBrowser().refreshPath(currentFileDownload.getParentPath());
    }

    /**
     * Streams the link's content into the temp file, with its own five attempts. Each attempt asks
     * for bytes from the count already written. A 206 reply keeps the open stream and the observer
     * and appends to the file. Any other reply to a resume closes the stream and reopens the temp
     * file, which FileOutputStream truncates; for example, after 3,000,000 bytes a 200 reply
     * rewrites the file from byte 0. A 401 or 404 is rethrown at once, while other failures,
     * including a missing host, are retried.
     */
    private final void readAndSaveContentWithRetry(FileLinkResponse getFileResp, kotlin.jvm.internal.Ref.ObjectRef<FileOutputStream> outputRef) throws Exception {
        // Built on every call, with the header-only logging client.
        FilesApi api = (FilesApi) getCore().createRetrofitBuilder().client(getHeadersHttpClient()).build().create(FilesApi.class);

        boolean fileDownloaded = false;
        Throwable error = null;

        ProgressObserver progressObserver = null;

        int retry = 0;
        do {
            try {
                if (retry > 0) {
                    long delay = this.retryDelays.get(retry - 1);
                    Logger2.getLogger().warning(LOG_TAG, "Delay retry by " + delay + " second(s) for reading response stream");
                    if (waitForRetryDelay(delay)) {
                        throw new DownloadCancelledException();
                    }
                }

                // Resume from the bytes already written once the progress observer exists
                long bytesRangeStart;
                if (progressObserver != null) {
                    bytesRangeStart = progressObserver.getDownloadedBytes();
                } else {
                    bytesRangeStart = 0L;
                }

                Logger2.getLogger().debug(LOG_TAG, "Bytes downloaded so far: " + bytesRangeStart);

                Single<Response<ResponseBody>> responseSingle = api.downloadFile(
                        "bytes=" + bytesRangeStart + "-",
                        getFileResp.getDownloadUrl()
                );

                Response response;
                try {
                    response = responseSingle.blockingGet();
                } catch (RuntimeException re) {
                    Throwable cause = re.getCause();
                    if (cause != null) {
                        Logger2.getLogger().debug(
                                LOG_TAG,
                                "readAndSaveContentWithRetry() unwrapping exception " + re + " to " + re.getCause()
                        );
                        throw sneakyThrow(cause);
                    } else {
                        throw re;
                    }
                }

                // A reply outside the 2xx range becomes an HttpException, so it goes through the
                // same split between 401/404 and retry.
                if (!response.isSuccessful()) {
                    throw new HttpException(response);
                }

                Object responseBodyTemp = response.body();
                Intrinsics.checkNotNull(responseBodyTemp);
                ResponseBody responseBody = (ResponseBody) responseBodyTemp;

                // A new observer starts counting at zero for the first response and whenever the
                // server ignores the range.
                if (progressObserver == null || response.code() != 206) {
                    Logger2.getLogger().debug(LOG_TAG, "Initializing progress observer; content length: " + responseBody.contentLength());
                    long totalBytes = responseBody.contentLength();
                    progressObserver = new ProgressObserver(totalBytes);
                }

                if (bytesRangeStart > 0L && response.code() != 206) {
                    Logger2.getLogger().debug(
                            LOG_TAG, "We've expected code 206, but received " + response.code() + ". Closing output file stream."
                    );
                    if (outputRef.element != null) {
                        ((FileOutputStream) outputRef.element).close();
                    }
                    outputRef.element = null;
                }

                if (outputRef.element == null) {
                    Logger2.getLogger().debug(LOG_TAG, "Opening output file stream");
                    outputRef.element = new FileOutputStream(tempLocalFilePath);
                }

                // Thrown rather than returned, so the partial file is dropped and never renamed.
                if (isCancelled() || isCurrentFileCancelled()) {
                    responseBody.close();
                    throw new DownloadCancelledException();
                }

                Closeable responseCloseable = (Closeable) responseBody;
                Throwable closeCause = null;

                // The body is closed on every path; on failure, closeFinally attaches any close
                // error to the original one.
                try {
                    Object outputValue = outputRef.element;
                    Intrinsics.checkNotNull(outputValue);
                    FileOutputStream outputStream = (FileOutputStream) outputValue;
                    this.writeResponseBody(responseBody, outputStream, progressObserver);
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        kotlin.io.CloseableKt.closeFinally(responseCloseable, e);
                    }
                }

                kotlin.io.CloseableKt.closeFinally(responseCloseable, closeCause);

                // Completion is recorded inside the loop, using the size from the link response.
                this.postProgressEvent(this.currentFileDownload, 1.0F);
                this.markDone(this.currentFileDownload, getFileResp.getSize());

                this.postCompletedEvent(this.currentFileDownload);

                FileManager.Companion.getBrowser().refreshPath(this.currentFileDownload.getParentPath());

                fileDownloaded = true;
            } catch(HttpException e) {
                if (e.code() == 401 || e.code() == 404) {
                    Logger2.getLogger().warning(LOG_TAG, "Stream reader caught HttpException " + e.code() + "; need to skip the file");
                    throw e;
                } else {
                    Logger2.getLogger().debug(LOG_TAG, "Stream reader caught HttpException (" + e.code() + ") : " + e.getMessage(), e);
                    error = e;
                }
            } catch(UnknownHostException e) {
                // Retried here, unlike in downloadFileWithRetry, so a connection that returns
                // during the delays lets the download continue.
                Logger2.getLogger().warning(LOG_TAG, "Stream reader caught UnknownHostException; probably internet connection lost; retry in hope connection will be restored soon: " + e.getMessage());
                error = e;
            } catch(IOException e) {
                Logger2.getLogger().debug(LOG_TAG,
                        "Stream reader caught " + e.getClass().getSimpleName() + " '" + e.getMessage() + "'; retry count " + retry,
                        e);
                error = e;
            }
            retry++;
        } while (!fileDownloaded && retry <= retryCount);

        // Every catch that lets the loop continue sets error, so error is non-null here.
        if (!fileDownloaded) {
            Intrinsics.checkNotNull(error);
            throw sneakyThrow(error);
        }
    }

    /**
     * Copies an offline copy into the temp file and renames it onto the task's local path, with no
     * retries. A cancel mid-copy returns early without marking the task DONE.
     */
    private final void copyLocalFile(SyncItem localItem) throws Exception {
        Logger2.getLogger().debug(LOG_TAG, "Start copying file " + localItem + " to " + currentFileDownload);

        if (isCancelled()) {
            return;
        }

        markDownloading(currentFileDownload);
        postProgressEvent(currentFileDownload, 0.0f);

        InputStream is = null;
        OutputStream os = null;

        File sourceLocation = new File(localItem.getLocalPath());
        File targetLocation = new File(currentFileDownload.getLocalPath());

        try {
            is = (InputStream) (new FileInputStream(sourceLocation));
            os = (OutputStream) (new FileOutputStream(tempLocalFilePath));
            byte[] buf = new byte[1024 * 16];

            // read returns -1 at end of stream, so any positive length is a count of bytes to
            // write.
            int len = is.read(buf);
            while (len > 0) {
                if (isCancelled() || isCurrentFileCancelled()) {
                    return;
                }

                os.write(buf, 0, len);
                if (isCancelled() || isCurrentFileCancelled()) {
                    return;
                }

                len = is.read(buf);
            }

            // The completed event goes out before the rename and before markDone.
            postCompletedEvent(currentFileDownload);
        } catch (Exception e) {
            // The temp file is deleted and an error event is posted, but the task's status is not
            // changed here; the exception then reaches processDownloadQueue.
            deleteLocalFile(tempLocalFilePath);
            postErrorEvent(currentFileDownload, e);
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }

        new File(tempLocalFilePath).renameTo(targetLocation);

        markDone(currentFileDownload, localItem.getSize());

        // DONE stays visible for about half a second before FINALIZED is written.
        Thread.sleep(500);

        markFinalized(currentFileDownload);

        FileManager.Companion.getBrowser().refreshPath(currentFileDownload.getParentPath());
    }

    /**
     * Copies the body through the shared buffer until end of stream. A cancel between reads
     * throws, like the observer's check, so the partial file is dropped and not renamed.
     */
    private final void writeResponseBody(ResponseBody responseBody, FileOutputStream fileOutputStream, ProgressObserver progressObserver)
            throws IOException, DownloadCancelledException {
        Closeable bodyStream = (Closeable) responseBody.byteStream();
        Throwable closeCause = null;

        try {
            InputStream inputStream = (InputStream) bodyStream;

            while (true) {
                // Each read fills the shared buffer from index 0, so only the first len bytes are
                // valid.
                int len = inputStream.read(this.getBuffer());
                if (len == -1) {
                    // Flushes only at end of stream; the file stream stays open for the caller to
                    // close.
                    fileOutputStream.flush();
                    return;
                }

                if (isCancelled() || isCurrentFileCancelled()) throw new DownloadCancelledException();

                fileOutputStream.write(this.getBuffer(), 0, len);

                if (isCancelled() || isCurrentFileCancelled()) throw new DownloadCancelledException();

                progressObserver.addBytes(len);
            }
        } catch (Throwable e) {
            closeCause = e;
            throw e;
        } finally {
            kotlin.io.CloseableKt.closeFinally(bodyStream, closeCause);
        }
    }

    /**
     * Returns the SyncItem with the same remote path only if its status is AVAILABLE and its file
     * exists and can be read. It returns null when the worker is cancelled, when the task is null,
     * and in every other case.
     */
    private final SyncItem findOfflineFile(DownloadTask downloadTask) {
        if (isCancelled()) {
            return null;
        }

        SyncItem result = null;
        if (downloadTask != null) {
            // refresh moves the realm to the latest committed version, so changes made on other
            // threads are visible to the query.
            realm.refresh();
            SyncItem localSyncItem = (SyncItem) realm
                    .where(SyncItem.class)
                    .equalTo("remotePath", downloadTask.getRemotePath())
                    .findFirst();
            if (localSyncItem != null) {
                if (Intrinsics.areEqual(localSyncItem.getStatus(), SyncItem.SyncStatus.AVAILABLE.name())) {
                    File localFile = new File(localSyncItem.getLocalPath());
                    if (localFile.exists() && localFile.canRead()) {
                        Logger2.getLogger().debug(LOG_TAG, "Local offline file found: " + localSyncItem);
                        result = localSyncItem;
                    } else {
                        Logger2.getLogger().debug(
                                LOG_TAG,
                                "Local offline model found, but file does not exist or can't be read: " + localSyncItem
                        );
                    }
                } else {
                    Logger2.getLogger().debug(
                            LOG_TAG,
                            "Local offline model found, but status is not AVAILABLE: " + localSyncItem
                    );
                }
            } else {
                Logger2.getLogger().debug(LOG_TAG, "Local offline model not found");
            }
        }

        return result;
    }

    /**
     * Returns the task with the oldest queuedAt first. first(null) gives null on an empty result,
     * and that null ends the queue loop.
     */
    private final DownloadTask getNextPendingDownload() {
        realm.refresh();

        RealmResults query = (RealmResults) this.realm.where(DownloadTask.class)
                .equalTo("isCancelled", false)
                .equalTo("status", DownloadTask.DownloadStatus.PENDING.name())
                .sort("queuedAt").findAll();

        return (DownloadTask) query.first(null);
    }

    /**
     * Appends .DNL0, .DNL1 and so on until a name is found that is not on disk; for example, if
     * a.pdf.DNL0 exists, the result for a.pdf is a.pdf.DNL1.
     */
    private final String getTempFilePath(String filePath) {
        for (int i = 0; ; i++) {
            String tempFilePath = filePath + ".DNL" + i;
            if (!(new File(tempFilePath)).exists() || i == Integer.MAX_VALUE) {
                return tempFilePath;
            }
        }
    }

    private final void resetInterruptedDownloads() {
        realm.refresh();
        realm.executeTransaction((Realm.Transaction) ResetPendingTransaction.INSTANCE);
    }

    /**
     * The mark helpers skip the write once the worker is cancelled or the task object is no longer
     * valid, for example after it was deleted from Realm. markCancelled is the only one that still
     * writes after a cancel.
     */
    private final void markDownloading(DownloadTask downloadTask) {
        if (isCancelled()) {
            return;
        }

        if (downloadTask == null) return;
        if (!downloadTask.isValid()) return;

        realm.executeTransaction(new MarkDownloadingTransaction(downloadTask));
    }

    private final void markDone(DownloadTask downloadTask, long downloadedFileSize) {
        if (isCancelled()) return;

        if (downloadTask == null) return;
        if (!downloadTask.isValid()) return;

        realm.executeTransaction(new MarkDoneTransaction(downloadTask, downloadedFileSize));
    }

    private final void markFinalized(DownloadTask downloadTask) {
        if (isCancelled()) return;

        if (downloadTask == null) return;
        if (!downloadTask.isValid()) return;

        realm.executeTransaction(new MarkFinalizedTransaction(downloadTask));
    }

    private final void updateFileProgress(DownloadTask downloadTask, float progress) {
        if (isCancelled()) return;

        if (downloadTask == null) return;
        if (!downloadTask.isValid()) return;

        realm.executeTransaction(new UpdateProgressTransaction(downloadTask, progress));
    }

    private final void markCancelled(DownloadTask task) {
        if (task == null) return;
        if (!task.isValid()) return;

        realm.executeTransaction(new MarkCancelledTransaction(task));
    }

    /**
     * ignoreErrors lets the final failed retry overwrite DONE or FINALIZED with ERROR; with false,
     * those two states are kept.
     */
    private final void markErroneous(DownloadTask task, boolean ignoreErrors) {
        if (isCancelled()) return;

        if (task == null) return;
        if (!task.isValid()) return;
        if (kotlin.collections.ArraysKt.contains(new String[] {DownloadTask.DownloadStatus.DONE.name(), DownloadTask.DownloadStatus.FINALIZED.name()}, task.getStatus()) && !ignoreErrors) return;

        realm.executeTransaction((Realm.Transaction) (new MarkErroneousTransaction(task)));
    }

    private final void deleteLocalFile(String localFilePath) {
        Logger2.getLogger().debug(LOG_TAG, "Deleting local downloaded file: " + localFilePath);
        new File(localFilePath).delete();
    }

    /**
     * Progress, completed and error events are dropped once anything is cancelled; postStatusEvent
     * is the one that still fires then.
     */
    private final void postProgressEvent(DownloadTask task, float progress) {
        boolean cancelled = isCancelled() || isCurrentFileCancelled();
        if (cancelled) return;
        if (task == null) return;
        if (!task.isValid()) return;

        // Each event carries the number of pending tasks, which costs a Realm query per event.
        DownloaderEvent event = new DownloaderEvent(
                task.getLocalPath(), task.getRemotePath(), progress, false, false, null, countPendingDownloads()
        );

        emitEvent(event);
    }

    private final void postCompletedEvent(DownloadTask task) {
        boolean cancelled = isCancelled() || isCurrentFileCancelled();
        if (cancelled) return;
        if (task == null) return;
        if (!task.isValid()) return;

        DownloaderEvent event = new DownloaderEvent(
                task.getLocalPath(), task.getRemotePath(), 1.0f, true, false, null, countPendingDownloads()
        );

        emitEvent(event);
    }

    private final void postStatusEvent(DownloadTask task) {
        // Checks that the realm is open first, because building the event queries Realm for the
        // pending count.
        if (realm.isClosed()) return;
        if (task == null) return;
        if (!task.isValid()) return;

        DownloaderEvent event = new DownloaderEvent(
                task.getLocalPath(), task.getRemotePath(), task.getProgress(), false, true, null, countPendingDownloads()
        );

        emitEvent(event);
    }

    private final void postErrorEvent(DownloadTask task, Throwable error) {
        boolean cancelled = isCancelled() || isCurrentFileCancelled();
        if (cancelled) return;
        if (task == null) return;
        if (!task.isValid()) return;

        DownloaderEvent event = new DownloaderEvent(
                task.getLocalPath(), task.getRemotePath(), task.getProgress(), false, false, error, countPendingDownloads()
        );

        emitEvent(event);
    }

    private final void emitEvent(DownloaderEvent event) {
        statusSubject.onNext(event);
    }

    /**
     * Uses the same filter as getNextPendingDownload, so after markDownloading the current task is
     * not counted.
     */
    private final int countPendingDownloads() {
        realm.refresh();
        RealmResults<DownloadTask> downloads = realm.where(DownloadTask.class)
                .equalTo("isCancelled", false)
                .equalTo("status", DownloadTask.DownloadStatus.PENDING.name())
                .findAll();
        return downloads.size();
    }

    // Sleeps in 10 ms steps for the given number of seconds, stopping early on cancellation
    private final boolean waitForRetryDelay(long delay) throws InterruptedException {
        long start = 0L;
        // finish is delay times 100, and i runs from 0 to finish inclusive, so a 4-second delay
        // gives 401 sleeps of 10 ms. Reaching finish ends the wait as not cancelled.
        long finish = delay * 100L;
        if (start > finish) return false;

        long i = start;
        while (true) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                // Restores the interrupt status, which isCancelled then reports, and treats the
                // interrupt as a cancel.
                Thread.currentThread().interrupt();
                return true;
            }
            boolean cancelled = isCurrentFileCancelled() || isCancelled();
            if (cancelled) break;
            if (i == finish) return false;
            i++;
        }

        Logger2.getLogger().debug(LOG_TAG, "Cancel detected while sleeping for delay");
        return true;
    }

    /**
     * True when the worker flag is set or the thread passed to setDownloadThread has been
     * interrupted; with no thread set, only the flag counts.
     */
    public final boolean isCancelled() {
        boolean r = this.cancelledFlag.get();
        if (!r && (this.downloadThread == null || !this.downloadThread.isInterrupted())) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when realm.isClosed() is true, or when the current task is no longer valid or is
     * flagged cancelled.
     */
    private final boolean isCurrentFileCancelled() {
        boolean result = true;

        if (!realm.isClosed()) {
            // refresh makes a cancel committed from another thread visible before the flag is
            // read.
            realm.refresh();
            if (currentFileDownload.isValid() && !currentFileDownload.isCancelled()) {
                result = false;
            }
        }

        if (result) Logger2.getLogger().debug(LOG_TAG, "Current file download cancelled");

        return result;
    }

    // Rethrows a throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so nothing is checked at run time and a checked exception passes
        // through callers that don't declare it. Callers write throw sneakyThrow(e) so the
        // compiler sees that branch end.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker compModifiers) {
            this();
        }
    }
}
