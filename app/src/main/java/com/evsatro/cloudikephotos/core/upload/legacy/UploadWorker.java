/*
 * Uploads queued photos and videos one at a time on the calling thread. For each item it picks the
 * next one from the database, verifies and re-hashes its local file, and uploads it through either
 * a proxy or a legacy uploader. It then records the outcome as a status. run names the thread,
 * subscribes to config changes and prepares a geocoder, then loops in runUploads until the network
 * drops, the worker is cancelled or nothing qualifies. Each pass fills the shared uploaderItem,
 * which the status methods read. The status writes go through UploadDaoHelper inside database
 * transactions.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import android.location.Address;
import android.location.Geocoder;

import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.api.dto.BackendItem;
import com.evsatro.cloudikephotos.api.dto.GeoDto;
import com.evsatro.cloudikephotos.core.DeviceInRoamingException;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.combined.UploadCompAndStatus;
import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.dto.UserItem;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity;
import com.evsatro.cloudikephotos.core.upload.ChecksumCalculationCancelledException;
import com.evsatro.cloudikephotos.core.upload.FileModifiedException;
import com.evsatro.cloudikephotos.core.upload.LoadFileException;
import com.evsatro.cloudikephotos.core.upload.UploadCancelledException;
import com.evsatro.cloudikephotos.core.upload.UploadConfig;
import com.evsatro.cloudikephotos.core.upload.UploadDaoHelper;
import com.evsatro.cloudikephotos.core.upload.analyzer.UploadController;
import com.evsatro.cloudikephotos.core.upload.PhotoUploadManager.UploadExecutor;
import com.evsatro.cloudikephotos.core.upload.legacy.UploadHandler.UploaderItem;
import com.evsatro.cloudikephotos.network2.DigestHelper;
import com.evsatro.cloudikephotos.network2.NetworkMonitor;
import com.evsatro.logging.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.SubscribersKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;

public final class UploadWorker implements Runnable {
    public static final Companion Companion = new Companion();
    /**
     * Pattern with dots between the date fields and between the time fields; reachable through
     * Companion.getDateFormat.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
    /**
     * Item being processed; replaced at the start of every loop pass, then updated by selectFile
     * and shouldRetry, and read by each status-writing method through getUploaderItem.
     */
    public UploaderItem uploaderItem;
    /**
     * Log tag and thread name, for example "PhUploadWrap-3F-" for foreground uploader 3; null
     * until run sets it.
     */
    private String tag;
    private Disposable uploadConfigDisposable;
    private Geocoder geocoder;
    /**
     * Set by this worker after a cancelled checksum or an interruption; isCancelled also treats
     * the thread's interrupt flag as cancellation, and volatile makes the write visible to other
     * threads.
     */
    private volatile boolean cancelled;
    /**
     * Makes the foreground-uploader counter change at most once per run: startTracking increments
     * only when this is false, and stopTracking decrements only when it is true.
     */
    private boolean trackingStarted;
    private final int uploaderId;
    private final UploadExecutor uploaderExecutor;
    private final boolean foreground;
    /**
     * The HTTP client, API and uploaders below are built on first use by the local factory classes
     * in the constructor; the uploaders receive this worker itself.
     */
    private final Lazy httpClient;
    private final Lazy apiService;
    private final Lazy proxyUploader;
    private final Lazy oldUploader;
    private final Lazy internalUploader;
    /**
     * Starts as the default config and is replaced by every config the upload manager emits while
     * run is active; volatile so a value set from the subscription is seen by the upload loop.
     */
    private volatile UploadConfig uploadConfig;
    // delays between retries in seconds; the last one is reused for all further retries
    private final List<Long> retryDelaysSeconds;
    /**
     * Fetched through DatabaseProvider on first access, not in the constructor.
     */
    private final Lazy database;

    /**
     * Only stores settings and wraps factories in Lazy, so no network client, uploader or database
     * handle exists until the loop first needs it.
     */
    public UploadWorker(final int uploaderId, final UploadExecutor uploaderExecutor, final boolean foreground) {
        this.uploaderId = uploaderId;
        this.uploaderExecutor = uploaderExecutor;
        this.foreground = foreground;

        final class LocalHttpClient extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return create();
            }

            public final OkHttpClient create() {
                // Logs request lines and response codes under the worker's tag. The tag is read
                // per message, so run sets it before the first request.
                return PhotoManager.INSTANCE.buildHttpClientBuilder()
                        .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                            @Override
                            public final void log(String message) {
                                Logger2.getLogger().info(tag, message);
                            }
                        }).setLevel(HttpLoggingInterceptor.Level.BASIC)).build();
            }

            LocalHttpClient() {
                super(0);
            }
        }
        this.httpClient = LazyKt.lazy(new LocalHttpClient());

        final class LocalPhotoApi extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return create();
            }

            /**
             * The API is built on this worker's own client, so its requests are logged under the
             * same tag.
             */
            public final PhotoApi create() {
                return PhotoManager.INSTANCE.createRetrofitBuilder().client(getHttpClient()).build()
                        .create(PhotoApi.class);
            }

            LocalPhotoApi() {
                super(0);
            }
        }
        this.apiService = LazyKt.lazy(new LocalPhotoApi());

        final class LocalProxyUploader extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return create();
            }

            /**
             * Proxy, legacy and fake uploaders all get this worker's id and the worker itself, one
             * instance each per worker.
             */
            public final UploadProxy create() {
                return new UploadProxy(UploadWorker.this.uploaderId, UploadWorker.this);
            }

            LocalProxyUploader() {
                super(0);
            }
        }
        this.proxyUploader = LazyKt.lazy(new LocalProxyUploader());

        final class LocalOldUploader extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return create();
            }

            public final LegacyPhotoUploader create() {
                return new LegacyPhotoUploader(UploadWorker.this.uploaderId, UploadWorker.this);
            }

            LocalOldUploader() {
                super(0);
            }
        }
        this.oldUploader = LazyKt.lazy(new LocalOldUploader());

        final class LocalFakeUploader extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return create();
            }

            public final FakeUploader create() {
                return new FakeUploader(UploadWorker.this.uploaderId, UploadWorker.this);
            }

            LocalFakeUploader() {
                super(0);
            }
        }
        this.internalUploader = LazyKt.lazy(new LocalFakeUploader());

        this.uploadConfig = UploadConfig.Companion.getDefault();
        // Example: the list has six entries, so indexes 0 to 5 are valid and any retry count from
        // 6 up reuses 30.
        this.retryDelaysSeconds = CollectionsKt.listOf(new Long[]{2L, 4L, 7L, 10L, 15L, 30L});
        this.database = LazyKt.lazy(DatabaseProvider.instance);
    }

    public final boolean isForeground() {
        return foreground;
    }

    public final UploaderItem getUploaderItem() {
        return uploaderItem;
    }

    @Override
    public void run() {
        // The running-workers count is raised first and lowered in finally, so it stays balanced
        // even when runUploads throws.
        try {
            this.uploaderExecutor.getRunningWorkers().incrementAndGet();
            // Foreground workers get an F suffix: uploader 2 is "PhUploadWrap-2F-" in the
            // foreground and "PhUploadWrap-2-" in the background.
            String nameSuffix = this.foreground ? "F" : "";
            this.tag = "PhUploadWrap-" + this.uploaderId + nameSuffix + "-";
            Thread.currentThread().setName(this.tag);

            final class ConfigObserver extends Lambda implements Function1 {
                @Override
                public Object invoke(Object config) {
                    onConfigChanged((UploadConfig) config);
                    return Unit.INSTANCE;
                }

                public final void onConfigChanged(UploadConfig config) {
                    UploadWorker.this.uploadConfig = config;
                }

                ConfigObserver() {
                    super(1);
                }
            }
            // Keeps uploadConfig current for the whole run; an error from the config stream is
            // rethrown as OnErrorNotImplementedException, and the subscription is disposed in
            // finally.
            this.uploadConfigDisposable = SubscribersKt.subscribeBy(
                    PhotoManager.getUploadManager().observeConfig(), (Throwable e) -> { throw new io.reactivex.exceptions.OnErrorNotImplementedException(e); }, () -> Unit.INSTANCE, new ConfigObserver());

            // The geocoder is created once per worker and kept for later runs; without one,
            // reverseGeocode still returns a result with an empty address list.
            if (Geocoder.isPresent()) {
                if (this.geocoder == null) {
                    this.geocoder = new Geocoder(PhotoManager.INSTANCE.getContext());
                }
            } else {
                Logger2.getLogger().error(this.tag, "GeoCoder not available");
            }

            this.runUploads();
        } finally {
            this.uploadConfigDisposable.dispose();
            this.uploaderExecutor.getRunningWorkers().decrementAndGet();
        }
    }

    /**
     * Returns when the network is down, the worker is cancelled, no uploadable item is found, the
     * token has expired, the device is roaming, or file selection was cancelled or interrupted.
     * Every other failure is recorded on the item's status and the loop continues with the next
     * item.
     */
    private final void runUploads() {
        try {
            String cancelledMessage = "Upload cancelled/interrupted";
            Logger2.getLogger().verbose(this.tag, "Uploader started");
            try {
                while (true) {
                    Logger2.getLogger().info(this.tag, "Network: " + NetworkMonitor.INSTANCE.getState());
                    // Checked before each item, so losing the connection ends the run after the
                    // current item's status has been written.
                    if (!NetworkMonitor.INSTANCE.getState().isConnected()) {
                        Logger2.getLogger().verbose(this.tag, "Network disconnected detected");
                        return;
                    }

                    if (this.isCancelled()) {
                        return;
                    }

                    // A null here also covers an item that isUploadable deferred or rejected, so
                    // such a rejection ends the whole run.
                    UploadCompAndStatus nextUpload = this.selectNextPhoto();
                    if (nextUpload == null) {
                        return;
                    }

                    PhotoMasterEntity photo = nextUpload.getComposite().getPhoto();
                    PhotoAttrEntity attr = nextUpload.getComposite().getAttr();
                    UploadEntity upload = nextUpload.getComposite().getUpload();
                    Intrinsics.checkNotNull(upload);
                    // placeholder until the local file is selected
                    LocalFileEntity emptyFile = new LocalFileEntity(0L, 0L, 0L, null, null, 0L, 0L, 0L, false, false,
                            1020, null);
                    // Status the item had when it was picked; revertStatus writes it back, and
                    // selectFile may change it from INTERRUPTED to PENDING.
                    PhotoMasterEntity.UploadStatus2 originalStatus = nextUpload.getOriginalStatus();
                    this.uploaderItem = new UploaderItem(photo, attr, upload, emptyFile, originalStatus);
                    // Tracking starts with the first real item, so a run that finds nothing never
                    // touches the foreground counter.
                    this.startTracking();

                    LocalFileEntity localFile;
                    try {
                        // A null result skips the item here: its rows vanished, it became
                        // non-uploadable, it already has a backend id, or its file record was
                        // missing (already marked permanent).
                        localFile = this.selectFile();
                        if (localFile == null) {
                            continue;
                        }
                    } catch (ChecksumCalculationCancelledException e) {
                        this.revertStatus();
                        this.cancelled = true;
                        return;
                    } catch (InterruptedException e) {
                        Logger2.getLogger().debug(this.tag, "Interrupted while selecting file for " + this.uploaderItem
                                + "; " + e.getMessage(), e);
                        this.revertStatus();
                        Thread.currentThread().interrupt();
                        this.cancelled = true;
                        return;
                    } catch (Exception e) {
                        Logger2.getLogger().info(this.tag, "Error selecting file for item " + this.uploaderItem
                                + "; " + e.getMessage(), e);
                        this.markErroneous(true);
                        continue;
                    }

                    this.uploaderItem.setFile(localFile);

                    String proxyUrl;
                    try {
                        proxyUrl = PhotoManager.getUploadManager().getProxyUrl(this.getApiService());
                    } catch (Exception e) {
                        Logger2.getLogger().info(this.tag, "Error occurred when getting proxy url", e);
                        proxyUrl = null;
                    }

                    UploadHandler uploader;
                    // The proxy's URL template is set again on every pass, so a changed proxy URL
                    // takes effect for the next item.
                    if (proxyUrl != null) {
                        Logger2.getLogger().info(this.tag, "Preparing internal PROXY uploader");
                        this.getProxyUploader().setProxyUrlTemplate(proxyUrl);
                        uploader = this.getProxyUploader();
                    } else {
                        Logger2.getLogger().info(this.tag, "Preparing internal OLD uploader");
                        uploader = this.getOldUploader();
                    }

                    try {
                        try {
                            uploader.handleItem(this.uploaderItem);
                            // shouldRetry is true only for a foreground worker whose upload row is
                            // gone or not forced; otherwise the item keeps whatever status the
                            // uploader left when it is not DONE.
                            if (!PhotoMasterEntity.UploadStatus2.DONE.name().equals(this.uploaderItem.getPhoto().getUploadStatus()) && this.shouldRetry()) {
                                this.markInterrupted();
                            }
                        } catch (RuntimeException e) {
                            // wrapped failures are rethrown as their cause so the handlers below see it
                            Throwable cause = e.getCause();
                            // A wrapper without a cause is rethrown as is and reaches the generic
                            // handler below.
                            if (cause == null) {
                                throw e;
                            }
                            Logger2.getLogger().info(this.tag, "Unwrapping exception " + e + " to " + cause);
                            throw cause;
                        }
                    } catch (HttpException e) {
                        Logger2.getLogger().info(this.tag, "HttpException encountered during upload: " + e.code(), e);
                        // 204 from the proxy counts as an error even when the item is CONFIRMING.
                        if (204 == e.code() && uploader instanceof UploadProxy) {
                            this.markErroneous(true);
                            continue;
                        }

                        // 401 stops the worker and signals token expiry; the item is left
                        // INTERRUPTED.
                        if (401 == e.code()) {
                            this.markInterrupted();
                            PhotoManager.INSTANCE.getUploadController().getTokenExpired().onNext(true);
                            return;
                        }

                        // 402 refreshes the user info and requeues the item as PENDING, resetting
                        // its retry count to 0.
                        if (402 == e.code()) {
                            PhotoManager.getUserManager().refreshUserInfo();
                            this.markPending();
                            continue;
                        }

                        if (403 == e.code() && uploader instanceof UploadProxy) {
                            PhotoManager.getUploadManager().clearProxyUrl();
                            this.markPending();
                            continue;
                        }

                        // 404 requeues as PENDING for either uploader.
                        if (404 == e.code()) {
                            this.markPending();
                            continue;
                        }

                        // 409 from the proxy is a counted error, which markErroneous skips for a
                        // CONFIRMING item.
                        if (409 == e.code() && uploader instanceof UploadProxy) {
                            this.markErroneous(false);
                            continue;
                        }

                        // 413 and 417 from the proxy are permanent; from the legacy uploader they
                        // fall through to a counted error.
                        if (CollectionsKt.listOf(new Integer[]{413, 417}).contains(e.code())
                                && uploader instanceof UploadProxy) {
                            this.markPermanentError();
                            continue;
                        }

                        if (415 == e.code() && uploader instanceof UploadProxy) {
                            this.markPermanentError();
                            continue;
                        }

                        // For the legacy uploader 400 and 422 are permanent; for the proxy only
                        // 422 is, so a proxy 400 ends as a counted error.
                        if (CollectionsKt.listOf(new Integer[]{422, 400}).contains(e.code())
                                && uploader instanceof LegacyPhotoUploader) {
                            this.markPermanentError();
                            continue;
                        }

                        if (422 == e.code() && uploader instanceof UploadProxy) {
                            this.markPermanentError();
                            continue;
                        }

                        // Any other code, or a proxy-only code from the legacy uploader, is a
                        // counted error.
                        this.markErroneous(false);
                    } catch (LoadFileException e) {
                        Logger2.getLogger().info(this.tag, "Error loading local file: " + this.uploaderItem, e);
                        this.markErroneous(false);
                    } catch (FileModifiedException e) {
                        Logger2.getLogger().info(this.tag, "File was unexpectedly modified: " + this.uploaderItem, e);
                        this.markErroneous(true);
                    } catch (UploadCancelledException e) {
                        this.markInterrupted();
                    } catch (SocketTimeoutException e) {
                        Logger2.getLogger().info(this.tag, "Socket timeout caught", e);
                        this.markInterrupted();
                    } catch (DeviceInRoamingException e) {
                        Logger2.getLogger().debug(this.tag, "Photo can't be uploaded in roaming: " + this.uploaderItem, e);
                        this.markInterrupted();
                        return;
                    } catch (InterruptedIOException e) {
                        Logger2.getLogger().debug(this.tag, "Interrupted IO exception while uploading "
                                + this.uploaderItem + "; " + e.getMessage(), e);
                        this.markInterrupted();
                        Thread.currentThread().interrupt();
                        this.cancelled = true;
                    } catch (UnknownHostException e) {
                        Logger2.getLogger().debug(this.tag, "Unknown host exception while uploading "
                                + this.uploaderItem, e);
                        Logger2.getLogger().info(this.tag, String.valueOf(NetworkMonitor.INSTANCE.getState()));
                        this.revertStatus();
                    } catch (IOException e) {
                        Logger2.getLogger().info(this.tag, "IOException caught: " + e.getMessage(), e);
                        this.markErroneous(false);
                    } catch (InterruptedException e) {
                        Logger2.getLogger().debug(this.tag, "Interrupted while uploading " + this.uploaderItem
                                + "; " + e.getMessage(), e);
                        this.markInterrupted();
                        Thread.currentThread().interrupt();
                        this.cancelled = true;
                    } catch (Exception e) {
                        Logger2.getLogger().info(this.tag, "Error uploading item " + this.uploaderItem
                                + "; " + e.getMessage(), e);
                        this.markErroneous(false);
                    }
                }
            } finally {
                // Runs on every exit path, so the foreground counter is released even after a
                // return from inside the loop.
                this.stopTracking();
                Logger2.getLogger().info(this.tag, !this.isCancelled() ? "All files processed" : cancelledMessage);
                Logger2.getLogger().verbose(this.tag, "Uploader finished");
            }
        } catch (Throwable thrown) {
            // Checked exceptions, including a cause unwrapped above, leave runUploads through
            // sneakyThrow without being declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Picks the query from worker mode and config. Foreground workers take any type. Background
     * workers take photos only when video upload is off, photos then videos when photos-first is
     * on, and both together otherwise. Every result goes through isUploadable, and null means
     * nothing to upload.
     */
    private final UploadCompAndStatus selectNextPhoto() {
        PhUploadDao uploadDao = this.getDatabase().phUploadDao();
        UserItem userItem = PhotoManager.getUserManager().getUserItem();
        // Remaining quota from the cached user info; for example a limit of 10000 with 9200 used
        // gives 800, and isUploadable refreshes this before rejecting a larger item.
        long remainingStorage = userItem.getStorageLimit() - userItem.getStorageUsed();
        if (this.foreground) {
            UploadCompAndStatus nextUpload = this.getDatabase().runInTransaction(
                    new AnyTypeQuery(uploadDao, remainingStorage));
            if (this.isUploadable(nextUpload, remainingStorage)) {
                return nextUpload;
            }
        } else if (this.uploadConfig.isVideoUploadEnabled()) {
            // With photos first, the video query runs only when the photo query gave nothing
            // uploadable, including a photo that was rejected or deferred.
            if (this.uploadConfig.isPhotosFirst()) {
                UploadCompAndStatus nextUpload = this.getDatabase().runInTransaction(
                        new PhotoQuery(remainingStorage, uploadDao));
                if (this.isUploadable(nextUpload, remainingStorage)) {
                    return nextUpload;
                }

                UploadCompAndStatus nextVideo = this.getDatabase().runInTransaction(
                        new VideoQuery(remainingStorage, uploadDao));
                if (this.isUploadable(nextVideo, remainingStorage)) {
                    return nextVideo;
                }
            } else {
                UploadCompAndStatus nextUpload = this.getDatabase().runInTransaction(
                        new PhotoAndVideoQuery(remainingStorage, uploadDao));
                if (this.isUploadable(nextUpload, remainingStorage)) {
                    return nextUpload;
                }
            }
        } else {
            UploadCompAndStatus nextUpload = this.getDatabase().runInTransaction(
                    new PhotoOnlyQuery(remainingStorage, uploadDao));
            if (this.isUploadable(nextUpload, remainingStorage)) {
                return nextUpload;
            }
        }

        return null;
    }

    /**
     * Rejects null, an ERROR item whose retry time is more than one second away, and an item
     * larger than the quota even after a refresh. Each rejection of a real item passes it to
     * UploadDaoHelper.updateStatus; the first kind also schedules an upload at the retry time, and
     * the second signals low storage.
     */
    private final boolean isUploadable(final UploadCompAndStatus nextUpload, long remainingStorage) {
        if (nextUpload != null) {
            if (nextUpload.getOriginalStatus() == PhotoMasterEntity.UploadStatus2.ERROR) {
                UploadEntity upload = nextUpload.getComposite().getUpload();
                Intrinsics.checkNotNull(upload);
                // One second of slack: with nextRetryAt at now plus 800 ms the item is taken now,
                // while at now plus 5 s it is deferred and scheduled.
                if (upload.getNextRetryAt() > System.currentTimeMillis() + 1000) {
                    UploadController uploadController = PhotoManager.INSTANCE.getUploadController();
                    UploadEntity retryUpload = nextUpload.getComposite().getUpload();
                    Intrinsics.checkNotNull(retryUpload);
                    uploadController.scheduleUpload(retryUpload.getNextRetryAt());
                    this.getDatabase().runInTransaction(new Runnable() {
                        @Override
                        public final void run() {
                            UploadDaoHelper.INSTANCE.updateStatus(nextUpload, getDatabase().phUploadDao());
                        }
                    });
                    Logger2.getLogger().info(this.tag, "Photo status reverted to " + nextUpload.getOriginalStatus()
                            + " without changing retry count: " + nextUpload);
                    return false;
                }
            }

            // Compared with the cached quota first; only when the item is larger is the user info
            // refreshed and compared again, so an outdated quota alone does not reject the item.
            if (nextUpload.getComposite().getAttr().getSize() > remainingStorage) {
                PhotoManager.getUserManager().refreshUserInfo();
                UserItem userItem = PhotoManager.getUserManager().getUserItem();
                long updatedRemainingStorage = userItem.getStorageLimit() - userItem.getStorageUsed();
                if (nextUpload.getComposite().getAttr().getSize() > updatedRemainingStorage) {
                    Logger2.getLogger().info(this.tag,
                            "Any available photo in the upload queue is larger than remaining storage size. photo "
                                    + nextUpload.getComposite() + ", remaining storage size: " + updatedRemainingStorage);
                    this.getDatabase().runInTransaction(new Runnable() {
                        @Override
                        public final void run() {
                            UploadDaoHelper.INSTANCE.updateStatus(nextUpload, getDatabase().phUploadDao());
                        }
                    });
                    PhotoManager.INSTANCE.getUploadController().getLowStorage().onNext(true);
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Loops until the computed checksum agrees with the attribute row re-read from the timeline
     * DAO. Each pass loads the file record for the attr's file id and hashes the file when it is
     * readable, correcting checksum, size and modification time in the DB. Otherwise it hands the
     * record to the removal helper. It then reloads photo and attr, returns the file on a match,
     * and otherwise adopts the reloaded rows and repeats.
     */
    private final LocalFileEntity selectFile() throws ChecksumCalculationCancelledException, InterruptedException {
        final PhUploadDao uploadDao = this.getDatabase().phUploadDao();
        while (true) {
            final LocalFileEntity localFile = this.getDatabase().phUploadDao()
                    .getLocalFile(this.uploaderItem.getAttr().getFileId());
            // Kept in a Ref so ChecksumUpdateTask reads the same value; stays null when the file
            // is unreadable or hashing fails.
            final Ref.ObjectRef<String> checksum = new Ref.ObjectRef<>();
            checksum.element = null;
            // A missing file record leaves the loop for the DB-inconsistency path, which marks the
            // item permanent.
            if (localFile == null) {
                break;
            }

            final File srcFile = new File(localFile.getPath());
            // All four must hold: a zero-length file, one with no modification time, a missing
            // file or an unreadable one goes to FileUnavailableTask instead of being hashed.
            if (srcFile.length() > 0L && srcFile.lastModified() > 0L && srcFile.exists() && srcFile.canRead()) {
                try {
                    Logger2.getLogger().info(this.tag, "Calculating checksum for " + localFile);
                    checksum.element = DigestHelper.INSTANCE.toSha1String(this.calculateChecksum(srcFile));
                    Logger2.getLogger().info(this.tag, "Checksum calculated for " + localFile + ", checksum: '"
                            + checksum.element + "'");
                    // A checksum different from the attr's means the content changed; the new
                    // checksum and current length go to reassignChecksum in a transaction.
                    if (!Intrinsics.areEqual(checksum.element, this.uploaderItem.getAttr().getChecksum())) {
                        this.getDatabase().runInTransaction(
                                new ChecksumUpdateTask(localFile, checksum, srcFile, uploadDao));
                    } else {
                        long fileLength = srcFile.length();
                        // Same content but a different recorded size: the attr size is corrected
                        // in place, and an INTERRUPTED original status becomes PENDING.
                        if (fileLength != this.uploaderItem.getAttr().getSize()) {
                            Logger2.getLogger().warn(this.tag, "attr.size does not match real file size, fixing; "
                                    + this.uploaderItem + ", file: " + srcFile.getAbsolutePath()
                                    + ", file size: " + srcFile.length());
                            this.uploaderItem.getAttr().setSize(srcFile.length());
                            uploadDao.updatePhoto(this.uploaderItem.getAttr());
                            if (this.uploaderItem.getOriginalStatus() == PhotoMasterEntity.UploadStatus2.INTERRUPTED) {
                                this.uploaderItem.setOriginalStatus(PhotoMasterEntity.UploadStatus2.PENDING);
                            }
                        }
                    }

                    // The stored modification time is synced to the file's, independently of the
                    // checksum outcome.
                    if (localFile.getModifiedAt() != srcFile.lastModified()) {
                        Logger2.getLogger().warn(this.tag,
                                "localFileEntity.modifiedAt does not match real file modification time, fixing; "
                                        + this.uploaderItem + ", file: " + srcFile.getAbsolutePath()
                                        + ", file modification time: " + srcFile.lastModified());
                        localFile.setModifiedAt(srcFile.lastModified());
                        uploadDao.updateLocalFileRow(localFile);
                    }
                } catch (InterruptedIOException e) {
                    Logger2.getLogger().info(this.tag, "Interrupted during checksum calculation, "
                            + this.uploaderItem + ", local file: " + localFile);
                    throw new ChecksumCalculationCancelledException();
                } catch (IOException e) {
                    Logger2.getLogger().debug(this.tag,
                            "Error calculation checksum of local file (deleting): " + localFile, e);
                    this.getDatabase().runInTransaction(new ChecksumFailedTask(localFile, uploadDao));
                }
            } else {
                Logger2.getLogger().warn(this.tag, "File can't be accessed. lastModified: " + srcFile.lastModified()
                        + ", size: " + srcFile.length() + ", exists: " + srcFile.exists() + ", isFile: "
                        + srcFile.isFile() + ", canRead: " + srcFile.canRead() + ". " + localFile);
                this.getDatabase().runInTransaction(new FileUnavailableTask(localFile, uploadDao));
            }

            // Rows are reloaded after the writes above, so the comparison sees any checksum the
            // helper stored.
            PhotoMasterEntity newMetadata = this.getDatabase().timelineDao()
                    .findPhotoById(this.uploaderItem.getPhoto().getAutoId());
            PhotoAttrEntity newAttr = this.getDatabase().timelineDao()
                    .findPhotoAttrById(this.uploaderItem.getAttr().getAutoId());
            if (newMetadata == null || newAttr == null) {
                return null;
            }

            // Items that became non-uploadable or already have a backend id are dropped without a
            // status change.
            if (!newAttr.isUploadable()) {
                return null;
            }

            if (newMetadata.getBackendId() != null) {
                return null;
            }

            // Accept only when the stored checksum equals the one just computed; if it differs
            // from the checksum the item started with, an INTERRUPTED original status becomes
            // PENDING.
            if (Intrinsics.areEqual(newAttr.getChecksum(), checksum.element)) {
                if (!Intrinsics.areEqual(this.uploaderItem.getAttr().getChecksum(), newAttr.getChecksum())) {
                    if (this.uploaderItem.getOriginalStatus() == PhotoMasterEntity.UploadStatus2.INTERRUPTED) {
                        this.uploaderItem.setOriginalStatus(PhotoMasterEntity.UploadStatus2.PENDING);
                    }
                }

                this.uploaderItem.setPhoto(newMetadata);
                this.uploaderItem.setAttr(newAttr);
                return localFile;
            }

            // No match: take the reloaded rows and run another pass, which reads the file id from
            // the new attr.
            this.uploaderItem.setPhoto(newMetadata);
            this.uploaderItem.setAttr(newAttr);
        }

        // Reached only when the attr's file id has no file record.
        Logger2.getLogger().error(this.tag,
                "Error: DB inconsistency detected. Photo-attr refers to file record which does not exist: "
                        + this.uploaderItem);
        this.markPermanentError();
        return null;
    }

    /**
     * Streams the file through a SHA-1 digest in 32768-byte chunks, checking isCancelled before
     * every read. A 100 KiB file therefore needs at least four data reads plus a final read
     * returning -1.
     */
    private final byte[] calculateChecksum(File src) throws IOException, ChecksumCalculationCancelledException {
        MessageDigest digester = DigestHelper.getDigest$default(DigestHelper.INSTANCE, "SHA1", false, 2, null);
        byte[] data = new byte[32768];
        FileInputStream stream = new FileInputStream(src);
        Throwable primaryError = null;
        try {
            long totalRead = 0L;
            while (true) {
                if (this.isCancelled()) {
                    throw new ChecksumCalculationCancelledException();
                }

                int bytesRead = stream.read(data);
                if (bytesRead < 0) {
                    Logger2.getLogger().info(this.tag, "Total bytes read during checksum calculation " + totalRead
                            + ", file " + src.getAbsolutePath() + ", size: " + src.length());
                    break;
                }

                totalRead += bytesRead;
                digester.update(data, 0, bytesRead);
            }
        } catch (Throwable e) {
            primaryError = e;
            throw e;
        } finally {
            // closeFinally closes the stream and, when a read already failed, keeps that error as
            // the one thrown.
            CloseableKt.closeFinally(stream, primaryError);
        }

        return digester.digest();
    }

    /**
     * Requeues the item with retry count and next retry time both reset to 0.
     */
    public final void markPending() {
        this.getDatabase().runInTransaction(new Runnable() {
            @Override
            public final void run() {
                UploadDaoHelper.INSTANCE.setUploadStatus(getUploaderItem(), PhotoMasterEntity.UploadStatus2.PENDING,
                        0, 0L, getDatabase().phUploadDao());
            }
        });
        Logger2.getLogger().info(this.tag, "Photo status changed to PENDING: " + this.uploaderItem);
    }

    /**
     * Stores the backend item's data on the current item's rows through updateFromBackend, in one
     * transaction.
     */
    public final void markDone(final BackendItem mediaItem) {
        this.getDatabase().runInTransaction(new Runnable() {
            @Override
            public final void run() {
                UploadDaoHelper.INSTANCE.updateFromBackend(getUploaderItem(), mediaItem, getDatabase().phUploadDao());
            }
        });
        Logger2.getLogger().info(this.tag, "Photo marked done: " + this.uploaderItem);
    }

    /**
     * Like markPending, this resets retry count and next retry time to 0.
     */
    public final void markInterrupted() {
        this.getDatabase().runInTransaction(new Runnable() {
            @Override
            public final void run() {
                UploadDaoHelper.INSTANCE.setUploadStatus(getUploaderItem(),
                        PhotoMasterEntity.UploadStatus2.INTERRUPTED, 0, 0L, getDatabase().phUploadDao());
            }
        });
        Logger2.getLogger().info(this.tag, "Photo status changed to INTERRUPTED: " + this.uploaderItem);
    }

    /**
     * Skipped for an item whose photo is CONFIRMING unless ignoreRetries is true. Otherwise the
     * retry count rises by one. When maxRetryCount is non-zero and reached, the item becomes
     * permanent; otherwise it becomes ERROR with a retry time. Example with a maximum of 5: count
     * 3 becomes 4, ERROR at now plus 15 s, while count 4 becomes 5 and is permanent. A maximum of
     * 0 never makes the item permanent here.
     */
    private final void markErroneous(boolean ignoreRetries) {
        if (!Intrinsics.areEqual(this.uploaderItem.getPhoto().getUploadStatus(),
                PhotoMasterEntity.UploadStatus2.CONFIRMING.name()) || ignoreRetries) {
            final int retryCount = this.uploaderItem.getUpload().getRetryCount() + 1;
            if (this.uploadConfig.getMaxRetryCount() != 0 && retryCount >= this.uploadConfig.getMaxRetryCount()) {
                Logger2.getLogger().info(this.tag, "Max retry count (" + this.uploadConfig.getMaxRetryCount()
                        + ") reached for " + this.uploaderItem);
                this.markPermanentError();
            } else {
                this.getDatabase().runInTransaction(new Runnable() {
                    @Override
                    public final void run() {
                        UploadDaoHelper.INSTANCE.setUploadStatus(getUploaderItem(),
                                PhotoMasterEntity.UploadStatus2.ERROR, retryCount, computeRetryTime(retryCount),
                                getDatabase().phUploadDao());
                    }
                });
                Logger2.getLogger().info(this.tag, "Photo status changed to ERRONEOUS: " + this.uploaderItem);
            }
        }
    }

    /**
     * Clears retry count and next retry time while marking the item permanent.
     */
    private final void markPermanentError() {
        this.getDatabase().runInTransaction(new Runnable() {
            @Override
            public final void run() {
                UploadDaoHelper.INSTANCE.setUploadStatus(getUploaderItem(),
                        PhotoMasterEntity.UploadStatus2.PERMANENT_ERROR, 0, 0L, getDatabase().phUploadDao());
            }
        });
        Logger2.getLogger().info(this.tag, "Photo status changed to PERMANENT ERRONEOUS: " + this.uploaderItem);
    }

    /**
     * Writes back the original status together with the retry count and next retry time already
     * stored on the upload row, so no retry is consumed.
     */
    private final void revertStatus() {
        this.getDatabase().runInTransaction(new Runnable() {
            @Override
            public final void run() {
                UploadDaoHelper.INSTANCE.setUploadStatus(getUploaderItem(), getUploaderItem().getOriginalStatus(),
                        getUploaderItem().getUpload().getRetryCount(), getUploaderItem().getUpload().getNextRetryAt(),
                        getDatabase().phUploadDao());
            }
        });
        Logger2.getLogger().info(this.tag, "Photo status reverted to " + this.uploaderItem.getOriginalStatus()
                + " without changing retry count: " + this.uploaderItem);
    }

    /**
     * Indexed by retry count: count 1 waits 4 s, count 3 waits 10 s, and from count 5 on the wait
     * is 30 s; the result is an absolute time in milliseconds.
     */
    private final long computeRetryTime(int retryCount) {
        return System.currentTimeMillis() + (retryCount < this.retryDelaysSeconds.size()
                ? this.retryDelaysSeconds.get(retryCount)
                : CollectionsKt.last(this.retryDelaysSeconds)) * 1000;
    }

    /**
     * Returns null only for exactly (0, 0). Otherwise it returns a GeoDto filled by
     * LocationMapper, with an empty address list when there is no geocoder, the geocoder returns
     * null, or it throws IOException.
     */
    public final GeoDto reverseGeocode(double latitude, double longitude) throws IOException {
        if (latitude == 0.0 && longitude == 0.0) {
            return null;
        }

        GeoDto result = new GeoDto();
        List<Address> emptyLocations = CollectionsKt.emptyList();
        Geocoder gc = this.geocoder;
        List<Address> fromLocation;
        if (gc != null) {
            try {
                // Asks for at most one address.
                fromLocation = gc.getFromLocation(latitude, longitude, 1);
                if (fromLocation == null) {
                    fromLocation = emptyLocations;
                }
            } catch (IOException e) {
                Logger2.getLogger().error(this.tag, "GeoCoder thrown IOException: " + e.getMessage());
                fromLocation = emptyLocations;
            }
        } else {
            fromLocation = emptyLocations;
        }

        LocationMapper.INSTANCE.fillGeoAddresses(result, latitude, longitude, fromLocation);
        return result;
    }

    /**
     * Counts this worker once on the foreground uploader for the run, however many items it
     * processes.
     */
    private final void startTracking() {
        if (!this.trackingStarted) {
            PhotoManager.getUploadManager().getForegroundUploader().increment();
            this.trackingStarted = true;
        }
    }

    private final void stopTracking() {
        if (this.trackingStarted) {
            PhotoManager.getUploadManager().getForegroundUploader().decrement();
            this.trackingStarted = false;
        }
    }

    /**
     * isInterrupted does not clear the flag, so repeated checks keep reporting cancellation.
     */
    public final boolean isCancelled() {
        return Thread.currentThread().isInterrupted() || this.cancelled;
    }

    /**
     * Background workers always get false. A foreground worker reloads its upload row, stores it
     * in uploaderItem when found, and gets false only when that row is forced.
     */
    public final boolean shouldRetry() {
        if (this.foreground) {
            PhUploadDao uploadDao = this.getDatabase().phUploadDao();
            UploadEntity upload = uploadDao.getPhotoLinkById(this.uploaderItem.getUpload().getAutoId());
            if (upload == null) {
                return true;
            }

            this.uploaderItem.setUpload(upload);
            if (!upload.isForced()) {
                return true;
            }
        }
        return false;
    }

    private final OkHttpClient getHttpClient() {
        return (OkHttpClient) this.httpClient.getValue();
    }

    private final PhotoApi getApiService() {
        return (PhotoApi) this.apiService.getValue();
    }

    private final UploadProxy getProxyUploader() {
        return (UploadProxy) this.proxyUploader.getValue();
    }

    private final LegacyPhotoUploader getOldUploader() {
        return (LegacyPhotoUploader) this.oldUploader.getValue();
    }

    private final PhotoDatabase getDatabase() {
        return (PhotoDatabase) this.database.getValue();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Gives static-style access to the shared date format.
     */
    public static final class Companion {
        private Companion() {
        }

        public final SimpleDateFormat getDateFormat() {
            return UploadWorker.dateFormat;
        }
    }
}
