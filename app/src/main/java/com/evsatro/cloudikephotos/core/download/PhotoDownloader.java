/*
 * Downloads a list of photos from the backend one at a time and reports progress through an RxJava
 * emitter, serving as the body of an Observable created from this subscriber. subscribe() emits an
 * initial status, checks the storage write permission and runs downloadAll(), which looks each
 * item up in the database and hands it to downloadWithRetry(). That method calls downloadFile(),
 * which fetches the item's metadata and content link; readAndSaveContent() then streams the bytes
 * into a temporary file, resuming with HTTP Range requests, and the file is renamed to the
 * backend's name. Every emitted status is copied from currentStatus, so subscribe() must emit
 * first. Per-item state lives in currentPhoto, tempFilePath and origLocalFilePath.
 */
package com.evsatro.cloudikephotos.core.download;

import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.api.dto.ApiResponse;
import com.evsatro.cloudikephotos.api.dto.Link;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.common.PermissionsNotGrantedException;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.network2.ModeSuffix;
import com.evsatro.cloudikephotos.network2.NetworkMonitor;
import com.evsatro.logging.Logger2;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Response;

import unnamed.PermissionsKt;

/**
 * Downloads server files
 */
public final class PhotoDownloader implements ObservableOnSubscribe<DownloadStatus> {

  public static final Companion Companion = new Companion(null);

  private static final String LOG_TAG = "PhDownloader";

  /**
   * Applied only to the download client as 30-second connect and read timeouts; a read timeout
   * surfaces as SocketTimeoutException, which both retry loops retry.
   */
  private static final long CONNECT_TIMEOUT_SEC = 30;
  private static final long OPERATIONS_TIMEOUT_SEC = 30;

  /** Progress is emitted each time this many more bytes have been read */
  private static final int PROGRESS_NOTIFY_BYTES = 512000;

  /** Suffix of temporary files, followed by a number */
  private static final String FILE_TEMP_SUFFIX = ".DNL";

  /**
   * Checked once per subscribe; if the permission is missing, the stream errors before any network
   * call.
   */
  private static final List<String> REQUIRED_PERMISSIONS = CollectionsKt.listOf("android.permission.WRITE_EXTERNAL_STORAGE");

  /** Delays in seconds before each retry */
  private final List<Long> retryDelays = CollectionsKt.listOf(3L, 6L, 10L, 14L, 18L);
  /**
   * There are five delays, so each retry loop makes up to six attempts (the first plus five
   * retries) and waits at most 3+6+10+14+18 = 51 seconds in total.
   */
  private final int maxRetries = retryDelays.size();

  /**
   * Last emitted status; every emit helper copies it, so the first emitStatus call in subscribe
   * must set it before any other emit runs.
   */
  private DownloadStatus currentStatus;

  /**
   * Set in subscribe. isEmitterDisposed() dereferences it to detect cancellation, so no download
   * method may run before subscribe.
   */
  private ObservableEmitter<DownloadStatus> emitter;

  private final List<PhotoItem> photoList;
  private final String destPath;
  private final boolean useOriginal;
  private final PhotoDatabase database;
  /**
   * Base tag plus the suffix returned for useOriginal, so log lines from the two modes can be told
   * apart.
   */
  private String logTag;

  // Created lazily on first use
  private final Lazy httpClientLazy;
  private final Lazy apiLazy;
  private final Lazy downloadClientLazy;
  private final Lazy downloadApiLazy;
  private final Lazy bufferLazy;

  /**
   * Database row of the item being processed; downloadAll sets it before each download, and the
   * download and logging code reads it.
   */
  private PhotoMasterEntity currentPhoto;

  /** Original local file path. File will be saved under this path once downloaded. */
  private String origLocalFilePath;
  /** File path where we save file during it downloads. */
  private String tempFilePath;

  /**
   * Creates PhotoDownloader
   * @param photoList list of photos to download
   * @param destPath where to save files
   * @param useOriginal download mode flag
   * @param database DB instance
   */
  public PhotoDownloader(List<PhotoItem> photoList, String destPath, boolean useOriginal, PhotoDatabase database) {
    this.photoList = photoList;
    this.destPath = destPath;
    this.useOriginal = useOriginal;
    this.database = database;
    this.logTag = LOG_TAG + ModeSuffix.getSuffix(useOriginal);

    // Client for metadata calls; it logs full request and response bodies at debug level.
    httpClientLazy = LazyKt.lazy(new Function0() {
      @Override
      public final Object invoke() {
        return buildClient();
      }

      private final OkHttpClient buildClient() {
        return PhotoManager.INSTANCE
            .buildHttpClientBuilder()
            .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
              @Override
              public final void log(String message) {
                Logger2.getLogger().debug(logTag, message);
              }
            }).setLevel(HttpLoggingInterceptor.Level.BODY))
            .build();
      }
    });

    // API bound to the metadata client; its first use also forces creation of httpClientLazy
    // through getHttpClient().
    apiLazy = LazyKt.lazy(new Function0() {
      @Override
      public final Object invoke() {
        return buildApi();
      }

      private final PhotoApi buildApi() {
        return PhotoManager.INSTANCE
            .createRetrofitBuilder()
            .client(getHttpClient())
            .build()
            .create(PhotoApi.class);
      }
    });

    // Separate client for file content: only headers are logged, so file bytes do not reach the
    // log, and the 30-second timeouts are applied here only.
    downloadClientLazy = LazyKt.lazy(new Function0() {
      @Override
      public final Object invoke() {
        return buildClient();
      }

      private final OkHttpClient buildClient() {
        return PhotoManager.INSTANCE
            .buildHttpClientBuilder()
            .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
              @Override
              public final void log(String message) {
                Logger2.getLogger().debug(logTag, message);
              }
            }).setLevel(HttpLoggingInterceptor.Level.HEADERS))
            .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(OPERATIONS_TIMEOUT_SEC, TimeUnit.SECONDS)
            .build();
      }
    });

    // API bound to the download client; only readAndSaveContent uses it, for Range requests.
    downloadApiLazy = LazyKt.lazy(new Function0() {
      @Override
      public final Object invoke() {
        return buildApi();
      }

      private final PhotoApi buildApi() {
        return PhotoManager.INSTANCE
            .createRetrofitBuilder()
            .client(getDownloadClient())
            .build()
            .create(PhotoApi.class);
      }
    });

    // One 51,200-byte buffer per downloader, reused for every read in copyStream.
    bufferLazy = LazyKt.lazy(CopyBufferProvider.INSTANCE);
  }

  @Override
  public void subscribe(ObservableEmitter<DownloadStatus> e) {
    // Stored first because emitStatus and isEmitterDisposed() dereference it.
    emitter = e;

    // Initial status with nothing downloaded and progress 0; it also seeds currentStatus for the
    // later copies.
    emitStatus(new DownloadStatus(photoList.size(), 0, 0, CollectionsKt.emptyList()));

    if (!PermissionsKt.arePermissionsGranted(PhotoManager.INSTANCE.getContext(),
        REQUIRED_PERMISSIONS)) {
      // Signals the error without touching the network, and downloadAll never runs.
      emitter.onError(new PermissionsNotGrantedException(REQUIRED_PERMISSIONS));
      return;
    }

    downloadAll();
  }

  /**
   * Returns true if at least one file was processed without an error, false otherwise
   */
  private boolean downloadAll() {
    Logger2.getLogger().info(logTag, "File Downloader started");

    // Becomes true once any item's downloadWithRetry() returns without throwing, including returns
    // caused by cancellation.
    boolean result = false;

    // Any exception thrown for an item ends the whole loop: the remaining items are not attempted
    // and a single onError is emitted.
    Exception stoppedWithException = null;
    TimelineDao dao = database.timelineDao();
    try {
      for (ListIterator it = photoList.listIterator(); it.hasNext(); ) {
        PhotoItem item = (PhotoItem) it.next();

        // Items without a backend id, or without a matching DB row, are logged and skipped and do
        // not stop the loop.
        if (item.getBackendId() == null) {
          Logger2.getLogger().error(logTag, "Photo item has no backend id, skipping " + item);
          continue;
        }

        PhotoMasterEntity currentPhoto = dao.findPhotoByBackendId(item.getBackendId());
        if (currentPhoto == null) {
          Logger2.getLogger().error(logTag, "Photo entity not found in DB, skipping " + item);
          continue;
        }
        this.currentPhoto = currentPhoto;

        // After disposal the loop keeps walking the list but only calls onSkip() for each
        // remaining item.
        if (isEmitterDisposed()) {
          onSkip();
          continue;
        }

        downloadWithRetry();
        result = true;

        // Removes a temporary file left behind by a cancelled download; deleting a file that does
        // not exist just returns false.
        if (isEmitterDisposed() || isPaused()) {
          deleteFile(tempFilePath);
          onCleanup();
        }
      }
    } catch (HttpException ex) {
      stoppedWithException = ex;
    } catch (Exception ex) {
      stoppedWithException = ex;
    } finally {
      Logger2.getLogger().debug(logTag, isEmitterDisposed() ? "Download cancelled/interrupted" : "All files processed");
      // Exactly one terminal event is sent. If the emitter was already disposed, RxJava's create
      // emitter drops it.
      if (stoppedWithException == null) {
        emitComplete();
      } else {
        emitError(stoppedWithException);
      }
      Logger2.getLogger().info(logTag, "Downloader finished");
    }

    return result;
  }

  /**
   * Downloads and saves the current photo, retrying after network errors
   * @throws DownloadCancelledException
   * @throws SaveFileException
   * @throws HttpException
   * @throws UnknownHostException
   */
  private void downloadWithRetry() throws Exception {
    Exception lastException = null;
    boolean isFileDownloaded = false;
    // It is 0 on the first attempt; values 1 to 5 select retryDelays[retryCount - 1], so the third
    // attempt waits 6 seconds.
    int retryCount = 0;

    do {
      try {
        if (retryCount > 0) {
          long retryDelay = retryDelays.get(retryCount - 1);
          Logger2.getLogger().warn(logTag, "Delay retry by " + retryDelay + " second(s) for file " + currentPhoto);
          if (waitRetryDelay(retryDelay)) {
            // Paused or cancelled. Exit from cycle off retries and download at all
            return;
          }
        }

        try {
          // downloadFile() runs readAndSaveContent(), which has its own retry loop, so an
          // IOException reaching this level has already failed up to six stream attempts. A retry
          // here starts over with fresh metadata and a new temp path.
          downloadFile();
          isFileDownloaded = true;
          // Success! We can leave retry-cycle
        } catch (RuntimeException ex) {
          // Unwrap the real cause of an exception wrapped into RuntimeException
          Throwable throwable = ex.getCause();
          if (throwable != null) {
            Logger2.getLogger().debug(logTag, "downloadFileWithRetry() unwrapping exception " + ex + " to " + ex.getCause());
            // RxJava's blockingGet() wraps checked exceptions such as IOException in a
            // RuntimeException; rethrowing the cause lets the typed catches below see it.
            // sneakyThrow always throws, and the throw keyword only satisfies the compiler.
            throw sneakyThrow(throwable);
          } else {
            throw ex;
          }
        }
      } catch (HttpException ex) {
        // 401 and 404 are not retried
        if (CollectionsKt.listOf(HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_NOT_FOUND)
                .contains(ex.code())) {
          // These codes end the whole run, because the exception propagates out of downloadAll's
          // loop.
          Logger2.getLogger().debug(logTag, "HttpException (" + ex.code() + ") caught for photo " + currentPhoto, ex);
          onFinished(false);
          deleteFile(tempFilePath);
          onErrorHook(ex);
          throw ex;
        } else {
          // Other HTTP codes, such as 500 or 503, are kept as lastException and retried after the
          // next delay.
          Logger2.getLogger().debug(logTag, "HttpException (" + ex.code() + ") caught for file " + currentPhoto, ex);
          deleteFile(tempFilePath);
          lastException = ex;
        }

      } catch (DownloadCancelledException ex) {
        // Cancellation is not an error: the temp file is removed and downloadAll moves on to the
        // next item.
        Logger2.getLogger().debug(logTag, "Download cancelled for file " + currentPhoto);
        deleteFile(tempFilePath);
        return;
      } catch (SaveFileException ex) {
        // A save failure is not retried here and stops every remaining download.
        Logger2.getLogger().debug(logTag, "Error saving local file: " + currentPhoto, ex);
        onFinished(false);
        deleteFile(tempFilePath);
        onErrorHook(ex);
        throw ex;

      } catch (SocketTimeoutException ex) {
        // Connection problem
        Logger2.getLogger().debug(logTag, "SocketTimeoutException caught for file " + currentPhoto, ex);
        // Timeouts are retried. This catch must come before the IOException catch because
        // SocketTimeoutException is a subclass of IOException.
        deleteFile(tempFilePath);
        lastException = ex;

      } catch (UnknownHostException ex) {
        // No internet connection
        Logger2.getLogger().debug(logTag, "UnknownHostException caught for file " + currentPhoto, ex);
        onFinished(false);
        deleteFile(tempFilePath);
        onErrorHook(ex);
        throw ex;

      } catch (IOException ex) {
        // Any other I/O failure is retried the same way as a timeout.
        Logger2.getLogger().debug(logTag, "IOException caught for file " + currentPhoto, ex);
        deleteFile(tempFilePath);
        lastException = ex;

      } catch (Exception ex) {
        // Everything else fails at once and stops the run, including the invalid-name and
        // missing-link errors from downloadFile and an InterruptedException from the delay wait.
        Logger2.getLogger().debug(logTag, "Exception caught for file " + currentPhoto + "; " + ex.getMessage(), ex);
        onFinished(false);
        deleteFile(tempFilePath);
        onErrorHook(ex);
        throw ex;
      }

      // With maxRetries at 5, the loop continues while retryCount is 0 to 5, giving at most six
      // attempts.
      retryCount++;
    } while (!isFileDownloaded && retryCount <= maxRetries);

    // Only retryable errors reach this point. It passes true to onFinished, unlike the immediate
    // failures above, which pass false; the last error then stops the run.
    if (!isFileDownloaded && lastException != null) {
      // Have no success after retries, need to rethrow last thrown exception
      onFinished(true);
      deleteFile(tempFilePath);
      onErrorHook(lastException);
      throw lastException;
    }
  }

  /**
   * Does downloading once
   * @throws DownloadCancelledException
   * @throws SaveFileException
   * @throws HttpException
   * @throws UnknownHostException
   * @throws IOException
   */
  private void downloadFile() throws Exception {
    Logger2.getLogger().debug(logTag, "Start downloading file " + currentPhoto);

    // Progress is reset to 0 on every attempt, including retries.
    onDownloadStart();
    emitStarted();
    emitProgress(0);

    // Check network state before making the request
    if (!NetworkMonitor.INSTANCE.getState().isConnected()) {
      // Thrown before any request, so downloadWithRetry fails the run at once instead of waiting
      // on timeouts.
      throw new UnknownHostException("No internet connection");
    }

    // Get file info with the download link first
    PhotoApi api = getApi();
    String token = PhotoManager.INSTANCE.getToken();
    String userId = PhotoManager.INSTANCE.getProfileId(useOriginal);
    String itemUuid = currentPhoto.getBackendId();

    ApiResponse response;
    // Synchronous metadata call; a checked failure arrives wrapped in a RuntimeException, and
    // downloadWithRetry unwraps it.
    response = (ApiResponse) api.getItemContent(token, userId, itemUuid).blockingGet();
    Logger2.getLogger().debug(logTag, response.toString());

    // Prepare downloading
    StringBuilder pathBuilder = new StringBuilder();
    String origLocalFileName = response.getName();
    // Trailing separators are trimmed and exactly one is added, so "/sdcard/Pics//" becomes
    // "/sdcard/Pics/".
    String destDirPath = pathBuilder.append(StringsKt.trimEnd(destPath, File.separatorChar))
        .append(File.separatorChar).toString();
    // The same builder is reused, so this is destDirPath followed by the backend's name, for
    // example "/sdcard/Pics/IMG_1.jpg".
    origLocalFilePath = pathBuilder.append(origLocalFileName).toString();
    // The name comes from the server. A value such as "../x" that resolves outside destDirPath
    // aborts with a generic Exception, which is not retried.
    if (!isInsideDirectory(new File(destDirPath), new File(origLocalFilePath))) {
      throw new Exception("Invalid file name provided by backend: " + origLocalFileName);
    }
    // Create temporary filename
    tempFilePath = makeTempPath(origLocalFilePath);

    ApiResponse.ResponseLink responseLink = response.getLinks();
    Link contentLink = responseLink != null ? responseLink.getContent() : null;
    String downloadLink = contentLink != null ? contentLink.getHref() : null;
    // A null or blank href at any level of the response ends in the generic Exception below.
    if (downloadLink != null && !StringsKt.isBlank(downloadLink)) {
      // Start downloading and saving file
      if (!isEmitterDisposed() && !isPaused()) {

        // The stream is opened by readAndSaveContent() and closed here
        Ref.ObjectRef<FileOutputStream> fileOutputStream = new Ref.ObjectRef<>();
        fileOutputStream.element = null;
        try {
          // readAndSaveContent() may open, close and reopen the stream across its retries. The Ref
          // lets it hand back whichever stream is open, so this finally closes it even when an
          // exception escapes.
          readAndSaveContent(downloadLink, fileOutputStream);
        } finally {
          if (fileOutputStream.element != null) {
            fileOutputStream.element.close();
          }
        }
      } else {
        // Disposed or paused
        return;
      }
    } else {
      throw new Exception("No content link provided by backend");
    }

    // Rename file to downloaded media file to its original name
    Logger2.getLogger().debug(logTag, "Renaming temporary file to original name: '" + tempFilePath + "' -> '" + origLocalFilePath + "'");
    File tempFile = new File(tempFilePath);
    // Reached only after readAndSaveContent() returned normally and its stream was closed above,
    // so the complete temp file takes the original name.
    tempFile.renameTo(new File(origLocalFilePath));
  }

  /**
   * Reads and writes content to file
   * @param contentUrl link to the content
   * @param fileOutputStream passed by reference output stream
   * @throws DownloadCancelledException
   * @throws HttpException
   * @throws UnknownHostException
   * @throws IOException
   */
  private void readAndSaveContent(String contentUrl, Ref.ObjectRef<FileOutputStream> fileOutputStream) throws Exception {
    int retryCount = 0;
    // Becomes true as soon as a progress observer has been created; from then on, each retry
    // resumes from the observer's byte count.
    boolean isFileDownloadedSuccessfully = false;
    ProgressObserver progressObserver = null;
    Exception lastError = null;

    do {
      try {
        if (retryCount > 0) {
          long retryDelay = retryDelays.get(retryCount - 1);
          Logger2.getLogger().warn(logTag, "Delay retry by " + retryDelay + " second(s) for reading response stream");
          // A pause or cancel during the wait becomes a DownloadCancelledException, which
          // downloadWithRetry treats as a normal stop.
          if (waitRetryDelay(retryDelay)) {
            throw new DownloadCancelledException();
          }
        }

        // The first attempt requests "bytes=0-". If the stream fails after 1,000,000 bytes were
        // written, the retry sends "bytes=1000000-".
        long bytesDownloadedSoFar = isFileDownloadedSuccessfully ? progressObserver.getBytesRead() : 0;
        Logger2.getLogger().debug(logTag, "Bytes downloaded so far: " + bytesDownloadedSoFar);

        String rangeHeader = "bytes=" + bytesDownloadedSoFar + "-";

        Response<ResponseBody> response;
        Single<Response<ResponseBody>> call = getDownloadApi().downloadPhotoRange(rangeHeader, contentUrl);
        try {
          response = call.blockingGet();
        } catch (RuntimeException ex) {
          Throwable throwable = ex.getCause();
          if (throwable != null) {
            Logger2.getLogger().debug(logTag, "readAndSaveContentWithRetry() unwrapping exception " + ex + " to " + ex.getCause());
            // Uses the same unwrapping as downloadWithRetry, so an IOException reaches the catches
            // below and is retried here.
            throw sneakyThrow(throwable);
          } else {
            throw ex;
          }
        }

        if (!response.isSuccessful()) {
          // A non-2xx response becomes an HttpException, so its status code decides whether to
          // retry.
          throw new HttpException(response);
        }
        ResponseBody responseBody = response.body();

        // A 206 on a retry keeps the old observer, so bytesRead and progress carry on. Any other
        // success, such as a 200 with the full file, restarts counting at zero with the new
        // content length.
        if (!isFileDownloadedSuccessfully || response.code() != HttpURLConnection.HTTP_PARTIAL) {
          // (Re)create the progress observer
          Logger2.getLogger().debug(logTag, "Initializing progress observer; content length: " + responseBody.contentLength());
          progressObserver = new ProgressObserver(responseBody.contentLength());
          isFileDownloadedSuccessfully = true;
        }

        // The server ignored the Range header and sent the whole file again, so the partly written
        // stream is closed; the reopen below truncates the temp file and starts over.
        if (bytesDownloadedSoFar > 0 && response.code() != HttpURLConnection.HTTP_PARTIAL) {
          Logger2.getLogger().debug(logTag, "We've expected code "
              + HttpURLConnection.HTTP_PARTIAL + ", but received " + response.code()
              + ". Closing output file stream.");
          if (fileOutputStream.element != null) {
            fileOutputStream.element.close();
          }
          fileOutputStream.element = null;
        }

        if (fileOutputStream.element == null) {
          Logger2.getLogger().debug(logTag, "Opening output file stream");
          // FileOutputStream truncates an existing file. A stream still open from an earlier
          // failed attempt is reused instead, so bytes from a 206 append after those already
          // written.
          fileOutputStream.element = new FileOutputStream(tempFilePath);
        }

        if (isEmitterDisposed() || isPaused()) {
          throw new DownloadCancelledException();
        }

        // Closes the response body after copying, including when copyStream throws.
        try (ResponseBody downloadedStream = responseBody) {
          copyStream(responseBody, fileOutputStream.element, progressObserver);
        }

        // The status naming origLocalFilePath is emitted before downloadFile renames the temp file
        // to that path.
        emitProgress(1);
        onDownloadComplete();
        emitFinished();
        return;
      } catch (HttpException ex) {
        // 401 and 404 are not retried
        if (ex.code() == HttpURLConnection.HTTP_UNAUTHORIZED || ex.code() == HttpURLConnection.HTTP_NOT_FOUND) {
          // 401 or 404 is rethrown at once, and downloadWithRetry then stops the run.
          Logger2.getLogger().warn(logTag, "Stream reader caught HttpException " + ex.code() + "; need to skip the file");
          throw ex;
        } else {
          Logger2.getLogger().debug(logTag, "Stream reader caught HttpException (" + ex.code() + ") : " + ex.getMessage(), ex);
          lastError = ex;
        }
      } catch (UnknownHostException ex) {
        // No internet connection
        Logger2.getLogger().warn(logTag, "Stream reader caught UnknownHostException; probably internet connection lost; retry in hope connection will be restored soon: " + ex.getMessage());
        // Unlike in downloadWithRetry, a failed host lookup is retried here, giving connectivity
        // up to 51 seconds to return.
        lastError = ex;
      } catch (SocketTimeoutException ex) {
        Logger2.getLogger().debug(logTag, "SocketTimeoutException caught for file " + currentPhoto, ex);
        lastError = ex;
      } catch (IOException ex) {
        Logger2.getLogger().debug(logTag, "Stream reader caught " + ex.getClass().getSimpleName()
            + " '" + ex.getMessage() + "'; retry count " + retryCount, ex);
        lastError = ex;
      }

      retryCount++;
    } while (retryCount <= maxRetries);

    // After six failed attempts, the last retryable error goes to downloadWithRetry, which decides
    // by its type whether to start the whole download again.
    throw lastError;
  }

  /**
   * Copies the response content to the file
   */
  private void copyStream(ResponseBody responseBody, FileOutputStream fileOutputStream, ProgressObserver progressObserver) throws Exception {
    try (InputStream input = responseBody.byteStream()) {
      int readBytes;

      // Reads up to 51,200 bytes at a time into the shared buffer; -1 marks the end of the body.
      while ((readBytes = input.read(getBuffer())) != -1) {
        // Pauses or cancels
        if (isEmitterDisposed() || isPaused()) {
          throw new DownloadCancelledException();
        }

        fileOutputStream.write(getBuffer(), 0, readBytes);

        // Pauses or cancels
        if (isEmitterDisposed() || isPaused()) {
          // Cancellation is checked before and after each write, and again inside onBytesRead.
          throw new DownloadCancelledException();
        }

        progressObserver.onBytesRead(readBytes);
      }

      // Flushes only on a normal end. On cancel or error the stream stays open for
      // readAndSaveContent to reuse or for downloadFile to close.
      fileOutputStream.flush();
    }
  }

  /** Returns true if the file lies inside the given directory */
  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    // Canonical paths resolve ".." and symbolic links, so "/sdcard/Pics/../x" compares as
    // "/sdcard/x".
    String dirPath = dir.getCanonicalPath();
    // The trailing separator keeps a sibling such as "/sdcard/Pics2/a" from matching
    // "/sdcard/Pics".
    if (!dirPath.endsWith(File.separator)) {
      dirPath += File.separator;
    }
    return file.getCanonicalPath().startsWith(dirPath);
  }

  /** Finds a temporary file path that does not exist yet */
  private String makeTempPath(String origPath) {
    String path;
    // Find not-existing file with such name
    int suffixRev = 0;
    do {
      StringBuilder builder = new StringBuilder();
      path = builder.append(origPath).append(FILE_TEMP_SUFFIX).append(suffixRev).toString();

      if (!(new File(path)).exists()) {
        break;
      }

      // At Integer.MAX_VALUE the search stops and returns that path even if it exists, so
      // suffixRev never overflows.
      if (suffixRev == Integer.MAX_VALUE) {
        break;
      }
      suffixRev++;
    } while (true);

    return path;
  }

  private void onDownloadStart() {
    if (isEmitterDisposed()) {
    }
  }

  private void onDownloadComplete() {
    if (isEmitterDisposed()) {
    }
  }

  private void onSkip() {
  }

  private void updateProgress(float progress) {
    if (isEmitterDisposed()) {
    }
  }

  private void onErrorHook(Throwable error) {
  }

  private void onFinished(boolean skipped) {
    if (isEmitterDisposed()) {
    }
  }

  /** Deletes the given local file */
  private void deleteFile(String filePath) {
    // Null until the first downloadFile call sets tempFilePath, for example when the connectivity
    // check fails on the first item.
    if (filePath != null) {
      Logger2.getLogger().debug(logTag, "Deleting local downloaded file: " + filePath);
      (new File(filePath)).delete();
    } else {
      Logger2.getLogger().debug(logTag, "File path not specified for deletion, skipping");
    }
  }


  /** Emitter completed */
  private void emitComplete() {
    emitter.onComplete();
  }

  /** Emitter has error */
  private void emitError(Throwable e) {
    emitter.onError(e);
  }

  private void emitStarted() {
    if (!isEmitterDisposed() && !isPaused()) {
      // Mask 11 replaces only the progress
      DownloadStatus newStatus = DownloadStatus.copy$default(currentStatus, 0, 0, 0f, null, 11, null);
      emitStatus(newStatus);
    }
  }

  /** Emits downloader status */
  private void emitProgress(float currentProgress) {
    if (!isEmitterDisposed() && !isPaused()) {
      // Mask 11 replaces only the progress
      DownloadStatus newStatus = DownloadStatus.copy$default(currentStatus, 0, 0, currentProgress, null, 11, null);
      emitStatus(newStatus);
    }
  }

  private void emitFinished() {
    if (!isEmitterDisposed() && !isPaused()) {
      // Copied into a new list rather than adding to the list held by currentStatus.
      List<String> newPathList = new ArrayList<>(currentStatus.getPhotoPathList());
      newPathList.add(origLocalFilePath);

      // Mask 5 replaces the downloaded count and the path list
      DownloadStatus newStatus =
          DownloadStatus.copy$default(currentStatus, 0,
              currentStatus.getDownloadedPhotoCount() + 1, 0f, newPathList, 5, null);
      emitStatus(newStatus);
    }
  }

  private void emitStatus(DownloadStatus status) {
    Logger2.getLogger().verbose(logTag, "Emitting download status: " + status);
    // Recorded before onNext, so the next copy$default builds on this status.
    currentStatus = status;
    emitter.onNext(status);
  }

  /**
   * Waits before a retry, checking every 10 ms for pause or cancel
   * @param delaySec delay in seconds before retry
   * @return true if download should be interrupted (pause or cancel received)
   * @throws InterruptedException
   */
  private boolean waitRetryDelay(long delaySec) throws InterruptedException {
    // A 3-second delay gives 300 divisions. The loop sleeps 10 ms, checks for cancel, and returns
    // false once currentDivision reaches 300, after 301 sleeps or about 3.01 s.
    long divisions = delaySec * 100;

    // A negative delay returns false at once; a delay of 0 still sleeps once for 10 ms.
    if (0 <= divisions) {
      long currentDivision = 0;
      while (true) {
        // Thread.sleep throws InterruptedException if the thread is interrupted, and
        // downloadWithRetry treats that as a non-retryable failure.
        Thread.sleep(10);

        if (isPaused() || isEmitterDisposed()) {
          Logger2.getLogger().debug(logTag, "Cancel detected while sleeping for delay");
          return true;
        }

        if (currentDivision != divisions) {
          currentDivision++;
        } else {
          return false;
        }
      }
    } else {
      return false;
    }
  }

  /** If we should stop downloading (download cancelled) */
  private boolean isPaused() {
    // Returns false here, so every pause check depends on disposal alone.
    return false;
  }

  private boolean isEmitterDisposed() {
    // True once the subscriber disposes; this is the cancellation signal polled throughout
    // downloading.
    return emitter.isDisposed();
  }

  private OkHttpClient getHttpClient() {
    return (OkHttpClient) httpClientLazy.getValue();
  }

  private PhotoApi getApi() {
    return (PhotoApi) apiLazy.getValue();
  }

  private OkHttpClient getDownloadClient() {
    return (OkHttpClient) downloadClientLazy.getValue();
  }

  private PhotoApi getDownloadApi() {
    return (PhotoApi) downloadApiLazy.getValue();
  }

  /** Gives access to download buffer */
  private byte[] getBuffer() {
    return (byte[]) bufferLazy.getValue();
  }


  private void onCleanup() {
  }

  /** Rethrows the given throwable without declaring it */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the checked throwable passes through without being
    // declared.
    throw (T) thrown;
  }


  /** Class to monitor progress of file reading */
  private final class ProgressObserver {

    /**
     * Taken from the first successful response, or from a later non-206 one; progress is divided
     * by it.
     */
    private final long contentLength;
    private long bytesRead;
    /**
     * Index of the last 512,000-byte boundary reported, so progress is emitted at most once per
     * boundary crossed.
     */
    private long lastReportedChunk;

    public ProgressObserver(long contentLength) {
      this.contentLength = contentLength;
    }

    public final long getBytesRead() {
      return this.bytesRead;
    }

    /**
     * Notify about each reading. Updates progress and reports about it; if paused or cancelled, cancels the downloading
     * @param readBytes number of bytes read
     */
    public final void onBytesRead(int readBytes) throws DownloadCancelledException {
        // Count bytes
        bytesRead += readBytes;

        // Check if need to update progress
        long currentChunk = bytesRead / PROGRESS_NOTIFY_BYTES;
        if (currentChunk > lastReportedChunk) {
          // With 51,200-byte reads, the tenth read brings bytesRead to 512,000, which is chunk 1,
          // and emits 0.25 for a 2,048,000-byte file.
          float downloadProgress = (float) bytesRead / contentLength;
          Logger2.getLogger().debug(logTag, "Progress " + downloadProgress);
          updateProgress(downloadProgress);
          emitProgress(downloadProgress);
          lastReportedChunk = currentChunk;
        }

        // Stop download if cancel or pause requested
        if (isPaused() || isEmitterDisposed()) {
          throw new DownloadCancelledException();
        }
    }

  }

  public static final class Companion {
    /**
     * Holds no state; the marker constructor only delegates to this private one.
     */
    private Companion() { }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

}
