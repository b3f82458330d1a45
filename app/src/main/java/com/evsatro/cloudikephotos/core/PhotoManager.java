/*
 * Holds the photo subsystem's process-wide state in static fields, reached through one INSTANCE.
 * initializeWithTrust (or initialize) builds the personal and family databases, preferences,
 * timelines, album repositories and controllers once. prepare then stores the session's base URL,
 * token, profile id, user agent and device id and starts scanning. Only after prepare do
 * buildHttpClientBuilder and createRetrofitBuilder work. logout cancels work at once and returns a
 * Completable whose completion resets the session, so prepare can run again. A boolean isFamily
 * argument picks the family instance over the personal one.
 */
package com.evsatro.cloudikephotos.core;

import android.content.Context;
import android.os.Build;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.core.albums.AlbumRepository;
import com.evsatro.cloudikephotos.core.prefs.AppPreferences;
import com.evsatro.cloudikephotos.core.user.UserManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.deletedphotos.PhotoMgrMigration34To35;
import com.evsatro.cloudikephotos.core.family.FamilyRepository;
import com.evsatro.cloudikephotos.core.timeline.PhotoTimeline;
import com.evsatro.cloudikephotos.core.timeline.ScanController;
import com.evsatro.cloudikephotos.core.upload.PhotoUploadManager;
import com.evsatro.cloudikephotos.core.upload.analyzer.UploadController;
import com.evsatro.cloudikephotos.core.websocket.WsEventHandler;
import com.evsatro.cloudikephotos.network.RoamingInterceptor;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public final class PhotoManager {
    /**
     * initializeWithTrust stores and logs this value and getCompetitionMode returns it; no code in
     * this class branches on it.
     */
    public enum CompetitionMode {
        STANDALONE, INTEGRATION
    }

    /**
     * Sole instance; its instance methods read and write the same static fields, so every caller
     * shares one state.
     */
    public static final PhotoManager INSTANCE = new PhotoManager();
    /**
     * Carries true from the start of logout until PhotoManagerLogoutAction finishes the reset. As
     * a BehaviorSubject starting at false, it gives each new subscriber the current value first.
     */
    private static final BehaviorSubject<Boolean> logoutState = BehaviorSubject.createDefault(false);

    /**
     * Assigned by initializeWithTrust; prepare and logout read these fields directly, so both
     * require initialization to have completed.
     */
    public static ScanController scanController;
    public static UploadController uploadController;
    public static WsEventHandler wsEventHandler;

    private PhotoManager() {

    }

    /**
     * Null before the first prepare, set by prepare or setBaseUrl, and set to the empty string by
     * PhotoManagerLogoutAction.
     */
    public static String baseUrl;
    private static CompetitionMode competitionMode;
    private static String competitorPackageName;
    /**
     * Copied from initializeWithTrust. When false, rescheduleBackgroundScans only logs a line, and
     * stopTimelineScans never reaches the timeline.
     */
    private static boolean backgroundScansEnabled = false;
    /**
     * Read only by buildHttpClientBuilder, where an empty value skips the User-Agent interceptor.
     */
    private static String userAgent;
    private static String userProfileId;
    private static String deviceId;
    private static String token;
    /**
     * Written by FamilyIdConsumer from the family stream's subscriber thread. It is volatile so
     * readers on other threads see the latest value. Null or blank makes the family branches of
     * getPrefs and getProfileId throw.
     */
    private static volatile String familyId;
    /**
     * Gate for both network builders: prepare sets it true, and setPrepared resets it to false at
     * the end of logout.
     */
    private static volatile boolean prepared = false;
    /**
     * Logout never resets this flag, so a completed initialization is not repeated while prepare
     * may run once per session.
     */
    private static boolean initialized = false;

    private static volatile Context context;

    /**
     * Both databases are assigned once in initializeWithTrust; getDatabase picks one by its flag.
     */
    private static volatile PhotoDatabase personalDb;
    private static volatile PhotoDatabase familyDb;

    /**
     * Both stay null unless initializeWithTrust received them; buildHttpClientBuilder applies them
     * only as a pair.
     */
    private static volatile SSLSocketFactory sslSocketFactory;
    private static volatile X509TrustManager trustManager;

    private static AppPreferences personalPrefs;
    private static AppPreferences familyPrefs;

    private static PhotoTimeline timeline;
    private static PhotoTimeline familyTimeline;

    private static AlbumRepository albums;
    private static AlbumRepository familyAlbums;

    public static FamilyRepository familyManager;

    private static PhotoUploadManager uploadManager;

    public static UserManager userManager;

    /**
     * Subscription that keeps familyId in step with the family repository from initialization
     * onward.
     */
    private static Disposable familyDisposable;

    /**
     * Created when the class loads and never replaced, so liveData returns the same object for a
     * given flag in every session.
     */
    private static final PhotoLiveData personalLiveData = new PhotoLiveData(false);
    private static final PhotoLiveData familyLiveData = new PhotoLiveData(true);

    /**
     * True between prepare and the completion of logout's reset step.
     */
    public final boolean isPrepared() {
        return prepared;
    }

    /**
     * Rejects null; PhotoManagerLogoutAction uses it to blank the URL.
     */
    public final void setBaseUrl(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        baseUrl = value;
    }

    /**
     * Throws UninitializedPropertyAccessException only before the first prepare; after logout it
     * returns the empty string.
     */
    public final String getBaseUrl() {
        String url = baseUrl;
        if(url != null) {
            return url;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("baseUrl");
            throw null;
        }
    }

    /**
     * Returns the token from prepare; after logout it returns "" instead of throwing.
     */
    public final String getToken() {
        String currentToken = token;
        if(currentToken != null) {
            return currentToken;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("token");
            throw null;
        }
    }

    /**
     * Returns the context passed to initializeWithTrust, kept for the life of the process; throws
     * before initialization.
     */
    public final Context getContext() {
        Context currentContext = context;
        if(currentContext != null) {
            return currentContext;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
    }

    /**
     * True selects the family database, false the personal one. Either way it throws
     * UninitializedPropertyAccessException if initializeWithTrust has not run.
     */
    public final PhotoDatabase getDatabase(boolean isFamily) {
        PhotoDatabase database;
        if (isFamily) {
            database = familyDb;
            if (database == null) {
                Intrinsics.throwUninitializedPropertyAccessException("familyDb");
                throw null;
            }
        } else {
            database = personalDb;
            if (database == null) {
                Intrinsics.throwUninitializedPropertyAccessException("personalDb");
                throw null;
            }
        }
        return database;
    }

    /**
     * Throws IllegalStateException unless prepare has run and logout has not reset it since. The
     * builder comes back unbuilt, so callers can add their own settings. Application interceptors
     * run in the order they were added, so the user-agent interceptor, when present, runs before
     * RoamingInterceptor.
     */
    public final OkHttpClient.Builder buildHttpClientBuilder() {
        if(!prepared) {
            throw new IllegalStateException("PhotoManager not prepared to work".toString());
        } else {
            String agent = userAgent;
            if (agent == null) {
                Intrinsics.throwUninitializedPropertyAccessException("userAgent");
                throw null;
            }
            // An empty user agent gets a plain builder with no header rewriting. Any other value
            // goes through createHttpClientBuilder, which attaches UserAgentInterceptor.
            OkHttpClient.Builder builder = agent.length() == 0 ? new OkHttpClient.Builder() : this.createHttpClientBuilder(agent);
            SSLSocketFactory factory = sslSocketFactory;
            X509TrustManager trustManager = PhotoManager.trustManager;
            // Custom TLS is applied only when both the factory and the trust manager reached
            // initializeWithTrust. With initialize both are null, so OkHttp's defaults stay.
            if(factory != null && trustManager != null) {
                builder.sslSocketFactory(factory, trustManager);
            }

            builder.addInterceptor((Interceptor)(new RoamingInterceptor()));
            return builder;
        }
    }

    /**
     * Uses the same prepared check as buildHttpClientBuilder, then sets the base URL, a Gson
     * converter and an RxJava 2 call adapter. No client is attached here. Without client(...),
     * Retrofit builds a default OkHttpClient that lacks the interceptors from
     * buildHttpClientBuilder.
     */
    public final Retrofit.Builder createRetrofitBuilder() {
        if(!prepared) {
            throw new IllegalStateException("PhotoManager not prepared to work".toString());
        } else {
            Retrofit.Builder builder = new Retrofit.Builder();
            String url = baseUrl;
            if(url == null) {
                Intrinsics.throwUninitializedPropertyAccessException("baseUrl");
                throw null;
            }

            builder = builder.baseUrl(url)
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            Intrinsics.checkNotNullExpressionValue(builder, "Retrofit.Builder()\n     …lAdapterFactory.create())");
            return builder;
        }
    }

    /**
     * Starts a fresh builder with UserAgentInterceptor attached; only buildHttpClientBuilder calls
     * it, and only with a non-empty agent.
     */
    private OkHttpClient.Builder createHttpClientBuilder(String userAgent) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Interceptor interceptor = (Interceptor)(new UserAgentInterceptor(userAgent));
        OkHttpClient.Builder result = builder.addInterceptor(interceptor);
        Intrinsics.checkNotNullExpressionValue(result, "OkHttpClient.Builder()\n …ed(request)\n            }");
        return result;
    }

    /**
     * Personal prefs exist from initialization on. Family prefs are returned only while familyId
     * is non-blank; otherwise this throws IllegalStateException, whereas getProfileId throws
     * FamilyNotFoundException for the same case.
     */
    public final AppPreferences getPrefs(boolean isFamily) {
        if(!isFamily) {
            AppPreferences prefs = personalPrefs;
            if(personalPrefs == null) {
                Intrinsics.throwUninitializedPropertyAccessException("personalPrefs");
                throw null;
            } else {
                return prefs;
            }
        } else {
            String familyIdValue = familyId;
            // XOR with true negates the blank test. For familyId "42", false ^ true gives true and
            // the family prefs are returned; for null or "  ", true ^ true gives false and the
            // else branch throws.
            if((familyIdValue == null || StringsKt.isBlank((CharSequence)familyIdValue) ? true : false) ^ true) {
                AppPreferences prefs = familyPrefs;
                if(familyPrefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("familyPrefs");
                    throw null;
                } else {
                    return prefs;
                }
            } else {
                throw new IllegalStateException("Family Id not set".toString());
            }
        }
    }

    /**
     * These static getters throw UninitializedPropertyAccessException when called before
     * initializeWithTrust. Logout clears none of these fields; it only replaces userManager with a
     * new object.
     */
    public static final PhotoTimeline getTimeline() {
        PhotoTimeline result = timeline;
        if(timeline == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeline");
            throw null;
        } else {
            return result;
        }
    }

    public static final PhotoTimeline getFamilyTimeline() {
        PhotoTimeline result = familyTimeline;
        if(familyTimeline == null) {
            Intrinsics.throwUninitializedPropertyAccessException("familyTimeline");
            throw null;
        } else {
            return result;
        }
    }

    public static final AlbumRepository getAlbums() {
        AlbumRepository result = albums;
        if(albums == null) {
            Intrinsics.throwUninitializedPropertyAccessException("albums");
            throw null;
        } else {
            return result;
        }
    }

    public static final AlbumRepository getFamilyAlbums() {
        AlbumRepository result = familyAlbums;
        if(familyAlbums == null) {
            Intrinsics.throwUninitializedPropertyAccessException("familyAlbums");
            throw null;
        } else {
            return result;
        }
    }

    public static final FamilyRepository getFamilyManager() {
        FamilyRepository result = familyManager;
        if(familyManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("familyManager");
            throw null;
        } else {
            return result;
        }
    }

    public final ScanController getScanController() {
        ScanController result = scanController;
        if(scanController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scanController");
            throw null;
        } else {
            return result;
        }
    }

    public final UploadController getUploadController() {
        UploadController result = uploadController;
        if(uploadController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("uploadController");
            throw null;
        } else {
            return result;
        }
    }

    public static final PhotoUploadManager getUploadManager() {
        PhotoUploadManager result = uploadManager;
        if(uploadManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("uploadManager");
            throw null;
        } else {
            return result;
        }
    }

    public static final UserManager getUserManager() {
        UserManager result = userManager;
        if(userManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("userManager");
            throw null;
        } else {
            return result;
        }
    }

    public static final WsEventHandler getWsEventHandler() {
        WsEventHandler result = wsEventHandler;
        if(wsEventHandler == null) {
            Intrinsics.throwUninitializedPropertyAccessException("wsEventHandler");
            throw null;
        } else {
            return result;
        }
    }

    public final PhotoLiveData liveData(boolean isFamily) {
        return isFamily ? familyLiveData : personalLiveData;
    }

    public final BehaviorSubject<Boolean> getLogoutState() {
        return logoutState;
    }

    public final CompetitionMode getCompetitionMode() {
        CompetitionMode result = competitionMode;
        if(competitionMode == null) {
            Intrinsics.throwUninitializedPropertyAccessException("competitionMode");
            throw null;
        } else {
            return result;
        }
    }

    public final String getCompetitorPackageName() {
        String result = competitorPackageName;
        if(competitorPackageName == null) {
            Intrinsics.throwUninitializedPropertyAccessException("competitorPackageName");
            throw null;
        } else {
            return result;
        }
    }

    /**
     * Entry point without custom TLS: both TLS arguments go through as null, so HTTP clients keep
     * the platform defaults.
     */
    public static final void initialize(Context context,
                                  CompetitionMode competitionMode,
                                  String competitorPackageName,
                                  boolean enableBackgroundScans) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(competitionMode, "competitionMode");
        Intrinsics.checkNotNullParameter(competitorPackageName, "competitorPackageName");
        initializeWithTrust(context, competitionMode, competitorPackageName, enableBackgroundScans, null, null);
    }

    /**
     * Must run before prepare and before any getter. Only the first completed call takes effect;
     * later calls log a warning and return, ignoring all their arguments, TLS settings included.
     */
    public static final void initializeWithTrust(Context context,
                                           CompetitionMode competitionMode,
                                           String competitorPackageName,
                                           boolean enableBackgroundScans,
                                           SSLSocketFactory sslSocketFactory,
                                           X509TrustManager trustManager) {
        RoomDatabase database;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(competitionMode, "competitionMode");
        Intrinsics.checkNotNullParameter(competitorPackageName, "competitorPackageName");

        // prevent multiple initializations
        if (initialized) {
            Logger2.getLogger().warn("PhMgr", "PhotoManager already initialized, skipping second initialization.");
            return;
        }


        // initialized stays false until the last line, so if a constructor below throws, a later
        // call runs the whole setup again.
        PhotoManager.context = context;
        PhotoManager.competitionMode = competitionMode;
        PhotoManager.competitorPackageName = competitorPackageName;
        Logger2.getLogger().info("PhMgr", "Competition mode: " +competitionMode);
        Logger2.getLogger().info("PhMgr", "Competitor package: '" + competitorPackageName + "'");
        PhotoManager.backgroundScansEnabled = enableBackgroundScans;
        PhotoManager.sslSocketFactory = sslSocketFactory;
        PhotoManager.trustManager = trustManager;
        // Personal and family photos live in two separate database files that share the
        // PhotoDatabase schema and the same 34-to-35 migration.
        database = Room.databaseBuilder(context,
                PhotoDatabase.class,
                "evsatro_personal_photos.db")
                .addMigrations(PhotoMgrMigration34To35.getMigration())
                .build();
        Intrinsics.checkNotNullExpressionValue(database, "Room.databaseBuilder(con" +
                "…_35)\n            .build()");
        personalDb = (PhotoDatabase) database;

        database = Room.databaseBuilder(context,
                PhotoDatabase.class,
                "evsatro_family_photos.db")
                .addMigrations(PhotoMgrMigration34To35.getMigration())
                .build();
        Intrinsics.checkNotNullExpressionValue(database, "Room.databaseBuilder(con" +
                "…_35)\n            .build()");
        familyDb = (PhotoDatabase) database;
        // The boolean marks the family variant throughout: false for personal, true for family.
        personalPrefs = new AppPreferences(context, false);
        familyPrefs = new AppPreferences(context, true);

        timeline = new PhotoTimeline(false);
        familyTimeline = new PhotoTimeline(true);
        albums = new AlbumRepository(false);
        familyAlbums = new AlbumRepository(true);
        // familyManager must be assigned before the next line, because getFamilyManager throws
        // while it is null.
        familyManager = new FamilyRepository();
        // From here on, each family emission updates familyId through FamilyIdConsumer, and the
        // family branches of getPrefs and getProfileId depend on that value.
        familyDisposable = getFamilyManager().observeFamily().subscribe((Consumer) FamilyIdConsumer.INSTANCE);
        uploadManager = new PhotoUploadManager();
        userManager = new UserManager();
        scanController = new ScanController(context);
        uploadController = new UploadController(context);
        wsEventHandler = WsEventHandler.INSTANCE;
        // Set only after every component exists, so a true isInitialized means each getter above
        // returns without throwing.
        initialized = true;
    }

    /**
     * Requires initializeWithTrust first, since it reads personalPrefs, timeline, scanController
     * and uploadManager. While already prepared it returns at once and ignores the new
     * credentials. After logout's reset it accepts a fresh session.
     */
    public static final void prepare(String baseUrl,
                                  String token,
                                  String profileId,
                                  String userAgent,
                                  String deviceId) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(profileId, "profileId");
        Intrinsics.checkNotNullParameter(userAgent, "userAgent");
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        if (prepared) {
            return;
        }
        Logger2.getLogger().info("PhMgr", "Preparing to work");
        Logger2.getLogger().debug("PhMgr", "baseUrl: " + baseUrl);
        Logger2.getLogger().debug("PhMgr", "userAgent: " + userAgent);
        Logger2.getLogger().debug("PhMgr", "userProfileId: "+ profileId);
        Logger2.getLogger().debug("PhMgr", "uniqueDeviceId: " + deviceId);
        PhotoManager.baseUrl = baseUrl;
        PhotoManager.userAgent = userAgent;
        userProfileId = profileId;
        PhotoManager.token = token;
        PhotoManager.deviceId = deviceId;
        // prepared turns true before the scan and upload steps below, so buildHttpClientBuilder
        // already succeeds if anything they start calls it.
        prepared = true;
        Logger2.getLogger().info("PhMgr", "Prepared to work");
        INSTANCE.rescheduleBackgroundScans();
        // Media changes start local scans while the session lasts; logout deactivates it.
        scanController.activate();
        PhotoUploadManager uploadsManager = uploadManager;
        if(uploadsManager != null) {
            // Pushes the upload manager's current config through its subject, so that subscribers
            // receive it again when the session starts.
            uploadsManager.getConfigSubject().onNext(uploadsManager.getConfig());
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("uploadManager");
            throw null;
        }
    }

    /**
     * Compares the stored background scan version with the current version, 1. Stored 0 means
     * renewal is required. Stored 1 with no scan running means it reschedules. Stored 1 with a
     * scan running leaves things as they are. To reschedule, it cancels the timeline scan, then
     * either triggers a scan (API 24, Android 7.0, or later) or schedules a periodic one (older
     * versions), and records version 1.
     */
    private final void rescheduleBackgroundScans() {
        boolean reschedule = false;
        if (backgroundScansEnabled) {
            AppPreferences prefs = personalPrefs;
            if(prefs != null) {
                int prevVersion = prefs.getBackgroundScanVersion();
                Logger2.getLogger().info("PhMgr", "Last background scans version: "+prevVersion+"; current scans version: 1");
                if (prevVersion >= 1) {
                    PhotoTimeline timeline = PhotoManager.timeline;
                    if(timeline == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("timeline");
                        throw null;
                    }

                    if (!timeline.isScanRunning()) {
                        Logger2.getLogger().info("PhMgr", "Background scans finished - rescheduling is required");
                        reschedule = true;
                    }
                } else {
                    Logger2.getLogger().info("PhMgr", "Background scans scheduling renewal is required");
                    reschedule = true;
                }

                if (reschedule) {
                    stopTimelineScans();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        PhotoTimeline scanTimeline = PhotoManager.timeline;
                        if(scanTimeline == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("timeline");
                            throw null;
                        }

                        scanTimeline.triggerScan();
                    } else {
                        PhotoTimeline scanTimeline = PhotoManager.timeline;
                        if(scanTimeline == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("timeline");
                            throw null;
                        }


                        scanTimeline.schedulePeriodicScan();
                    }
                    // Recording the version only after scheduling means a later prepare that finds
                    // a scan running skips this work.
                    AppPreferences updatedPrefs = personalPrefs;
                    if(updatedPrefs != null) {
                        updatedPrefs.setBackgroundScanVersion(1);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("personalPrefs");
                        throw null;
                    }
                } else {
                    Logger2.getLogger().info("PhMgr", "Background scans scheduling is up-to-date");
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("personalPrefs");
                throw null;
            }
        } else {
            Logger2.getLogger().info("PhMgr", "Background scans disabled during initialization");
        }
    }

    /**
     * Triggers a timeline scan on API 24 and above. Below that it does nothing and leaves any
     * periodic scan scheduled earlier untouched.
     */
    public final void rescheduleTimelineScans() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PhotoTimeline scanTimeline = timeline;
            if(scanTimeline != null) {
                scanTimeline.triggerScan();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("timeline");
                throw null;
            }
        }
    }

    /**
     * Cancels the personal timeline scan only when background scans were enabled at
     * initialization.
     */
    private final void stopTimelineScans() {
        if (backgroundScansEnabled) {
            PhotoTimeline scanTimeline = timeline;
            if (scanTimeline == null) {
                Intrinsics.throwUninitializedPropertyAccessException("timeline");
                throw null;
            }
            scanTimeline.cancelScan();
        }
    }

    /**
     * The family id comes from the family stream and may be missing, so null or blank throws
     * FamilyNotFoundException. The personal id from prepare throws only before the first prepare
     * and is "" after logout.
     */
    public final String getProfileId(boolean isFamily) {
        boolean missing = false;
        String result;
        if(isFamily) {
            result = familyId;
            String profileId = familyId;
            if(profileId != null && !StringsKt.isBlank((CharSequence)profileId)) {
                missing = false;
            } else {
                missing = true;
            }

            if(missing) {
                throw new FamilyNotFoundException("Family Id not set");
            } else {
                return result;
            }
        } else {
            String profileId = userProfileId;
            if(userProfileId == null) {
                Intrinsics.throwUninitializedPropertyAccessException("userProfileId");
                throw null;
            } else {
                return profileId;
            }
        }
    }

    /**
     * Runs in two phases. Up to the return, everything runs synchronously on the caller's thread.
     * logoutState goes true and local scanning is deactivated. Background scans are cancelled,
     * both timelines stop syncing and drop their caches, and both album repositories cancel
     * refreshes, fetches and data sources. Family operations are disposed. The returned
     * Completable is lazy: the uploader stop and the state reset happen only once it is
     * subscribed.
     */
    public static final Completable logout() {
        Logger2.getLogger().info("PhMgr", "Logging out");
        // Emitted first, so observers see the logout before any of the cancellations below.
        logoutState.onNext(true);
        ScanController controller = scanController;
        if (controller == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scanController");
            throw null;
        }
        controller.deactivate();
        INSTANCE.stopTimelineScans();
        PhotoTimeline photoTimeline = timeline;
        if(timeline == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeline");
            throw null;
        } else {
            photoTimeline.cancelSync();
            photoTimeline = timeline;
            if(timeline == null) {
                Intrinsics.throwUninitializedPropertyAccessException("timeline");
                throw null;
            } else {
                photoTimeline.getCache().clear();
                photoTimeline = familyTimeline;
                if(familyTimeline == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("familyTimeline");
                    throw null;
                } else {
                    photoTimeline.cancelSync();
                    photoTimeline = familyTimeline;
                    if(familyTimeline == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("familyTimeline");
                        throw null;
                    } else {
                        photoTimeline.getCache().clear();
                        AlbumRepository albumsRepo = albums;
                        if(albums == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("albums");
                            throw null;
                        } else {
                            albumsRepo.cancelRefresh();
                            albumsRepo = albums;
                            if(albums == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("albums");
                                throw null;
                            } else {
                                albumsRepo.cancelAlbumFetches();
                                albumsRepo = albums;
                                if(albums == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("albums");
                                    throw null;
                                } else {
                                    albumsRepo.getDataSourceFactory().cancelAll();
                                    albumsRepo = familyAlbums;
                                    if(familyAlbums == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("familyAlbums");
                                        throw null;
                                    } else {
                                        albumsRepo.cancelRefresh();
                                        albumsRepo = familyAlbums;
                                        if(familyAlbums == null) {
                                            Intrinsics.throwUninitializedPropertyAccessException("familyAlbums");
                                            throw null;
                                        } else {
                                            albumsRepo.cancelAlbumFetches();
                                            albumsRepo = familyAlbums;
                                            if(familyAlbums == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("familyAlbums");
                                                throw null;
                                            } else {
                                                albumsRepo.getDataSourceFactory().cancelAll();
                                                FamilyRepository family = familyManager;
                                                if(family == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("familyManager");
                                                    throw null;
                                                }
                                                family.getOperations().dispose();
                                                PhotoUploadManager photoUploadsMgr = uploadManager;
                                                if(uploadManager == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("uploadManager");
                                                    throw null;
                                                } else {
                                                    // On subscription, on an io thread, the uploader
                                                    // stops, a 200 ms timer elapses, then
                                                    // PhotoManagerLogoutAction resets state and
                                                    // LoggedOutAction logs. doOnComplete actions run in
                                                    // the order chained. If stopUploader errors, neither
                                                    // action runs and logoutState stays true.
                                                    Completable completable = photoUploadsMgr.stopUploader()
                                                            .andThen((CompletableSource)Completable.timer(200L, TimeUnit.MILLISECONDS))
                                                            .doOnComplete((Action) PhotoManagerLogoutAction.INSTANCE)
                                                            .doOnComplete((Action) LoggedOutAction.INSTANCE)
                                                            .subscribeOn(Schedulers.io());
                                                    Intrinsics.checkNotNullExpressionValue(completable, "uploadManager.stopUpload…scribeOn(Schedulers.io())");
                                                    return completable;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static final AppPreferences getPersonalPrefs() {
        AppPreferences result = personalPrefs;
        if(personalPrefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("personalPrefs");
            throw null;
        } else {
            return result;
        }
    }

    public static final AppPreferences getFamilyPrefs() {
        AppPreferences result = familyPrefs;
        if(familyPrefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("familyPrefs");
            throw null;
        } else {
            return result;
        }
    }

    /**
     * Only reports the flag; unlike isPrepared, it does not change at logout.
     */
    public static final boolean isInitialized() {
        return initialized;
    }

    /**
     * Called by FamilyIdConsumer on each family emission; null means no family, after which family
     * lookups throw.
     */
    public static final void setFamilyId(PhotoManager manager, String fid) {
        familyId = fid;
    }

    /**
     * Used by PhotoManagerLogoutAction. Setting false lets prepare run again and makes the network
     * builders throw until it does.
     */
    public static final void setPrepared(PhotoManager manager, boolean p) {
        prepared = p;
    }

    /**
     * PhotoManagerLogoutAction passes "" here so that the session strings are blanked rather than
     * nulled.
     */
    public static final void setUserAgent(PhotoManager manager, String uA) {
        userAgent = uA;
    }

    public static final void setUserProfileId(PhotoManager manager, String profID) {
        userProfileId = profID;
    }

    public static final void setToken(PhotoManager manager, String t) {
        token = t;
    }

    public static final void setDeviceId(PhotoManager manager, String devID) {
        deviceId = devID;
    }
}
