/*
 * Application class that builds the app's global services when ProcessGuard allows it: logging,
 * the connection layer, Realm, the logbook, then the files, photos and contacts managers. If an
 * auth token is already stored, it also resumes the signed-in session. It keeps the resumed
 * BaseActivity so logout can show its progress dialog on that activity and then restart
 * MainActivity. It also exposes a lazily built wrapper context that pins this package onto service
 * intents. Both BootCompletedReceiver and OfflineNetworkStateReceiver read preferences through
 * that wrapper.
 */
package com.evsatro.evsatro;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.multidex.MultiDex;

import com.AppFlags;
import com.app.core.AppContext;
import com.evsatro.evsatro.job.MemoryCleanerJobService;
import com.evsatro.evsatro.notifications.NotificationHelper;
import com.evsatro.evsatro.tool.AppTools;
import com.evsatro.evsatro.tool.ImageCache;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.StrictModeConfig;
import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.ui.DialogUtils;
import com.evsatro.evsatro.ui.MainActivity;
import com.evsatro.evsatro.ui.contacts.common.ContactsSyncer;
import com.evsatro.evsatro.ui.files.fragments.preview.FileItemsHolder;
import com.evsatro.evsatro.ui.files.helper.FileActions;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.photos.helper.UploadLifecycleCallbacks;
import com.evsatro.evsatro.ui.photos.helper.UploadNotificationBuilder;
import com.evsatro.evsatro.ui.settings.security.SecurityController;
import com.evsatro.evsatro.websocket.WebSocketManager;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.evsatro.cloudikecleaner.core.CleanerClient;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikelogbook.manager.LogbookManager;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.init.AppInitializer;
import com.evsatro.logging.Logger2;
import com.procguard.check.ProcessGuard;
import com.telkomsel.cloudmax.R;

import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.realm.Realm;

import java.io.IOException;
import java.net.SocketException;
import java.util.Calendar;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class App extends Application {
    /**
     * Volatile so the double-checked locking in getWrappedContext never hands out a half-built
     * wrapper to another thread.
     */
    private volatile Context wrappedContext = null;
    /**
     * Set only inside the ProcessGuard branch of onCreate, so getInstance returns null in any
     * process where initialize is skipped.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    private static SSLSocketFactory sslSocketFactory;
    private static X509TrustManager trustManager;
    private static FileItemsHolder fileItemsHolder = FileItemsHolder.INSTANCE;
    private FileManager filesCore = null;
    private PhotoManager photosCore = null;
    private ContactManager contactsCore = null;

    /**
     * Registered with CleanerClient in initialize, so cleaner results are written to the logbook.
     */
    private LogCleanerListener logListener = new LogCleanerListener();

    /**
     * The shared WebSocketManager, registered in initialize to receive every activity lifecycle
     * callback.
     */
    private WebSocketManager state = WebSocketManager.instance;

    public WebSocketManager getState() {
        return state;
    }


    static {
        // Points the loading thread's context class loader at the app's loader, so libraries that
        // resolve classes through the thread context loader can find app classes.
        ClassLoader loader = App.class.getClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
    }

    public static SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }
    public static X509TrustManager getTrustManager() {
        return trustManager;
    }

    private static AppTools appTools;

    /**
     * Returns the AppTools built in initialize; it is null before then, or when ProcessGuard
     * skipped initialization.
     */
    public static AppTools getCache() {
        return appTools;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs before onCreate, so classes stored in secondary dex files can be loaded by
        // everything onCreate touches.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // ProcessGuard decides whether this process gets the full setup; other processes keep
        // instance null and skip every service below.
        if (ProcessGuard.shouldInitialize(this)){
            instance = this;
            initialize();
        }
        // This sits outside the guard, so Adjust is configured in every process, including those
        // that skipped initialize.
        AdjustAnalytics.INSTANCE.init(this);
    }

    private void initialize() {
        registerActivityLifecycleCallbacks(new SecurityController(this));
        registerActivityLifecycleCallbacks(state);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createChannels(this);
        }

        // Installed before any Rx-based work starts below, such as initConnectionAsync, so
        // undeliverable errors from that work go through this handler.
        setupRxErrorHandler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            StrictModeConfig.instance.applyPolicy();
        }

        // Logger2 must be ready before anything below calls Logger2.getLogger.
        Logger2.init(getApplicationContext(), LogUtils.getCrashlyticsLogger());
        Logger2.setDebugMode(false);

        AppContext.init(getApplicationContext());

        ConnectionManager.init(getApplicationContext());

        appTools = AppTools.create(getApplicationContext(), null);

        LogUtils.logDebug("App", "onCreate()");
        // Logs half the maximum heap in megabytes; for example, a 256 MB maxMemory gives 134217728
        // bytes, which /1024/1024 logs as 128.0.
        LogUtils.logDebug("App", "BitmapsCache> " + ((float)getBitmapCacheSize() / 1024 / 1024));

        storeAppVersion();

        AppUtils2.startBatteryMonitor(getApplicationContext());

        LogUtils.logDebug("App", "Device> hasTelephony=" + AppUtils2.hasTelephony());

        // Realm must be initialized before any Realm instance is opened by the managers set up
        // below.
        Realm.init(this);

        if (AppFlags.DEBUG_MODE) {
            registerActivityLifecycleCallbacks(new UploadLifecycleCallbacks(this));
        }

        LogbookManager.initialize(this);

        FileManager.init(this);
        // getInstance is only valid after init on the line above.
        this.filesCore = FileManager.getInstance();
        // Initializes the separate FileManager class in com.evsatro.files, which is distinct from
        // the cloudikefiles FileManager set up just above.
        com.evsatro.files.FileManager.Companion.initialize(this);

        PhotoManager.initialize(this,
                PhotoManager.CompetitionMode.STANDALONE,
                "com.evsatro.NO_COMPETITOR_APP",
                true);
        this.photosCore = PhotoManager.INSTANCE;

        // The upload manager belongs to PhotoManager, so this step has to follow
        // PhotoManager.initialize.
        PhotoManager.getUploadManager().setNotificationAdapter(new UploadNotificationBuilder(this));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {UploadNotificationBuilder.ensureNotificationChannel(this);}
        PhotosHelper.resetUploadThreshold();

        ContactManager.initialize(this, ContactManager.CompetitionMode.STANDALONE,
                "com.evsatro.NO_COMPETITOR_APP", true, true);
        this.contactsCore = ContactManager.instance;

        PreferencesStore prefs = ConnectionManager.getPrefs();
        // The remembered save directory is cleared on every launch.
        prefs.setLastUsedDirectoryPathForSaving("");
        // A stored token means the user is already signed in. The connection is started
        // asynchronously, then clearCaches starts the file, photo, family and contacts backends,
        // and finally the local gallery is reloaded.
        if (prefs.getAuthToken() != null) {
            ConnectionManager.initConnectionAsync();
            clearCaches();
            PhotosHelper.reloadLocalGallery();
        }

        // A launch date of 0 means it was never set, so the first launch records the current time
        // and resets the counter; the counter is then incremented on every initialized launch
        // below.
        if (prefs.getLaunchDate() == 0) {
            prefs.setLaunchDate(Calendar.getInstance().getTimeInMillis());
            prefs.resetLaunchCount();
        }

        com.evsatro.cloudikecleaner.core.CleanerClient.setStateListener(logListener);
        CleanerClient.DigestOptions digestOptions = new CleanerClient.DigestOptions();
        // Debug builds ask the cleaner for hex digests, while release builds use the plain digest
        // type.
        if (AppFlags.DEBUG_MODE) {
            digestOptions.type = CleanerClient.DigestOptions.DigestType.HEX_DIGEST;
        } else {
            digestOptions.type = CleanerClient.DigestOptions.DigestType.DIGEST;
        }
        com.evsatro.cloudikecleaner.core.CleanerClient.setOptions(digestOptions);

        MemoryCleanerJobService.schedule(false);

        prefs.incrementLaunchCount();

        boolean debugService = AppFlags.DEBUG_SERVICE;

        AppInitializer.Companion.init(this);
    }

    /**
     * Despite the name, this starts sessions and syncs data rather than deleting anything. It runs
     * the file session init, the photos backend init, the family reload and a contacts sync, and
     * it is also called from initialize when a token exists.
     */
    public static void clearCaches() {
        FileActions.initSessionIfCredentialsPresent();
        PhotosHelper.initPhotosBackend();
        PhotosHelper.reloadFamily();
        ContactsSyncer.syncContacts();
    }

    /**
     * Kept by activities through setCurrentActivity; the logout progress dialog is shown on it,
     * and finishLogout restarts from it.
     */
    private BaseActivity currentActivity = null;

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(BaseActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * On the main thread the teardown is moved to a new thread. From any other thread it runs
     * inline, so the caller waits for it to finish.
     */
    public void logout() {
        if (Looper.myLooper() == Looper.getMainLooper())
            new Thread() {
                @Override
                public void run() {
                    performLogout();
                }
            }.start();
        else
            performLogout();
    }

    /**
     * Both posts go to the same main-thread Handler, so showLogoutProgress always runs before
     * finishLogout. The finally block makes sure the UI is wound up even when
     * destroyConnectionOrThrow throws.
     */
    private void performLogout() {
        final Handler handler = new Handler(Looper.getMainLooper());

        try {
            handler.post(this::showLogoutProgress);

            Logger2.getLogger().debug("App", "start logging out");
            ConnectionManager.destroyConnectionOrThrow();
            Logger2.getLogger().debug("App", "connection destroyed");
        } catch (Throwable t) {
            Logger2.getLogger().error("App", "Error logging out: ", t);
        } finally {
            handler.post(this::finishLogout);
        }
    }

    private AlertDialog progressDialog;

    private void showLogoutProgress() {
        progressDialog = DialogUtils.createSimpleDialog(currentActivity, getResources().getString(R.string.settings__logout__progressMessage));
    }

    /**
     * If the current activity is resumed, the whole task is cleared with finishAffinity and
     * MainActivity is started fresh. Otherwise the process is ended with System.exit(0).
     */
    private void finishLogout() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (currentActivity != null && currentActivity.isActivityResumed()) {
            currentActivity.finishAffinity();
            currentActivity.startActivity(new Intent(currentActivity, MainActivity.class));
        } else {
            Logger2.getLogger().debug("App", "App is not in foreground");

            System.exit(0);
        }
    }

    /**
     * Double-checked locking: the first check skips the lock once the wrapper exists, and the
     * second check stops two threads that both saw null from building two wrappers.
     */
    public Context getWrappedContext() {
        if (wrappedContext != null) {
            return wrappedContext;
        }
        synchronized (this) {
            if (wrappedContext != null) {
                return wrappedContext;
            }
            wrappedContext = new ContextWrapper(super.getApplicationContext()) {

                @Override
                public ComponentName startForegroundService(Intent service) {
                    // Setting the package limits the intent to this app's own services when the
                    // caller gave only an action; an intent that already names a package is left
                    // unchanged.
                    if (service.getPackage() == null) {
                        service.setPackage(getPackageName());
                    }

                    LogUtils.logDebug("App", "Perform startForegroundService: " + service.getAction() + ". Extra: " + service.getExtras());

                    return super.startForegroundService(service);
                }

                @Override
                public ComponentName startService(Intent service) {
                    if (service.getPackage() == null) {
                        service.setPackage(getPackageName());
                    }

                    LogUtils.logDebug("App", "Perform startService: " + service.getAction() + ". Extra: " + service.getExtras());

                    return super.startService(service);
                }
            };
        }
        return wrappedContext;
    }

    /**
     * Saves the installed versionName and passes it to AppUpdateChecker. NameNotFoundException for
     * the app's own package is only printed.
     */
    private void storeAppVersion() {
        PreferencesStore store = PreferencesStore.getInstance(getApplicationContext());
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            store.setVersion(version);
            com.evsatro.evsatro.tool.AppUpdateChecker.checkForUpdate(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static int getBitmapCacheSize() {
        return (int) (Runtime.getRuntime().maxMemory() / 2);
    }

    /**
     * Drops all image-cache entries and asks the VM to collect garbage when the system reports low
     * memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.logDebug("OutOfMemory", "low memory!");
        ImageCache.trimAll(true);
        System.gc();
        LogUtils.logInfo("App", "Low memory : cache cleared");
    }

    /**
     * Global RxJava handler for errors that have no subscriber to receive them. Wrappers are
     * unwrapped first, then the error is routed by type: I/O and interrupt errors are logged at
     * debug level and dropped. NullPointerException, IllegalArgumentException,
     * IllegalStateException and UnsupportedOperationException go to the thread's
     * uncaught-exception handler. Anything else is logged as a warning. For example,
     * UndeliverableException wrapping a SocketException unwraps to the SocketException and is only
     * logged.
     */
    private void setupRxErrorHandler(){
        RxJavaPlugins.setErrorHandler(new Consumer() {
            @Override
            public void accept(Object t) throws Exception {
                handleError((Throwable) t);
            }
            public void handleError(Throwable throwable) throws Exception {
                // The two unwraps run in this order, so
                // UndeliverableException(OnErrorNotImplementedException(NPE)) ends up as the NPE
                // and takes the crash path.
                if (throwable instanceof io.reactivex.exceptions.UndeliverableException) {
                    throwable = throwable.getCause();
                }
                if (throwable instanceof OnErrorNotImplementedException && throwable.getCause() != null) {
                    throwable = throwable.getCause();
                }
                if ((throwable instanceof IOException) || (throwable instanceof SocketException)) {
                    Logger2.getLogger().debug("RxErrorHandler", "Exception caught", throwable);
                    return;
                }
                if (throwable instanceof InterruptedException) {
                    Logger2.getLogger().debug("RxErrorHandler", "Exception caught", throwable);
                    return;
                }
                if ((throwable instanceof NullPointerException) || (throwable instanceof IllegalArgumentException)) {
                    // Hands the error to the same handler an uncaught throw on this thread would
                    // reach, rather than swallowing it.
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                    return;
                }
                if (throwable instanceof IllegalStateException) {
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                    return;
                }
                if (throwable instanceof UnsupportedOperationException) {
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                    return;
                }
                LogUtils.logDebugWithThrowable("App", "Undeliverable exception received, not sure what to do", throwable);
                Logger2.getLogger().warn("RxErrorHandler", "Undeliverable exception received, not sure what to do", throwable);
            }
        });
    }

    /**
     * Logs each cleaning in the logbook: the files removed, the bytes freed and when.
     */
    private class LogCleanerListener implements CleanerClient.StateListener {
        @Override
        public void onStateChanged(int count, long bytes, long time) {
            // LogbookManager.initialize runs in initialize before this listener is registered, so
            // the shared instance already exists when callbacks arrive.
            LogbookManager.getSharedInstance()
                    .logLocalStorageCleaned(count, bytes, time);
        }
    }

}
