/*
 * Holds the file subsystem as process-wide static singletons. init or initWithSsl builds the
 * cache, manager, browser, operations, uploader, downloader and offline components, and callers
 * reach each one through static getters or the Companion. The FileManager instance keeps the
 * server address, token, profile, device and user agent set by prepare, and it hands out OkHttp
 * and Retrofit builders only after prepare; prepare also starts the uploader and downloader.
 * Network state flows from a NetworkStateReceiver into a BehaviorSubject. logout returns a
 * Completable that clears the queues and offline storage, then the Realm tables, then cached
 * files, in that order.
 */
package com.evsatro.cloudikefiles.core;

import android.content.Context;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.core.browser.FileBrowser;
import com.evsatro.cloudikefiles.core.cache.CacheManager;
import com.evsatro.cloudikefiles.core.download.FileDownloader;
import com.evsatro.cloudikefiles.core.filesystem.FileOperations;
import com.evsatro.cloudikefiles.core.offline.OfflineManager;
import com.evsatro.cloudikefiles.core.upload.FileUploader;
import com.evsatro.cloudikefiles.events.FsWsEventHandler;
import com.evsatro.cloudikefiles.fs.NetworkStateReceiver;
import com.evsatro.cloudikefiles.fs.NetworkStateReceiver.NetworkState;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public final class FileManager {
    /**
     * There is a single Companion, and its methods wrap the static accessors, so
     * FileManager.Companion.getCache() and FileManager.getCache() return the same field.
     */
    public final static Companion Companion = new Companion();
    private static FileBrowser browser;
    private static volatile X509TrustManager trustManager;
    public static OfflineManager offline;
    /**
     * Set by prepare and cleared by logout; both builder factories throw IllegalStateException
     * while it is false.
     */
    private boolean prepared;
    private String profileId;
    private String token;
    private String deviceId;
    private String baseUrl;
    private String userAgent;
    public static FsWsEventHandler wsEventHandler;
    /**
     * Replays the most recent network state to each new subscriber; the receiver subscription held
     * in networkConditionDisposable feeds it.
     */
    private BehaviorSubject<NetworkState> networkConditionSubject;
    /**
     * Disposed by logout; prepare subscribes again when it finds this disposed.
     */
    private Disposable networkConditionDisposable;
    public static CacheManager cache;
    /**
     * Becomes true once initWithSsl has assigned every component; deleteOldCacheFiles checks it
     * before touching the cache.
     */
    private static boolean initialised;
    private static volatile SSLSocketFactory sslSocketFactory;
    private static FileOperations operations;
    private static FileDownloader downloader;
    /**
     * Volatile, like the two TLS fields, so a value written on one thread is visible to readers on
     * others.
     */
    private static volatile Context context;
    // Realm configuration, created on first access
    private final static Lazy realmLazy = LazyKt.lazy(RealmFactory.INSTANCE);
    private static FileManager manager;
    private static FileUploader uploader;
    private static final DirectoryCache directoryCache = new DirectoryCache();
    /**
     * A PublishSubject, so subscribers see only sync events emitted after they subscribed.
     */
    private static final Subject<Set<String>> syncSubject = PublishSubject.create();
    private static final Subject<kotlin.Unit> syncCompleted = PublishSubject.create();
    private static final Storage storage = new Storage();
    /**
     * Replays the last token passed to prepare to late subscribers; logout emits nothing here, so
     * the old token stays the latest value.
     */
    private final BehaviorSubject<String> tokenSubject = BehaviorSubject.create();

    /**
     * The static context must be set first, because the receiver is built from it; initWithSsl
     * sets context before it constructs the manager. Network monitoring starts here, before
     * prepare is called.
     */
    public FileManager() {
        this.networkConditionSubject = BehaviorSubject.create();

        NetworkStateReceiver rx = new NetworkStateReceiver(context);
        Disposable d = Observable.create(rx).subscribe(
                new Consumer<NetworkState>() {
                    @Override
                    public final void accept(final NetworkState it) {
                        networkConditionSubject.onNext(it);
                    }
                });

        this.networkConditionDisposable = d;
    }

    public static final void setContext(Context value) {
        context = value;
    }

    public static final void setWsEventHandler(FsWsEventHandler value) {
        wsEventHandler = value;
    }

    public static final void setCache(CacheManager value) {
        cache = value;
    }

    public static final void setManager(FileManager value) {
        manager = value;
    }

    public static final void setBrowser(FileBrowser value) {
        browser = value;
    }

    public static final void setOperations(FileOperations value) {
        operations = value;
    }

    public static final void setUploader(FileUploader value) {
        uploader = value;
    }

    public static final void setDownloader(FileDownloader value) {
        downloader = value;
    }

    public static final void setOffline(OfflineManager value) {
        offline = value;
    }

    public static final void setSslSocketFactory(SSLSocketFactory value) {
        sslSocketFactory = value;
    }

    public static final void setTrustManager(X509TrustManager value) {
        trustManager = value;
    }

    public static final void setInitialised(boolean value) {
        initialised = value;
    }

    public static final FileManager getManager() {
        return manager;
    }

    public static final FileBrowser getBrowser() {
        return browser;
    }

    public static final FileOperations getOperations() {
        return operations;
    }

    public static final FileUploader getUploader() {
        return uploader;
    }

    public static final FileDownloader getDownloader() {
        return downloader;
    }

    public static final OfflineManager getOffline() {
        return offline;
    }

    public static final CacheManager getCache() {
        return cache;
    }

    public static final FsWsEventHandler getWsEventHandler() {
        return wsEventHandler;
    }

    public static final boolean isInitialised() {
        return initialised;
    }

    public static final Context getContext() {
        return context;
    }

    public static final Lazy getRealmLazy() {
        return realmLazy;
    }

    public final boolean isPrepared() {
        return this.prepared;
    }

    public final String getToken() {
        return this.token;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final String getUserId() {
        return this.profileId;
    }

    public final BehaviorSubject<String> getTokenSubject() {
        return this.tokenSubject;
    }

    public static final DirectoryCache getDirectoryCache() {
        return directoryCache;
    }

    /** Paths written or removed by each folder sync. */
    public static final Subject<Set<String>> getSyncSubject() {
        return syncSubject;
    }

    /** Signals a folder sync that found the folder empty. */
    public static final Subject<kotlin.Unit> getSyncCompleted() {
        return syncCompleted;
    }

    /**
     * Unlike getManager and getInstance, which return null before init, this fails at once with
     * IllegalStateException.
     */
    public static final FileManager requireManager() {
        if (manager == null) throw new IllegalStateException("FileManager not initialised");
        return manager;
    }

    public final BehaviorSubject<NetworkState> getNetworkConditionSubject() {
        return this.networkConditionSubject;
    }

    /**
     * Returns the same subject as getNetworkConditionSubject, exposed only as an Observable.
     */
    public final Observable<NetworkState> observeNetworkState() {
        return this.networkConditionSubject;
    }

    /**
     * Returns a fresh builder on each call; the caller adds its own settings and builds it.
     */
    public final OkHttpClient.Builder createHttpClientBuilder() {
        if (!this.prepared) {
            throw (IllegalStateException)(new IllegalStateException("FileManager not prepared to work"));
        } else {
            // An empty user agent gives a plain builder; otherwise UserAgentInterceptor stamps
            // every request. For example, prepare with userAgent "" leaves the client with no
            // interceptor.
            OkHttpClient.Builder builder = this.userAgent.length() == 0 ? new OkHttpClient.Builder() : this.buildClientBuilder(this.userAgent);
            SSLSocketFactory sslSocketFactory = FileManager.sslSocketFactory;
            X509TrustManager trustManager = FileManager.trustManager;
            // The custom TLS settings apply only when initWithSsl received both; with init both
            // stay null and OkHttp's defaults are used.
            if (sslSocketFactory != null && trustManager != null) {
                builder.sslSocketFactory(sslSocketFactory, trustManager);
            }

            return builder;
        }
    }

    public final Retrofit.Builder createRetrofitBuilder() {
        if (!this.prepared) {
            throw (IllegalStateException)(new IllegalStateException("FileManager not prepared to work"));
        } else {
            // Uses the baseUrl from prepare with Gson conversion and the RxJava2 call adapter; no
            // client is set here, so Retrofit uses its own default OkHttpClient unless the caller
            // sets one.
            Retrofit.Builder builder = (new Retrofit.Builder()).baseUrl(this.baseUrl).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            return builder;
        }
    }

    /**
     * Starts a session. It depends on init having run, because it calls the browser, uploader,
     * downloader and offline fields that init assigns.
     */
    public final void prepare(String baseUrl, String token, String profileId, String userAgent, String deviceId) {

        // A second call while prepared is ignored, so new credentials take effect only after
        // logout clears the flag.
        if (prepared) {
            return;
        }

        // After logout disposed the network subscription, a new receiver subscription feeds the
        // same subject, so existing observers keep receiving states.
        if (this.networkConditionDisposable.isDisposed()) {
            this.networkConditionDisposable = Observable.create(new NetworkStateReceiver(context)).subscribe(
                    new Consumer<NetworkState>() {
                        @Override
                        public final void accept(final NetworkState it) {
                            networkConditionSubject.onNext(it);
                        }
                    });
        }

        Logger2.getLogger().i("FileMgr", "Preparing to work");

        this.baseUrl = baseUrl;
        this.userAgent = userAgent;
        this.profileId = profileId;
        this.token = token;
        this.deviceId = deviceId;
        // Set before the components below start, so createHttpClientBuilder and
        // createRetrofitBuilder already work if any of them is called during that start-up.
        this.prepared = true;
        // Current subscribers get the new token at once, and later subscribers get it replayed.
        this.tokenSubject.onNext(token);

        Logger2.getLogger().i("FileMgr", "Prepared to work");

        browser.ensureRootDirectory();

        uploader.start();

        downloader.start();

        offline.resetSyncStorage();
    }

    /**
     * The network subscription is disposed and prepared is cleared immediately, but the clearing
     * work runs only when the returned Completable is subscribed.
     */
    public final Completable logout() {
        Logger2.getLogger().i("FileMgr", "Logging out");
        this.networkConditionDisposable.dispose();
        this.prepared = false;
        // The three clears run merged; if any of them errors, the merged Completable errors and
        // none of the doOnComplete steps run.
        CompletableSource[] sources = new CompletableSource[]{uploader.clear(), downloader.clear(), offline.clearStorage()};
        // After the merged clears complete, the steps run in chain order: Realm tables, then cache
        // and offline files, then the logout log line. An exception in one step turns completion
        // into an error, so the later steps are skipped.
        Completable completable = Completable.mergeArray(sources)
                .doOnComplete((Action)(new Action() {
            @Override
            public final void run() {
                Logger2.getLogger().d("FileMgr", "Clearing realm db");
                // The Realm from getRealm has to be closed; closeFinally closes it whether the
                // transaction succeeded or threw, and attaches any close failure as suppressed to
                // the original error.
                Closeable closeable = FileManager.this.getRealm();
                Throwable error = null;

                try {
                    Realm realm = (Realm)closeable;
                    // RealmClearAction empties the four model tables inside one transaction.
                    realm.executeTransaction(RealmClearAction.INSTANCE);
                } catch (Throwable e) {
                    error = e;
                    throw e;
                } finally {
                    CloseableKt.closeFinally(closeable, error);
                }

                Logger2.getLogger().d("FileMgr", "Realm db cleared");
            }
        }))
                .doOnComplete((Action) CacheDeleteAction.INSTANCE)
                .doOnComplete((Action) LogoutLogAction.INSTANCE);
        return completable;
    }

    /**
     * Called only by createHttpClientBuilder when the user agent is non-empty; the interceptor is
     * registered as an application interceptor.
     */
    private final OkHttpClient.Builder buildClientBuilder(String userAgent) {
        OkHttpClient.Builder builder = (new OkHttpClient.Builder())
                .addInterceptor((Interceptor)(new UserAgentInterceptor(userAgent)));
        return builder;
    }

    /**
     * Calls are serialized on the instance lock, and each call opens a Realm that the caller must
     * close, as logout does. The first call also builds the configuration through RealmFactory.
     */
    public final synchronized Realm getRealm() {
        Realm realm = Realm.getInstance(Companion.getRealmOf(Companion));
        return realm;
    }

    /**
     * Same as Companion.init, so no custom TLS settings are used.
     */
    public static final void init(Context context) {
        Companion.init(context);
    }

    public static final FileManager getInstance() {
        return manager;
    }

    public static final CacheManager getCacheInstance() {
        return cache;
    }

    public static final void deleteOldCacheFiles() throws IOException {
        Companion.deleteOldCacheFiles();
    }


    /**
     * Static facade over FileManager's fields; only initWithSsl uses its private setters.
     */
    public final static class Companion {

        private Companion() {
        }

        /**
         * Resolves the lazily built Realm configuration; the first call runs RealmFactory, which
         * opens the database file to read its stored schema version.
         */
        public static final RealmConfiguration getRealmOf(Companion companion) {
            return companion.getRealmInstance();
        }

        public final FileManager getManager() {
            return FileManager.getManager();
        }

        public final FileManager getInstance() {
            return FileManager.getManager();
        }

        public final Storage getStorage() {
            return storage;
        }

        public final FileManager getNetworkMonitor() {
            return FileManager.getManager();
        }

        public final FsWsEventHandler getFsEventHandler() {
            return FileManager.getWsEventHandler();
        }

        public final FileBrowser getBrowser() {
            return FileManager.getBrowser();
        }

        public final FileOperations getOperations() {
            return FileManager.getOperations();
        }

        public final FileUploader getUploader() {
            return FileManager.getUploader();
        }

        public final FileDownloader getDownloader() {
            return FileManager.getDownloader();
        }

        public final OfflineManager getOffline() {
            return FileManager.getOffline();
        }

        public final void setOffline(OfflineManager offline) {
            FileManager.setOffline(offline);
        }

        public final CacheManager getCache() {
            return FileManager.getCache();
        }

        public final void setCache(CacheManager cache) {
            FileManager.setCache(cache);
        }

        public final FsWsEventHandler getWsEventHandler() {
            return FileManager.getWsEventHandler();
        }

        public final void setWsEventHandler(FsWsEventHandler wsEventHandler) {
            FileManager.setWsEventHandler(wsEventHandler);
        }

        public final boolean isInitialised() {
            return FileManager.isInitialised();
        }

        public final Context getContext() {
            return FileManager.getContext();
        }

        private final RealmConfiguration getRealmInstance() {
            Lazy lazy = FileManager.getRealmLazy();
            return (RealmConfiguration)lazy.getValue();
        }

        public final void init(Context context) {
            this.initWithSsl(context, null, null);
        }

        /**
         * Replaces every component with a fresh instance on each call, and the new manager starts
         * unprepared, so prepare must be called again.
         */
        public final void initWithSsl(Context context, SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
            // The context goes first because the FileManager constructor builds its
            // NetworkStateReceiver from it.
            this.setContext(context);
            FileManager.setSslSocketFactory(sslSocketFactory);
            FileManager.setTrustManager(trustManager);
            this.setCache(new CacheManager());
            this.setManager(new FileManager());
            this.setBrowser(new FileBrowser());
            this.setOperations(new FileOperations());
            this.setUploader(new FileUploader());
            this.setDownloader(new FileDownloader());
            this.setOffline(new OfflineManager());
            this.setWsEventHandler(FsWsEventHandler.INSTANCE);
            // Set last, so isInitialised reports true only once every component has been assigned.
            this.setInitialised(true);
        }

        public final void deleteOldCacheFiles() throws IOException {
            // Before init the cache field is null, so this check avoids calling it and logs an
            // error instead.
            if (this.isInitialised()) {
                this.getCache().startOldCacheCleanup();
            } else {
                Logger2.getLogger().e("FileMgr", "deleteOldCacheFiles(): FileManager is not initialised");
            }

        }

        private final void setContext(Context context) {
            FileManager.setContext(context);
        }

        private final void setManager(FileManager manager) {
            FileManager.setManager(manager);
        }

        private final void setBrowser(FileBrowser browser) {
            FileManager.setBrowser(browser);
        }

        private final void setOperations(FileOperations operations) {
            FileManager.setOperations(operations);
        }

        private final void setUploader(FileUploader uploader) {
            FileManager.setUploader(uploader);
        }

        private final void setDownloader(FileDownloader downloader) {
            FileManager.setDownloader(downloader);
        }

        private final void setInitialised(boolean initialised) {
            FileManager.setInitialised(initialised);
        }
    }

    /** A folder listing that an operation changed: invalidating it fetches it again from the server. */
    public static final class DirectoryCache {
        /**
         * Fire-and-forget: onErrorComplete swallows fetch errors and the subscription is not kept,
         * so callers get no result or failure.
         */
        public final void invalidate(String path) {
            browser.fetchDirectory(path).onErrorComplete().subscribe();
        }
    }

    /** The storage figures: a refresh tells the observers to read them again. */
    public static final class Storage {
        private final PublishSubject<kotlin.Unit> changes = PublishSubject.create();

        /**
         * Emits Unit with no payload; only observers subscribed at that moment are notified.
         */
        public final void refresh() {
            changes.onNext(kotlin.Unit.INSTANCE);
        }

        public final PublishSubject<kotlin.Unit> getChanges() {
            return changes;
        }
    }
}
