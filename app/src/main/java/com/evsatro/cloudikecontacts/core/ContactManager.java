/*
 * Holds the contact subsystem's shared state in static fields and builds network clients from it.
 * initializeWithTls stores the context, competition mode, competitor package, flags and TLS
 * settings, then creates the preferences, the four processors and one competition analyzer.
 * prepare stores the session values (base URL, token, profile id, user agent, device id), resets
 * the lazy API service and asks the backup scheduler to reschedule. createOkHttpBuilder and
 * createRetrofitBuilder read those session values and throw while not prepared. shutdown logs each
 * processor out, clears preferences and blanks the session strings.
 */
package com.evsatro.cloudikecontacts.core;

import android.content.Context;

import com.evsatro.cloudikecontacts.api.BookApi;
import com.evsatro.cloudikecontacts.network.interceptor.RoamingInterceptor;
import com.evsatro.cloudikecontacts.core.backup.BackupScheduler;
import com.evsatro.cloudikecontacts.core.backup.ContactBackupProcessor;
import com.evsatro.cloudikecontacts.core.bookfetch.ContactsRestorer;
import com.evsatro.cloudikecontacts.core.competition.CompetitionAnalyzer;
import com.evsatro.cloudikecontacts.core.competition.IntegrationAnalyzer;
import com.evsatro.cloudikecontacts.core.competition.StandaloneAnalyzer;
import com.evsatro.cloudikecontacts.core.prefs.Preferences;
import com.evsatro.cloudikecontacts.core.recover.ContactRecoverer;
import com.evsatro.logging.Logger2;

import io.reactivex.Completable;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Process-wide state. initialize must run once before any other call, and prepare must run before
 * any network builder is used. shutdown undoes prepare only.
 */
public final class ContactManager {
    /**
     * The constructor is private, so this is the only instance; instance getters are reached
     * through it, while the static getters and lifecycle methods are called on the class.
     */
    public static final ContactManager instance = new ContactManager();
    /**
     * The API service is built on first access after each prepare, from the session present then.
     */
    private static Lazy apiServiceLazy = LazyKt.lazy(ApiServiceFactory.instance);
    /**
     * Set once by initializeWithTls and never replaced, so every getRecoverProcessor call returns
     * the same object.
     */
    private static ContactRecoverer recoverProcessor;
    private static ContactsRestorer restoreProcessor;
    private static String competitorPackageName;
    public static CompetitionAnalyzer competitionAnalyzer;
    public static Preferences prefs;
    public static String baseUrl;
    /**
     * Written only by initializeWithTls and read by createOkHttpBuilder; volatile, so a reader on
     * another thread sees the stored value, which may be null.
     */
    private static volatile X509TrustManager trustManager;
    private static ContactBackupProcessor backupProcessor;
    private static BackupScheduler plannedBackupProcessor;
    private static volatile SSLSocketFactory sslSocketFactory;
    /**
     * Defaults to true, so the roaming block is off unless initialize passes false.
     */
    private static boolean trustEnabled = true;
    /**
     * Read only inside initializeWithTls, to pick the analyzer class.
     */
    private static CompetitionMode competitionMode;
    private static boolean competitorFlag;
    private static boolean initialized;
    /**
     * Gate checked by both builder methods and by prepare; prepare sets it to true and shutdown
     * sets it to false.
     */
    private static volatile boolean prepared;
    /**
     * Unset until the first prepare, so getToken throws before then; after shutdown it holds ""
     * until the next prepare.
     */
    private static String token;
    private static String userAgent;
    public static String userProfileId;
    private static volatile Context context;
    private static String deviceId;

    public enum CompetitionMode {
        STANDALONE,
        INTEGRATION
    }

    private ContactManager() {
    }

    public final boolean isPrepared() {
        return prepared;
    }

    /**
     * Throws UninitializedPropertyAccessException only if prepare has never run and nothing has
     * assigned the public field; after shutdown it returns "".
     */
    public final String getUserProfileId() {
        String str = userProfileId;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("userProfileId");
        }
        return str;
    }

    public final String getToken() {
        String str = token;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("token");
        }
        return str;
    }

    public final String getDeviceId() {
        String str = deviceId;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceId");
        }
        return str;
    }

    /**
     * Throws unless prepared. Each call returns a new builder, so callers can add to it without
     * affecting others.
     */
    public final OkHttpClient.Builder createOkHttpBuilder() {
        OkHttpClient.Builder builder;
        if (prepared) {
            String str = userAgent;
            if (str == null) {
                Intrinsics.throwUninitializedPropertyAccessException("userAgent");
            }
            // An empty userAgent, as left by shutdown, gives a plain builder.
            if (((CharSequence) str).length() == 0) {
                builder = new OkHttpClient.Builder();
            } else {
                String str2 = userAgent;
                if (str2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("userAgent");
                }
                builder = createOkHttpBuilderWithUserAgent(str2);
            }
            SSLSocketFactory sSLSocketFactory = sslSocketFactory;
            X509TrustManager x509TrustManager = trustManager;
            // A custom SSL setup is applied only when both the factory and the trust manager were
            // given. One alone is ignored.
            if (!(sSLSocketFactory == null || x509TrustManager == null)) {
                builder.sslSocketFactory(sSLSocketFactory, x509TrustManager);
            }
            // Added on every call, so each client built from this builder carries its own
            // RoamingInterceptor.
            builder.addInterceptor(new RoamingInterceptor());
            return builder;
        }
        // Thrown both before the first prepare and after shutdown.
        throw new IllegalStateException("ContactManager not prepared to work".toString());
    }

    /**
     * Throws unless prepared. Gson converts bodies and calls return RxJava2 types.
     */
    public final Retrofit.Builder createRetrofitBuilder() {
        // No OkHttpClient is attached here; unless the caller sets one, Retrofit builds a default
        // client without the interceptors from createOkHttpBuilder.
        if (prepared) {
            String url = baseUrl;
            if (url == null) {
                Intrinsics.throwUninitializedPropertyAccessException("baseUrl");
            }
            Retrofit.Builder builder = new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            Intrinsics.checkNotNullExpressionValue(builder, "Retrofit.Builder()\n     …lAdapterFactory.create())");
            return builder;
        }
        throw new IllegalStateException("ContactManager not prepared to work".toString());
    }

    /**
     * Builds a fresh builder on each call, holding only the user-agent interceptor.
     */
    private final OkHttpClient.Builder createOkHttpBuilderWithUserAgent(String agent) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(new UserAgentInterceptor(agent));
        Intrinsics.checkNotNullExpressionValue(builder, "OkHttpClient.Builder()\n \u2026ed(request)\n            }");
        return builder;
    }

    public final Context getContext() {
        Context context2 = context;
        if (context2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
        }
        return context2;
    }

    /**
     * Throws until initializeWithTls has run; shutdown clears the stored preferences but keeps
     * this object.
     */
    public static final Preferences getPrefs() {
        Preferences preferences = prefs;
        if (preferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
        }
        return preferences;
    }

    public static final ContactBackupProcessor getBackupProcessor() {
        ContactBackupProcessor contactBackupProcessor = backupProcessor;
        if (contactBackupProcessor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("backupProcessor");
        }
        return contactBackupProcessor;
    }

    public static final BackupScheduler getPlannedBackupProcessor() {
        BackupScheduler backupScheduler = plannedBackupProcessor;
        if (backupScheduler == null) {
            Intrinsics.throwUninitializedPropertyAccessException("plannedBackupProcessor");
        }
        return backupScheduler;
    }

    public static final ContactsRestorer getRestoreProcessor() {
        ContactsRestorer contactsRestorer = restoreProcessor;
        if (contactsRestorer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("restoreProcessor");
        }
        return contactsRestorer;
    }

    public static final ContactRecoverer getRecoverProcessor() {
        ContactRecoverer contactRecoverer = recoverProcessor;
        if (contactRecoverer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recoverProcessor");
        }
        return contactRecoverer;
    }

    public final String getCompetitorPackageName() {
        String str = competitorPackageName;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("competitorPackageName");
        }
        return str;
    }

    public final CompetitionAnalyzer getCompetitionAnalyzer() {
        CompetitionAnalyzer competitionAnalyzer2 = competitionAnalyzer;
        if (competitionAnalyzer2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("competitionAnalyzer");
        }
        return competitionAnalyzer2;
    }

    public final boolean getCompetitorFlag() {
        return competitorFlag;
    }

    public final boolean getTrustEnabled() {
        return trustEnabled;
    }

    /**
     * Stays true once set, because shutdown leaves it alone.
     */
    public static final boolean isInitialized() {
        return initialized;
    }

    /**
     * Same as initializeWithTls with the platform's default TLS.
     */
    public static final void initialize(Context context, CompetitionMode competitionMode, String packageName, boolean competitorFlag, boolean trustEnabled) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(competitionMode, "competitionMode");
        Intrinsics.checkNotNullParameter(packageName, "competitorPackageName");
        initializeWithTls(context, competitionMode, packageName, competitorFlag, trustEnabled, null, null);
    }

    /**
     * Both TLS arguments may be null; createOkHttpBuilder uses them only when both are present.
     */
    public static final void initializeWithTls(Context context, CompetitionMode competitionMode, String packageName, boolean competitorFlag, boolean trustEnabled, SSLSocketFactory sslSocketFactory, X509TrustManager x509TrustManager) {
        CompetitionAnalyzer standaloneAnalyzer;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(competitionMode, "competitionMode");
        Intrinsics.checkNotNullParameter(packageName, "competitorPackageName");
        // A second call is ignored entirely, including new TLS settings or a new mode.
        if (initialized) {
            Logger2.getLogger().warn("CnMgr", "ContactManager already initialized, skipping second initialization.");
            return;
        }
        // Every field is stored before any processor or analyzer is constructed.
        ContactManager.context = context;
        ContactManager.competitionMode = competitionMode;
        competitorPackageName = packageName;
        ContactManager.competitorFlag = competitorFlag;
        ContactManager.sslSocketFactory = sslSocketFactory;
        trustManager = x509TrustManager;
        ContactManager.trustEnabled = trustEnabled;
        prefs = new Preferences(context);
        backupProcessor = new ContactBackupProcessor();
        plannedBackupProcessor = new BackupScheduler();
        restoreProcessor = new ContactsRestorer();
        recoverProcessor = new ContactRecoverer();
        // This check cannot fail here, since the field was just assigned from a parameter already
        // checked for null.
        CompetitionMode mode = ContactManager.competitionMode;
        if (mode == null) {
            Intrinsics.throwUninitializedPropertyAccessException("competitionMode");
        }
        // Only INTEGRATION selects IntegrationAnalyzer; any other mode gets StandaloneAnalyzer.
        if (mode == CompetitionMode.INTEGRATION) {
            Context context3 = ContactManager.context;
            if (context3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
            }
            standaloneAnalyzer = new IntegrationAnalyzer(context3);
        } else {
            Context context4 = ContactManager.context;
            if (context4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
            }
            standaloneAnalyzer = new StandaloneAnalyzer(context4);
        }
        // Example: passing INTEGRATION gives an IntegrationAnalyzer built with the same context
        // stored above.
        competitionAnalyzer = standaloneAnalyzer;
        // Set last, so isInitialized turns true only after every processor exists.
        initialized = true;
    }

    /**
     * Needs initialize first, since it uses plannedBackupProcessor. Repeated calls are ignored
     * until shutdown clears prepared. The token is stored but not logged.
     */
    public static final void prepare(String baseUrl2, String token2, String profileId, String userAgent2, String deviceId2) {
        // Each of the five arguments is checked for null before any state changes, so a null
        // argument leaves the previous state untouched.
        Intrinsics.checkNotNullParameter(baseUrl2, "baseUrl");
        Intrinsics.checkNotNullParameter(token2, "token");
        Intrinsics.checkNotNullParameter(profileId, "profileId");
        Intrinsics.checkNotNullParameter(userAgent2, "userAgent");
        Intrinsics.checkNotNullParameter(deviceId2, "deviceId");
        // While prepared, a second call keeps the first session: prepare("a", ...) followed by
        // prepare("b", ...) leaves baseUrl as "a".
        if (!prepared) {
            Logger2.getLogger().info("CnMgr", "Preparing to work");
            Logger2.getLogger().debug("CnMgr", "baseUrl: " + baseUrl2);
            Logger2.getLogger().debug("CnMgr", "userAgent: " + userAgent2);
            Logger2.getLogger().debug("CnMgr", "userProfileId: " + profileId);
            Logger2.getLogger().debug("CnMgr", "uniqueDeviceId: " + deviceId2);
            baseUrl = baseUrl2;
            userAgent = userAgent2;
            userProfileId = profileId;
            token = token2;
            deviceId = deviceId2;
            // A new Lazy, so getApiService builds a fresh BookApi from this session's values
            // instead of returning one cached from an earlier session.
            apiServiceLazy = LazyKt.lazy(ApiServiceFactory.instance);
            // The volatile write comes after the plain field writes, so a thread that reads
            // prepared as true also sees baseUrl, userAgent and the other session values.
            prepared = true;
            // Runs after prepared is set; the builders here throw until then.
            BackupScheduler backupScheduler = plannedBackupProcessor;
            if (backupScheduler == null) {
                Intrinsics.throwUninitializedPropertyAccessException("plannedBackupProcessor");
            }
            backupScheduler.rescheduleIfNeeded();
            Logger2.getLogger().info("CnMgr", "Prepared to work");
        }
    }

    /**
     * Needs initialize first. Processors are logged out before prefs are cleared. initialized
     * stays true, so prepare can follow but initialize cannot run again.
     */
    public static final Completable shutdown() {
        // If initialize never ran, this throws before anything is logged out or cleared.
        ContactBackupProcessor contactBackupProcessor = backupProcessor;
        if (contactBackupProcessor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("backupProcessor");
        }
        // Order: backup processor, restorer, scheduler, recoverer, then preferences; an exception
        // in one step skips the steps after it and leaves prepared true.
        contactBackupProcessor.logout();
        ContactsRestorer contactsRestorer = restoreProcessor;
        if (contactsRestorer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("restoreProcessor");
        }
        contactsRestorer.onLogout();
        BackupScheduler backupScheduler = plannedBackupProcessor;
        if (backupScheduler == null) {
            Intrinsics.throwUninitializedPropertyAccessException("plannedBackupProcessor");
        }
        backupScheduler.logout();
        ContactRecoverer contactRecoverer = recoverProcessor;
        if (contactRecoverer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recoverProcessor");
        }
        contactRecoverer.logout();
        Preferences preferences = prefs;
        if (preferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
        }
        preferences.clear();
        // Fields are set to "", not null, so getters keep returning strings.
        baseUrl = "";
        userAgent = "";
        userProfileId = "";
        token = "";
        deviceId = "";
        // apiServiceLazy is not reset here, so a BookApi already built stays returned by
        // getApiService until the next prepare replaces the Lazy.
        prepared = false;
        // All work is done synchronously, before the caller subscribes.
        Completable completable = Completable.complete();
        Intrinsics.checkNotNullExpressionValue(completable, "Completable.complete()");
        return completable;
    }

    /**
     * Does not check prepared; the first call after prepare builds the service through
     * ApiServiceFactory, and later calls return that same object.
     */
    public final BookApi getApiService() {
        return (BookApi) apiServiceLazy.getValue();
    }
}
