/*
 * Process-wide photo helper whose static state is shared with the small handler classes in this
 * package. That state includes the Rx subscriptions of running reloads and downloads, two
 * persisted first-reload flags, a cached auth token and callbacks set by screens. Reload methods
 * check a stored Disposable before they start, and the inner callbacks or handler classes clear
 * that field when the stream ends. The class also builds authenticated Glide thumbnail requests,
 * runs downloads and copies behind progress dialogs, builds share intents and computes grid sizes
 * from the screen width and a spacing dimension.
 */
package com.evsatro.evsatro.ui.photos.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.ApiConfig;
import com.AppFlags;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.evsatro.evsatro.App;
import com.evsatro.evsatro.BaseActivity;
import com.evsatro.evsatro.tool.AppUtils;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.ui.DialogUtils;
import com.evsatro.evsatro.ui.files.helper.FileActions;
import com.evsatro.evsatro.ui.photos.ViewPagerFragment;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.evsatro.cloudikephotos.core.FamilyNotFoundException;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.albums.AlbumRepository;
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.download.DownloadStatus;
import com.evsatro.cloudikephotos.core.timeline.OperationDownloadPhotos;
import com.evsatro.cloudikephotos.core.timeline.PhotoTimeline;
import com.evsatro.cloudikephotos.core.upload.PhotoUploadManager;
import com.evsatro.cloudikephotos.core.upload.UploadConfig;
import com.evsatro.cloudikephotos.network2.Optional;
import com.evsatro.logging.Logger;
import com.app.core.AppContext;
import com.telkomsel.cloudmax.R;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class PhotosHelper {
    /**
     * Single instance. The static setters take it as an argument, and the handler classes pass it
     * in.
     */
    public static final PhotosHelper instance = new PhotosHelper();
    private static Disposable albumsSubscription;
    /**
     * Personal timeline reload in progress. It is set in doOnSubscribe and set back to null when
     * that reload ends.
     */
    private static Disposable backendSubscription;
    /**
     * Persisted through the timeline-family-reloaded preference. reloadTimeline sets it to true
     * after the first successful reload of a non-personal timeline.
     */
    private static boolean backupVideos;
    /**
     * Read from preferences the first time it is used, then kept until reset() clears it.
     */
    private static String cachedAuthToken;
    /**
     * Subscription of the current single-photo download. downloadPhoto disposes any previous one,
     * so only one such download is observed at a time.
     */
    private static Disposable downloadSubscription;
    private static Disposable familyProfileSubscription;
    /**
     * The spacing dimension is read from resources only once, then reused for the rest of the
     * process.
     */
    private static final Lazy<Integer> itemSpacingLazy = LazyKt.lazy(ItemSpacingProvider.INSTANCE);
    private static Disposable localGallerySubscription;
    /**
     * Receives true or false after the first reload of a timeline, that is, only while its
     * matching flag is still false.
     */
    private static Function1<? super Boolean, Unit> onReloadResult;
    private static Function0<Unit> onReset;
    /**
     * Non-personal timeline reload in progress. It follows the same rules as backendSubscription.
     */
    private static Disposable partialReloadSubscription;
    /**
     * Run after a delay by PendingActionRunner when onFamilyChanged is called.
     */
    private static Function0<Unit> pendingAction;
    /**
     * Persisted through the timeline-personal-reloaded preference. It becomes true after the first
     * successful reload of the personal timeline.
     */
    private static boolean syncEnabled;

    public enum OwnerType {
        PERSONAL,
        FAMILY
    }

    private PhotosHelper() {
    }

    static {
        PreferencesStore connectionPrefs;

        // The flags are loaded when the class is first used, so ConnectionManager must already
        // have a context by then.
        connectionPrefs = PreferencesStore.getInstance(ConnectionManager.getContext());
        syncEnabled = connectionPrefs.isTimelinePersonalReloaded();
        connectionPrefs = PreferencesStore.getInstance(ConnectionManager.getContext());
        backupVideos = connectionPrefs.isTimelineFamilyReloaded();
    }

    public static final void setBackendSubscription(PhotosHelper helper, Disposable subscription) {
        backendSubscription = subscription;
    }

    public static final void setSyncEnabled(PhotosHelper helper, boolean value) {
        helper.setSyncEnabled(value);
    }

    public static final void setPartialReloadSubscription(PhotosHelper helper, Disposable subscription) {
        partialReloadSubscription = subscription;
    }

    public static final void setAlbumsSubscription(PhotosHelper helper, Disposable subscription) {
        albumsSubscription = subscription;
    }

    public static final void setLocalGallerySubscription(PhotosHelper helper, Disposable subscription) {
        localGallerySubscription = subscription;
    }

    public static final void setDownloadSubscription(PhotosHelper helper, Disposable subscription) {
        downloadSubscription = subscription;
    }

    public final boolean isSyncEnabled() {
        return syncEnabled;
    }

    private final void setSyncEnabled(boolean value) {
        // The preference is written only when the value changes. Setting the same value again does
        // no I/O.
        if (syncEnabled != value) {
            syncEnabled = value;
            PreferencesStore connectionPrefs = PreferencesStore.getInstance(ConnectionManager.getContext());
            connectionPrefs.setTimelinePersonalReloaded(value);
        }
    }

    public final boolean getBackupVideos() {
        return backupVideos;
    }

    public final void setBackupVideos(boolean value) {
        // Same rule as setSyncEnabled: the preference is written only when the value changes.
        if (backupVideos != value) {
            backupVideos = value;
            PreferencesStore connectionPrefs = PreferencesStore.getInstance(ConnectionManager.getContext());
            connectionPrefs.setTimelineFamilyReloaded(value);
        }
    }

    public final String getAuthToken() {
        // When preferences return null, nothing is cached, so every call reads preferences again
        // until a token exists.
        if (cachedAuthToken == null) {
            PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
            cachedAuthToken = prefs.getAuthToken();
        }
        return cachedAuthToken;
    }

    public final void setOnReloadResult(Function1<? super Boolean, Unit> callback) {
        onReloadResult = callback;
    }

    /**
     * The stored callback accepts a Boolean supertype, so this cast only narrows the declared type
     * for callers.
     */
    @SuppressWarnings("unchecked")
    public final Function1<Boolean, Unit> getOnReloadResult() {
        return (Function1<Boolean, Unit>) onReloadResult;
    }

    public final void setOnReset(Function0<Unit> callback) {
        onReset = callback;
    }

    public final void setPendingAction(Function0<Unit> action) {
        pendingAction = action;
    }

    public final Function0<Unit> getPendingAction() {
        return pendingAction;
    }

    /**
     * Returns true only when the base URL and auth token are non-empty and the profile user id is
     * greater than 0. Only then is PhotoManager prepared and the upload config applied. Otherwise
     * it returns false without touching PhotoManager. It reads the token straight from
     * preferences, not from cachedAuthToken.
     */
    public static final boolean initPhotosBackend() {
        String backendUrl = ApiConfig.getBaseUrl();
        PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
        String authToken = prefs.getAuthToken();
        Long userId = prefs.getProfileUserId();
        boolean hasBackendUrl = backendUrl != null && backendUrl.length() != 0;
        if (hasBackendUrl) {
            boolean hasAuthToken = authToken != null && authToken.length() != 0;
            if (hasAuthToken && userId != null && userId.longValue() > 0) {
                String appUserAgent = AppContext.getUserAgent();
                PhotoManager.prepare(backendUrl, authToken, String.valueOf(userId.longValue()), appUserAgent, "");
                applyUploadConfig();
                return true;
            }
        }
        return false;
    }

    public static final void applyUploadConfig() {
        PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
        UploadConfig config = PhotoManager.getUploadManager().getConfig();
        PhotoUploadManager uploadManager = PhotoManager.getUploadManager();
        // Only the auto-upload, mobile-data and video settings come from preferences. Every other
        // field is copied from the current config.
        boolean autoUpload = prefs.isAutoUpload();
        boolean autoUploadVideo = prefs.isAutoUploadVideo();
        // The second copy argument, which setUploadThreshold fills from isMobileUploadAllowed, is
        // the inverse of the Wi-Fi-only preference. Example: Wi-Fi-only on makes it false.
        uploadManager.setConfig(config.copy(autoUpload, !prefs.isAutoUploadWifi(), config.isRoamingUploadAllowed(), config.getMinBatteryLevel(), autoUploadVideo, config.isPhotosFirst(), config.getMaxRetryCount()));
    }

    public static void setUploadThreshold(float threshold, int mask, Object unused) {
        float value = threshold;
        // Bit 1 of the mask replaces the given threshold with the default 0.3f. Example:
        // resetUploadThreshold passes 0.0f with mask 1, so 0.3f is applied.
        if ((mask & 1) != 0) {
            value = 0.3f;
        }
        setUploadThreshold(value);
    }

    public static final void setUploadThreshold(float threshold) {
        UploadConfig config = PhotoManager.getUploadManager().getConfig();
        // This keeps the auto-upload, mobile and video settings. It forces the third field
        // (roaming, per the getter used in applyUploadConfig) to true, sets the fourth (the
        // minimum battery level) to the threshold and sets photosFirst from AppFlags.uploadFlag.
        PhotoManager.getUploadManager().setConfig(config.copy(config.isAutoUploadEnabled(), config.isMobileUploadAllowed(), true, threshold, config.isVideoUploadEnabled(), AppFlags.uploadFlag, config.getMaxRetryCount()));
    }

    public static final void resetUploadThreshold() {
        setUploadThreshold(0.0f, 1, null);
    }

    public static final boolean hasFamilyId() {
        PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
        // A missing id and a non-positive id both count as having no family. FamilyProfileHandler
        // stores this value.
        Long familyId = prefs.getProfileFamilyUserId();
        if (familyId == null) {
            return false;
        }
        return familyId.longValue() > 0;
    }

    public static void reloadTimeline(PhotoTimeline timeline, boolean fullRefresh, Function0<Unit> onFinish, int mask, Object unused) {
        // Bit 4 of the mask replaces onFinish with EmptyAction, so callers can leave it out.
        reloadTimeline(timeline, fullRefresh, (mask & 4) != 0 ? EmptyAction.INSTANCE : onFinish);
    }

    /**
     * Reloads the cloud side of a timeline on the io scheduler. Only the first successful reload
     * per timeline kind sets the persisted flag and fires onReloadResult. Later reloads call only
     * onFinish.
     */
    public static final void reloadTimeline(PhotoTimeline timeline, boolean fullRefresh, final Function0<Unit> onFinish) {
        LogUtils.logInfo("PhotosHelper", "reloadBackend fullRefresh: " + fullRefresh);
        // Checked by identity: only PhotoManager's main timeline counts as personal. Any other
        // timeline uses partialReloadSubscription and backupVideos.
        final boolean personal = timeline == PhotoManager.getTimeline();
        // a timeline is not reloaded again while its previous reload is still running
        boolean reloadInProgress = personal
                ? backendSubscription != null && !backendSubscription.isDisposed()
                : partialReloadSubscription != null && !partialReloadSubscription.isDisposed();
        if (!reloadInProgress) {
            // The subscription field is set in doOnSubscribe because the Disposable that
            // subscribeBy returns is not kept. This is what makes the in-progress check above see
            // the running reload.
            Completable reload = timeline.syncCloudTimeline(fullRefresh).subscribeOn(Schedulers.io()).doOnSubscribe(new Consumer<Disposable>() {
                @Override
                public void accept(Disposable disposable) {
                    onReloadStarted(disposable);
                }

                public final void onReloadStarted(Disposable disposable) {
                    LogUtils.logInfo("PhotosHelper", "Reloading of backend started");
                    if (personal) {
                        backendSubscription = disposable;
                    } else {
                        partialReloadSubscription = disposable;
                    }
                }
            });
            SubscribersKt.subscribeBy(reload, new Function1<Throwable, Unit>() {
                @Override
                public Unit invoke(Throwable error) {
                    onReloadError(error);
                    return Unit.INSTANCE;
                }

                public final void onReloadError(Throwable error) {
                    // On failure onFinish runs first, before the subscription field is cleared. On
                    // success it runs last.
                    onFinish.invoke();
                    Function1<? super Boolean, Unit> callback;
                    if (personal) {
                        backendSubscription = null;
                        // false is reported only while the first reload has not yet succeeded.
                        // Once the flag is true, failures are only logged.
                        if (!instance.isSyncEnabled()) {
                            callback = onReloadResult;
                            if (callback != null) {
                                callback.invoke(Boolean.valueOf(false));
                            }
                        }
                    } else {
                        partialReloadSubscription = null;
                        if (!instance.getBackupVideos()) {
                            callback = onReloadResult;
                            if (callback != null) {
                                callback.invoke(Boolean.valueOf(false));
                            }
                        }
                    }
                    LogUtils.logInfo("PhotosHelper", "Reloading of backend failed: " + error.getMessage());
                }
            }, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    onReloadSucceeded();
                    return Unit.INSTANCE;
                }

                public final void onReloadSucceeded() {
                    Function1<? super Boolean, Unit> callback;
                    if (personal) {
                        backendSubscription = null;
                        // The flag is set before the callback runs, so a callback that calls
                        // isSyncEnabled already sees true.
                        if (!instance.isSyncEnabled()) {
                            instance.setSyncEnabled(true);
                            callback = onReloadResult;
                            if (callback != null) {
                                callback.invoke(Boolean.valueOf(true));
                            }
                        }
                    } else {
                        partialReloadSubscription = null;
                        if (!instance.getBackupVideos()) {
                            // Same first-success rule for non-personal timelines, with
                            // backupVideos as the flag.
                            instance.setBackupVideos(true);
                            callback = onReloadResult;
                            if (callback != null) {
                                callback.invoke(Boolean.valueOf(true));
                            }
                        }
                    }
                    onFinish.invoke();
                }
            });
        }
    }

    public static final void reloadFamily() {
        // The family observation is subscribed once and stays active. A new one starts only when
        // none exists or the previous one was disposed.
        if (familyProfileSubscription == null || familyProfileSubscription.isDisposed()) {
            Observable<Optional<FamilyItem>> families = PhotoManager.getFamilyManager().observeFamily().subscribeOn(Schedulers.io());
            familyProfileSubscription = SubscribersKt.subscribeBy(families, FamilyProfileErrorHandler.INSTANCE, EmptyAction.INSTANCE, FamilyProfileHandler.INSTANCE);
        }
        // The sync runs on every call, even when one is already running. Its results reach
        // preferences through the observation above.
        Completable familyReload = PhotoManager.getFamilyManager().sync().subscribeOn(Schedulers.io()).doOnSubscribe(FamilyReloadStartedHandler.INSTANCE);
        SubscribersKt.subscribeBy(familyReload, FamilyReloadErrorHandler.INSTANCE, FamilyReloadSucceededAction.INSTANCE);
    }

    /**
     * onFinish gets true or false once; a call made while a refresh runs joins it (the repository
     * shares a running fetch).
     */
    public static final void reloadAlbums(AlbumRepository albumRepository, final Function1<? super Boolean, Unit> onFinish) {
        Completable reload = albumRepository.refreshAlbums().subscribeOn(Schedulers.io());
        // Each call overwrites albumsSubscription without checking for a running reload. Both
        // terminal callbacks call onFinish first and then clear the field.
        albumsSubscription = SubscribersKt.subscribeBy(reload, new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable error) {
                onAlbumsError(error);
                return Unit.INSTANCE;
            }

            public final void onAlbumsError(Throwable error) {
                onFinish.invoke(Boolean.valueOf(false));
                albumsSubscription = null;
                LogUtils.logInfo("PhotosHelper", "Albums list reload FAILED");
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                onAlbumsReloaded();
                return Unit.INSTANCE;
            }

            public final void onAlbumsReloaded() {
                onFinish.invoke(Boolean.valueOf(true));
                albumsSubscription = null;
                LogUtils.logInfo("PhotosHelper", "Albums list reloaded successfully");
            }
        });
    }

    public static final void reloadLocalGallery() {
        // Skips the call while a previous local reload is still active. LocalGalleryErrorHandler
        // and LocalGalleryFinishedHandler clear the field when it ends.
        if (localGallerySubscription != null && !localGallerySubscription.isDisposed()) {
            return;
        }
        Completable reload = PhotoManager.getTimeline().syncLocalTimeline().subscribeOn(Schedulers.io()).doOnSubscribe(LocalGalleryStartedHandler.INSTANCE);
        localGallerySubscription = SubscribersKt.subscribeBy(reload, LocalGalleryErrorHandler.INSTANCE, LocalGalleryFinishedHandler.INSTANCE);
    }

    /**
     * The mask bits 4, 8 and 16 fill the defaults for tag ("PhotosHelper"), usePreview (true) and
     * useBig (false).
     */
    public static RequestBuilder<Drawable> loadThumbnail$default(PhotosHelper photosHelper, View view, PhotoItem photoItem, String tag, boolean usePreview, boolean useBig, int mask, Object unused) {
        if ((mask & 4) != 0) {
            tag = "PhotosHelper";
        }
        if ((mask & 8) != 0) {
            usePreview = true;
        }
        if ((mask & 16) != 0) {
            useBig = false;
        }
        return photosHelper.loadThumbnail(view, photoItem, tag, usePreview, useBig);
    }

    /**
     * Returns null when photoItem is null or when it has no usable local or remote URL.
     */
    public final RequestBuilder<Drawable> loadThumbnail(View view, PhotoItem photoItem, String tag, boolean usePreview, boolean useBig) {
        RequestBuilder<Drawable> request = null;
        if (photoItem != null) {
            File file;
            // An existing local file always wins over remote URLs. An empty or missing path leaves
            // file null.
            String url = photoItem.getLocalPath();
            if (url != null && url.length() != 0) {
                file = new File(url);
            } else {
                file = null;
            }
            final boolean exists = file != null && file.exists();
            if (exists) {
                url = Uri.fromFile(file).toString();
            } else if (usePreview && !useBig && photoItem.getPreviewUrl() != null && photoItem.getPreviewUrl().length() != 0) {
                url = photoItem.getPreviewUrl();
            } else if (usePreview && useBig && photoItem.getMiddleUrl() != null && photoItem.getMiddleUrl().length() != 0) {
                url = photoItem.getMiddleUrl();
            } else if (photoItem.getSmallUrl() != null && photoItem.getSmallUrl().length() != 0) {
                url = photoItem.getSmallUrl();
            } else {
                Logger.getLogger().warning(tag, "Thumbnail is not available yet for photoItem id: " + photoItem.getId() + " backendId: " + photoItem.getBackendId());
                url = null;
            }
            if (url != null && url.length() != 0) {
                // Local files load as plain file URIs. Remote URLs go through buildGlideUrl so
                // that the auth header is attached.
                request = exists ? Glide.with(view).load(url) : Glide.with(view).load(buildGlideUrl(url, getAuthToken()));
            }
        }
        return request;
    }

    public final GlideUrl buildGlideUrl(String url, String authToken) {
        if (url == null) {
            return null;
        }
        // Example: "h/p?a=1&jwt=x&b=2" becomes "h/p?a=1&b=2". When jwt is the only parameter, the
        // result is "h/p?" with nothing after the question mark.
        List<String> parts = StringsKt.split(url, new char[]{'?'}, false, 0);
        String result = parts.get(0);
        if (parts.size() > 1) {
            result = result + "?";
            // keep every query parameter except jwt
            for (String param : StringsKt.split(parts.get(1), new String[]{"&"}, false, 0)) {
                if (!"jwt".equals(StringsKt.split(param, new String[]{"="}, false, 0).get(0))) {
                    // An ampersand is added only once something follows the question mark, which
                    // avoids "?&".
                    if (StringsKt.last(result) != '?') {
                        result = result + "&";
                    }
                    result = result + param;
                }
            }
        }
        // The token goes in a request header instead of the query string. A null token is sent as
        // an empty header value.
        return new GlideUrl(result, new LazyHeaders.Builder().addHeader("Mountbit-Auth", authToken != null ? authToken : "").addHeader("User-Agent", AppContext.getUserAgent()).build());
    }

    public final void downloadPhoto(Context context, PhotoTimeline timeline, PhotoItem photoItem) {
        // A null context makes the whole call do nothing.
        if (context != null) {
            CacheDirProvider cacheDirProvider = CacheDirProvider.INSTANCE;
            OpenFileHandler openFileHandler = new OpenFileHandler(context);
            String localPath = photoItem.getLocalPath();
            // When the photo already exists locally, it is opened directly and nothing is
            // downloaded.
            if (localPath != null && localPath.length() != 0) {
                localPath = photoItem.getLocalPath();
                if (new File(localPath).exists()) {
                    localPath = photoItem.getLocalPath();
                    openFileHandler.openFile(localPath);
                    return;
                }
            }
            // This may throw when external storage is unavailable. When it returns null, the call
            // ends silently and no dialog is shown.
            String cacheDir = cacheDirProvider.createCacheDirectory();
            if (cacheDir != null) {
                OperationDownloadPhotos downloadPhotos = timeline.getCache().downloadPhotos(CollectionsKt.listOf(photoItem), cacheDir);
                AlertDialog progressDialog = DialogUtils.factory.showProgressDialog(context, context.getString(R.string.files__item__progress__downloading), R.string.common__action__cancel, true, new CancelOperationAction(timeline, downloadPhotos));
                Ref.ObjectRef<DownloadStatus> statusRef = new Ref.ObjectRef<>();
                statusRef.element = null;
                // Disposing the previous download's subscription stops its handlers, so an old
                // completion cannot open a file or clear the new subscription.
                if (downloadSubscription != null) {
                    downloadSubscription.dispose();
                }
                // Statuses are delivered on the main thread because the handlers touch the dialog
                // and start activities.
                Observable<DownloadStatus> statuses = downloadPhotos.getStatusObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                Function1<DownloadStatus, Unit> onStatus = new DownloadStatusHandler(statusRef);
                // The three handlers share statusRef: DownloadStatusHandler fills it, and
                // DownloadCompleteAction reads the last value to open the file.
                downloadSubscription = SubscribersKt.subscribeBy(statuses, new DownloadStartErrorHandler(progressDialog), new DownloadCompleteAction(progressDialog, statusRef, openFileHandler), onStatus);
            }
        }
    }

    public final Intent createShareIntent(AlbumItem albumItem) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", albumItem.getDescription());
        try {
            Intent shareIntent;
            boolean resumed;
            Lifecycle lifecycle;
            Lifecycle.State state;
            // The current activity is needed to check its lifecycle and to start the intent
            // directly.
            BaseActivity activity = App.getInstance().getCurrentActivity();
            Uri shareUri = Uri.parse(albumItem.getSharedLink());
            if (shareUri != null) {
                intent.putExtra("android.intent.extra.TEXT", shareUri.toString());
                shareIntent = FileActions.instance.createShareIntent(AppContext.getContext(), intent, CollectionsKt.arrayListOf(shareUri), FileActions.ShareType.ExtraText, null);
            } else {
                shareIntent = null;
            }
            // Only a RESUMED activity starts the intent here. A missing activity counts as not
            // resumed.
            if (activity != null && (lifecycle = activity.getLifecycle()) != null && (state = lifecycle.getCurrentState()) != null) {
                resumed = state.isAtLeast(Lifecycle.State.RESUMED);
            } else {
                resumed = false;
            }
            // the intent is handed back when it can't be started right away
            if (!resumed || shareIntent == null) {
                return shareIntent;
            }
            activity.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToastText("No apps found to share");
        }
        // null means the intent was started here, or that no app could handle it after the toast
        // was shown.
        return null;
    }

    public static void shareLink$default(PhotosHelper photosHelper, AppCompatActivity activity, String link, String subject, Function0<Unit> onFail, int mask, Object unused) {
        // Bit 8 of the mask fills onFail with NoOpAction.
        if ((mask & 8) != 0) {
            onFail = NoOpAction.INSTANCE;
        }
        photosHelper.shareLink(activity, link, subject, onFail);
    }

    public final void shareLink(AppCompatActivity activity, String link, String subject, Function0<Unit> onFail) {
        // A null link makes the call do nothing. A null subject just leaves out the subject extra.
        if (link != null) {
            Intent createShareIntent;
            boolean resumed;
            Lifecycle lifecycle;
            Lifecycle.State state;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            if (subject != null) {
                intent.putExtra("android.intent.extra.SUBJECT", subject);
            }
            try {
                Uri shareUri = Uri.parse(link);
                if (shareUri != null) {
                    intent.putExtra("android.intent.extra.TEXT", shareUri.toString());
                    createShareIntent = FileActions.instance.createShareIntent(AppContext.getContext(), intent, CollectionsKt.arrayListOf(shareUri), FileActions.ShareType.ExtraText, null);
                } else {
                    createShareIntent = null;
                }
                if (activity != null && (lifecycle = activity.getLifecycle()) != null && (state = lifecycle.getCurrentState()) != null) {
                    resumed = state.isAtLeast(Lifecycle.State.RESUMED);
                } else {
                    resumed = false;
                }
                // Unlike createShareIntent, the intent is simply dropped when the activity is not
                // resumed, and onFail does not run.
                if (resumed && createShareIntent != null && activity != null) {
                    activity.startActivityForResult(createShareIntent, 123);
                }
            } catch (ActivityNotFoundException e) {
                AppUtils.showToastText("No apps found to share");
                // onFail runs only when no app can handle the share intent.
                onFail.invoke();
            }
        }
    }

    public static void copyPhotos$default(PhotosHelper photosHelper, Context context, List<PhotoItem> list, boolean silent, Function1<? super Boolean, Unit> onFinish, int mask, Object unused) {
        // Bit 4 fills silent with false, and bit 8 fills onFinish with NoOpBooleanHandler.
        if ((mask & 4) != 0) {
            silent = false;
        }
        if ((mask & 8) != 0) {
            onFinish = NoOpBooleanHandler.INSTANCE;
        }
        photosHelper.copyPhotos(context, list, silent, onFinish);
    }

    public final void copyPhotos(Context context, List<PhotoItem> list, boolean silent, Function1<? super Boolean, Unit> onFinish) {
        // Silent mode shows no dialog, so the handlers receive a null dialog.
        AlertDialog progressDialog = silent ? null : DialogUtils.factory.showProgressDialog(context, context.getString(R.string.common__progress__copying), R.string.common__action__cancel, true, null);
        try {
            Completable copy = PhotoManager.getFamilyTimeline().getCache().copyPhotosToPersonal(list).getCompletable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            Function0<Unit> onComplete = new CopyFinishedAction(progressDialog, onFinish);
            SubscribersKt.subscribeBy(copy, new CopyErrorHandler(progressDialog, silent, onFinish), onComplete);
        } catch (FamilyNotFoundException e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!silent) {
                AppUtils.showToast(R.string.common__error__default);
            }
            onFinish.invoke(Boolean.valueOf(false));
        }
    }

    public final void copyPhotosToFamily(Context context, List<PhotoItem> list) {
        // The dialog is always shown here, since this method has no silent option.
        AlertDialog progressDialog = DialogUtils.factory.showProgressDialog(context, context.getString(R.string.common__progress__copying), R.string.common__action__cancel, true, null);
        try {
            Completable copy = PhotoManager.getTimeline().getCache().copyPhotosToFamily(list).getCompletable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            Function0<Unit> onComplete = new CopyDoneAction(progressDialog);
            SubscribersKt.subscribeBy(copy, new FamilyCopyErrorHandler(progressDialog), onComplete);
        } catch (FamilyNotFoundException e) {
            // The synchronous failure reuses the same error handler that the stream would call, so
            // both paths behave alike.
            new FamilyCopyErrorHandler(progressDialog).invoke(e);
        }
    }

    public final void downloadPhotos(Activity activity, PhotoTimeline timeline, String destinationDir, List<PhotoItem> list) {
        // A null destination also ends the call, because the rest of the method is inside this
        // check.
        if (destinationDir != null) {
            if (destinationDir.length() == 0) {
                return;
            }
            if (list == null || list.isEmpty()) {
                return;
            }
            // A null timeline or activity ends the call silently, after the checks above.
            if (timeline != null && activity != null) {
                // Each photo's share of the 0 to 100 bar. Example: 4 photos give 0.25, so each can
                // add up to 25.
                float onPhotoWeight = 1.0f / list.size();
                // The three counters start at 0 and are shared by every DownloadProgressHandler
                // call for this download.
                Ref.IntRef totalCompleted = new Ref.IntRef();
                totalCompleted.element = 0;
                Ref.IntRef lastDownloadedPhotos = new Ref.IntRef();
                lastDownloadedPhotos.element = 0;
                Ref.IntRef lastPhotoProgress = new Ref.IntRef();
                lastPhotoProgress.element = 0;
                String progressTitle = activity.getString(R.string.common__progress__saving);
                OperationDownloadPhotos download = timeline.getCache().downloadPhotos(list, destinationDir);
                // Cancelling the dialog cancels the download operation.
                AlertDialog progressDialog = DialogUtils.factory.showProgressDialog(activity, progressTitle, R.string.common__action__cancel, false, new CancelOperationAction(timeline, download));
                // The bar is looked up inside the dialog's own layout. The handler accepts null
                // when the dialog or the view is missing.
                ProgressBar progressBar = progressDialog != null ? (ProgressBar) progressDialog.findViewById(R.id.progressBar) : null;
                // Progress is delivered on the main thread because the handler updates the
                // progress bar directly.
                Observable<DownloadStatus> statuses = download.getStatusObservable().observeOn(AndroidSchedulers.mainThread());
                Function1<DownloadStatus, Unit> onProgress = new DownloadProgressHandler(lastDownloadedPhotos, lastPhotoProgress, onPhotoWeight, totalCompleted, progressBar);
                Function0<Unit> onComplete = new DismissDialogAction(progressDialog);
                SubscribersKt.subscribeBy(statuses, new DownloadErrorHandler(progressDialog, activity), onComplete, onProgress);
            }
        }
    }

    /**
     * Marks the parent fragment for update only when it is a ViewPagerFragment.
     * A null fragment or any other type is ignored.
     */
    public static final void updateViewPagerFragment(Fragment fragment, boolean updateRequired) {
        Fragment existingFragment = null;
        if (fragment != null) {
            existingFragment = fragment.getParentFragment();
        }
        if (existingFragment != null && (existingFragment instanceof ViewPagerFragment)) {
            ((ViewPagerFragment) existingFragment).setUpdateRequired(updateRequired);
        }
    }

    /**
     * Clears the cached token and sets both flags to false, which also writes the preferences. The
     * next successful reloads will fire onReloadResult again.
     */
    public final void reset() {
        cachedAuthToken = null;
        setSyncEnabled(false);
        setBackupVideos(false);
    }

    public final void resetFamilyProfile() {
        // Only the family user id is cleared here. The owner id keeps its value until
        // FamilyProfileHandler receives an empty family.
        PreferencesStore prefs = ConnectionManager.getPrefs();
        prefs.setProfileFamilyUserId(null);
        reloadFamily();
        // onReset runs after the family reload has been started, not after it finishes.
        Function0<Unit> resetCallback = onReset;
        if (resetCallback != null) {
            resetCallback.invoke();
        }
    }

    public final void onFamilyChanged(String familyId, Long changedUserId) {
        reloadFamily();
        // The pending action runs on the main thread about one second after the reload was
        // started, whether or not the reload has finished by then.
        new Handler(Looper.getMainLooper()).postDelayed(PendingActionRunner.INSTANCE, 1000L);
    }

    public final void refreshFamily() {
        reloadFamily();
    }

    public final void onFamilyIdUpdated(Long newFamilyId) {
        PreferencesStore prefs = ConnectionManager.getPrefs();
        Long id = prefs.getProfileUserId();
        // A missing profile id is treated as 0.
        long userId = id != null ? id.longValue() : 0;
        // Example: profile id 42 with newFamilyId 42 resets the family profile. A null value or
        // any other id only reloads the family.
        if (newFamilyId == null || userId != newFamilyId.longValue()) {
            reloadFamily();
        } else {
            resetFamilyProfile();
        }
    }

    /**
     * Example: screen width 1080, 3 columns and spacing 4 give (1080 - 4 * 2) / 3 = 357. A count
     * of 1 returns the full width. A count of 0 throws ArithmeticException.
     */
    public final int getColumnWidth(int count) {
        return count == 1 ? AppUtils.getScreenWidth() : (AppUtils.getScreenWidth() - getItemSpacing() * (count - 1)) / count;
    }

    public final int getAlbumItemHeight() {
        // The spacing is subtracted from the list item height dimension, both in pixels.
        return App.getInstance().getResources().getDimensionPixelSize(R.dimen.albums_list_item_height) - getItemSpacing();
    }

    public final int getItemSpacing() {
        // The first call reads the dimension through ItemSpacingProvider, and later calls reuse
        // that value.
        return itemSpacingLazy.getValue().intValue();
    }
}
