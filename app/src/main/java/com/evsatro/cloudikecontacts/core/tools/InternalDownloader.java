/*
 * Downloads one remote file to a local path, blocking the calling thread, with two nested retry
 * loops and cooperative cancellation. download() calls downloadWithRetry, which calls
 * downloadToFile. downloadToFile passes a stream holder to readAndSaveContent, which fetches the
 * URL through the lazily built BookApi, opens or reopens the FileOutputStream and copies the body
 * with copyStream. Both loops wait 3, 6, 10, 14 and 18 seconds between attempts while polling the
 * InterruptController. ProgressObserver counts bytes and rechecks cancellation after each buffer,
 * and failures escape unchanged through sneakyThrow.
 */
package com.evsatro.cloudikecontacts.core.tools;

import io.reactivex.Single;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikecontacts.api.BookApi;
import com.evsatro.cloudikecontacts.core.ContactManager;

public final class InternalDownloader {

    public static final Companion Companion = new Companion();

    /**
     * Equals the number of delays (5), so each retry loop makes at most six attempts: attempt 0
     * plus five retries.
     */
    private final int retryCount;

    /**
     * Retry n, counted from 1, waits retryDelays.get(n - 1) seconds; the outer and inner loops
     * share this list.
     */
    private final List<Long> retryDelays;
    /**
     * Polled by isCancelled; once it reports interrupted, waits, copying and progress reporting
     * stop.
     */
    private final InterruptController interruptedController;
    /**
     * Created on the first getBuffer call and reused for every read of every attempt.
     */
    private final Lazy buffer;
    /**
     * Built on first use by ApiProvider, which in turn forces client to be created.
     */
    private final Lazy api;
    private final Lazy client;
    private final String remotePath;
    private String localPath;

    private static final String TAG = "InternalDownloader";
    /**
     * Progress is logged once each time the total written crosses another 512000 bytes.
     */
    private static final int CHUNK_SIZE = 500 * 1024;


    /**
     * Only stores the arguments and wraps the factories in Lazy; no client, API or buffer exists
     * until a download runs.
     */
    public InternalDownloader(String remotePath, String localPath, InterruptController interruptedController) {
        this.remotePath = remotePath;
        this.localPath = localPath;
        this.interruptedController = interruptedController;
        this.client = LazyKt.lazy(HttpClientFactory.INSTANCE);
        this.api = LazyKt.lazy(new ApiProvider());
        this.retryDelays = CollectionsKt.listOf(3L, 6L, 10L, 14L, 18L);
        this.retryCount = retryDelays.size();
        this.buffer = LazyKt.lazy(DownloadBufferFactory.INSTANCE);
    }

    /**
     * Counts the bytes written for one response and turns them into a fraction of that response's
     * contentLength.
     */
    private final class ProgressObserver {
        private final long contentLength;
        private long downloadedBytes;
        private long lastReportedChunk;

        public final long getDownloadedBytes() {
            return this.downloadedBytes;
        }

        /**
         * With contentLength 2,000,000, totals of 400,000 and then 600,000 give chunks 0 and 1, so
         * only the second call logs, with progress 0.3.
         */
        public final void reportBytes(int bytes) throws Throwable {

            this.downloadedBytes += bytes;
            long chunk = this.downloadedBytes / CHUNK_SIZE;
            if (chunk > this.lastReportedChunk) {
                float progress = (float) this.downloadedBytes / (float) this.contentLength;
                Logger2.getLogger().info(TAG, "Progress " + progress);
                InternalDownloader.this.notifyProgress(progress);
                this.lastReportedChunk = chunk;
            }

            // Checking after reporting makes a cancel throw DownloadCancelledException out of
            // copyStream, even after the last buffer.
            if (InternalDownloader.this.isCancelled()) {
                throw new DownloadCancelledException();
            }
        }

        public ProgressObserver(long contentLength) {
            this.contentLength = contentLength;
        }
    }

    /**
     * Builds BookApi from ContactManager's Retrofit builder using this downloader's own client,
     * which getClient creates on first use.
     */
    private final class ApiProvider extends Lambda implements Function0 {
        public final BookApi createApi() {
            return ContactManager.instance.createRetrofitBuilder()
                    .client(getClient()).build()
                    .create(BookApi.class);
        }

        @Override
        public Object invoke() {
            return this.createApi();
        }

        ApiProvider() {
            super(0);
        }
    }

    /**
     * Returns false only when downloadWithRetry throws an Exception, including checked ones
     * rethrown by sneakyThrow. A cancel makes downloadWithRetry return normally, so a cancelled
     * download returns true.
     */
    public final boolean download() {
        try {
            downloadWithRetry();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Outer retry loop around whole downloadToFile calls, each of which runs its own inner retry
     * loop.
     */
    private void downloadWithRetry() {
        try {
            int downloadTry = 0;
            boolean downloadOk = false;
            Throwable error = null;

            do {
                try {
                    if (downloadTry > 0) {
                        // A cancel during this wait ends the download quietly and leaves the local
                        // file in place.
                        long retryTimeout = (long) (Long) this.retryDelays.get(downloadTry - 1);
                        Logger2.getLogger().warn(TAG, "Delay retry by " + retryTimeout + " second(s)");
                        if (this.delay(retryTimeout)) {
                            return;
                        }
                    }

                    try {
                        downloadToFile();
                        downloadOk = true;
                    } catch (RuntimeException e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            Logger2.getLogger().info(TAG, "downloadFileWithRetry() unwrapping exception " + e + " to " + e.getCause());
                            throw cause;
                        }

                        throw e;
                    }
                } catch (HttpException e) {
                    // 401 and 404 are final: the partial file is deleted and the exception escapes
                    // without a retry. Other HTTP codes are kept in error and retried.
                    if (CollectionsKt.listOf(401, 404).contains(e.code())) {
                        Logger2.getLogger().info(TAG, "HttpException (" + e.code() + ") caught", e);
                        this.deleteLocalFile(localPath);
                        throw e;
                    }

                    Logger2.getLogger().info(TAG, "HttpException (" + e.code() + ") caught", e);
                    error = e;
                } catch (DownloadCancelledException e) {
                    Logger2.getLogger().info(TAG, "Download cancelled");
                    this.deleteLocalFile(localPath);
                    return;
                } catch (SocketTimeoutException e) {
                    Logger2.getLogger().info(TAG, "SocketTimeoutException caught", e);
                    error = e;
                } catch (UnknownHostException e) {
                    Logger2.getLogger().info(TAG, "UnknownHostException caught", e);
                    this.deleteLocalFile(localPath);
                    throw e;
                } catch (IOException e) {
                    Logger2.getLogger().info(TAG, "IOException caught", e);
                    error = e;
                } catch (Exception e) {
                    Logger2.getLogger().info(TAG, "Exception caught; " + e.getMessage(), e);
                    this.deleteLocalFile(localPath);
                    throw e;
                }

                // The loop ends on success or after attempt retryCount, that is the sixth attempt.
                ++downloadTry;
            } while (!downloadOk && downloadTry <= this.retryCount);

            // After the last failed attempt the most recent retryable error is thrown and the
            // partial file removed.
            if (!downloadOk && error != null) {
                this.deleteLocalFile(localPath);
                throw error;
            }
        } catch (Throwable thrown) {
            // Lets checked causes leave this method unchanged without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Owns the output stream holder. readAndSaveContent may open, close and reopen the stream
     * through outputRef, and whichever stream is left there is closed here on success or failure.
     */
    private void downloadToFile() throws IOException {
        String url = remotePath;

        Ref.ObjectRef<FileOutputStream> outputRef = new Ref.ObjectRef<>();
        outputRef.element = null;
        try {
            readAndSaveContent(url, outputRef);
        } finally {
            if (outputRef.element != null) {
                FileOutputStream fileOutputStream = outputRef.element;
                fileOutputStream.close();
            }

        }

    }

    /**
     * Inner retry loop: each attempt repeats the full request for url, and the first complete copy
     * returns.
     */
    private void readAndSaveContent(String url, Ref.ObjectRef<FileOutputStream> outputRef) {
        try {
            int i = 0;
            ProgressObserver progressObserver = null;
            Throwable error = null;
            boolean progressObserverInitialized = false;

            do {
                try {
                    if (i > 0) {
                        long retryTimeout = (long) (Long) this.retryDelays.get(i - 1);
                        Logger2.getLogger().warn(TAG, "Delay retry by " + retryTimeout + " second(s) for reading response stream");
                        if (this.delay(retryTimeout)) {
                            // A cancel during this wait becomes DownloadCancelledException, which
                            // makes downloadWithRetry delete the file.
                            throw new DownloadCancelledException();
                        }
                    }

                    // Holds the bytes the previous attempt wrote, or 0 on the first attempt or
                    // before any observer exists.
                    long expectedContentLength = 0L;
                    if (progressObserverInitialized) {
                        expectedContentLength = progressObserver.getDownloadedBytes();
                    }

                    Single<Response<ResponseBody>> responseSingle = this.getApi().downloadUrl(url);
                    Response<ResponseBody> response;
                    try {
                        // A non-2xx response is turned into HttpException so the catches below can
                        // sort it by code.
                        response = responseSingle.blockingGet();
                        if (!response.isSuccessful()) {
                            throw new HttpException(response);
                        }
                    } catch (RuntimeException e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            Logger2.getLogger().info(TAG, "readAndSaveContentWithRetry() unwrapping exception " + e + " to " + e.getCause());
                            throw cause;
                        }

                        throw e;
                    }

                    ResponseBody responseBody = response.body();
                    // A partial (206) response continues the existing progress; anything else starts over
                    if (!progressObserverInitialized || response.code() != 206) {
                        Logger2.getLogger().info(TAG, "Initializing progress observer; content length: " + responseBody.contentLength());
                        progressObserver = new ProgressObserver(responseBody.contentLength());
                        progressObserverInitialized = true;
                    }

                    // Earlier bytes exist but the server did not answer 206, so the old stream is
                    // closed and dropped. The new FileOutputStream then truncates the file, and
                    // the whole body is written again from byte 0.
                    if (expectedContentLength > 0L && response.code() != 206) {
                        Logger2.getLogger().info(TAG, "We've expected code 206, but received " + response.code() + ". Closing output file stream.");

                        FileOutputStream fileOutputStream = outputRef.element;
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        outputRef.element = null;
                    }

                    // The stream is opened on the first attempt or after a reset. After a 206 the
                    // earlier stream stays open and new bytes follow those already written.
                    if (outputRef.element == null) {
                        Logger2.getLogger().info(TAG, "Opening output file stream");
                        outputRef.element = new FileOutputStream(localPath);
                    }

                    // A cancel seen here returns normally instead of throwing, so
                    // downloadWithRetry counts the attempt as successful.
                    if (this.isCancelled()) {
                        responseBody.close();
                        return;
                    }

                    // The response body is closed after copying, also when copying fails
                    Closeable bodyCloseable = responseBody;
                    try {
                        FileOutputStream outStream = outputRef.element;
                        this.copyStream(responseBody, outStream, progressObserver);
                    } catch (Throwable copyError) {
                        try {
                            throw copyError;
                        } catch (Throwable rethrown) {
                            // closeFinally closes the body and attaches any close failure to
                            // copyError as a suppressed exception.
                            CloseableKt.closeFinally(bodyCloseable, copyError);
                            throw rethrown;
                        }
                    }

                    // Returning here is the only normal exit from the loop after data was copied.
                    CloseableKt.closeFinally(bodyCloseable, null);
                    return;
                } catch (HttpException e) {
                    // 401 and 404 leave the inner loop at once; the outer loop then deletes the
                    // file without retrying.
                    if (e.code() == 401 || e.code() == 404) {
                        Logger2.getLogger().warn(TAG, "Stream reader caught HttpException " + e.code() + "; need to skip the file");
                        throw e;
                    }

                    Logger2.getLogger().info(TAG, "Stream reader caught HttpException (" + e.code() + ") : " + e.getMessage(), e);
                    error = e;
                } catch (UnknownHostException e) {
                    // Unlike the outer loop, this loop treats a lost host as temporary and retries
                    // it.
                    Logger2.getLogger().warn(TAG, "Stream reader caught UnknownHostException; probably internet connection lost; retry in hope connection will be restored soon: " + e.getMessage());
                    error = e;
                } catch (SocketTimeoutException e) {
                    Logger2.getLogger().info(TAG, "SocketTimeoutException caught for file", e);
                    error = e;
                } catch (IOException e) {
                    Logger2.getLogger().info(TAG, "Stream reader caught " + e.getClass().getSimpleName() + " '" + e.getMessage() + "'; retry count " + i, e);
                    error = e;
                }

                i++;
            } while (i <= this.retryCount);

            // Reached only after retryCount + 1 failed attempts; error then holds the last one,
            // since each failed attempt sets it.
            throw error;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void notifyProgress(float progress) {
        if (this.isCancelled()) {
        }
    }

    /**
     * A null path only logs; the boolean result of File.delete is not checked.
     */
    private void deleteLocalFile(String filePath) {
        if (filePath == null) {
            Logger2.getLogger().info(TAG, "File path not specified for deletion, skipping");
        } else {
            Logger2.getLogger().info(TAG, "Deleting local downloaded file: " + filePath);
            (new File(filePath)).delete();
        }
    }

    /**
     * Copies the body into outStream in buffer-sized reads, checking cancellation before and after
     * each write, and passes each count to progressObserver. The input stream is closed on success
     * and on failure, with any close failure suppressed into the copy error.
     */
    private void copyStream(ResponseBody responseBody, FileOutputStream outStream, ProgressObserver progressObserver) {
        try {
            Closeable inputCloseable = responseBody.byteStream();
            Throwable closeError = null;

            int read;
            try {
                InputStream input = (InputStream) inputCloseable;

                // read returns -1 only at end of stream; the shared buffer is refilled on each
                // pass.
                while ((read = input.read(this.getBuffer())) != -1) {
                    if (this.isCancelled()) {
                        throw new DownloadCancelledException();
                    }

                    outStream.write(this.getBuffer(), 0, read);
                    if (this.isCancelled()) {
                        throw new DownloadCancelledException();
                    }

                    progressObserver.reportBytes(read);
                }

                // Flushes once, after the whole body has been written.
                outStream.flush();
            } catch (Throwable copyError) {
                try {
                    throw copyError;
                } catch (Throwable rethrown) {
                    CloseableKt.closeFinally(inputCloseable, copyError);
                    throw rethrown;
                }
            }

            CloseableKt.closeFinally(inputCloseable, closeError);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sleeps in 10 ms steps, so a cancel is noticed within about 10 ms. Returns true on cancel and
     * false once the time is up. For 3 seconds repeatTimes is 300, and because i runs from 0 to
     * 300 the loop sleeps 301 times, about 3.01 s. A negative value returns false without
     * sleeping.
     */
    private boolean delay(long seconds) {
        try {
            long baseSleepInterval = 10L;
            int relation = 0;
            long repeatTimes = seconds * (long) 100;
            if (relation > repeatTimes) {
                return false;
            } else {
                for (long i = 0; ; ++i) {
                    // An InterruptedException escapes unchanged through sneakyThrow.
                    Thread.sleep(baseSleepInterval);
                    if (this.isCancelled()) {
                        Logger2.getLogger().info(TAG, "Cancel detected while sleeping for delay");
                        return true;
                    }

                    if (i == repeatTimes) {
                        return false;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private boolean isCancelled() {
        return interruptedController.isInterrupted();
    }

    private OkHttpClient getClient() {

        return (OkHttpClient) this.client.getValue();
    }

    private BookApi getApi() {

        return (BookApi) this.api.getValue();
    }

    private byte[] getBuffer() {

        return (byte[]) this.buffer.getValue();
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and so checks nothing. Declaring a RuntimeException return lets
        // callers write throw sneakyThrow(e) to satisfy the compiler's flow analysis.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
