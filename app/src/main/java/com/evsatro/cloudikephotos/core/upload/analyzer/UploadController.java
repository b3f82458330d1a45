/*
 * Keeps the upload status current by merging many reactive sources: readiness, storage, token,
 * permission and logout flags, the battery, connection and competition analyzers, upload config,
 * database observers and trigger subjects. Every emission makes updateStatus rebuild an
 * UploadStatus from the latest value of each source and publish it to the upload manager, all on
 * one HandlerThread scheduler so recomputes run one at a time. Emissions from the first source
 * group also start or stop the regular and force uploaders by matching reasons against
 * warningStatuses and pausingStatuses, while the permission and upload-count group only
 * republishes. scheduleUpload arms one timer for the earliest requested time, and its firing
 * pushes uploadTrigger, which feeds back into the first group. retryTimestamp and timer are shared
 * between scheduleUpload, its timer callback and updateStatus, which cancels the timer on
 * LOGGING_OUT or TOKEN_EXPIRED.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import android.content.Context;
import android.os.HandlerThread;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.timeline.PhotoTimeline;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;
import com.evsatro.cloudikephotos.core.upload.competition.CompetitionStatusSource;
import com.evsatro.cloudikephotos.core.upload.competition.IntegrationCompetitionAnalyzer;
import com.evsatro.cloudikephotos.core.upload.competition.StandaloneCompetitionAnalyzer;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import unnamed.PermissionsKt;

public final class UploadController {
    public static final Companion Companion = new Companion(null);
    /**
     * Any of these reasons in a status stops the force uploader in updateStatus.
     * STORAGE_PERMISSION_NOT_GRANTED and AUTO_UPLOAD_DISABLED are absent, so with only those
     * reasons the force uploader keeps running while the regular one stops.
     */
    private static final List<UploadStatus.Reason> pausingStatuses = CollectionsKt.listOf(new UploadStatus.Reason[]{UploadStatus.Reason.BACKEND_NOT_READ, UploadStatus.Reason.LOCAL_GALLERY_NOT_READ, UploadStatus.Reason.ANOTHER_APP_INSTALLED, UploadStatus.Reason.NO_CONNECTION, UploadStatus.Reason.CONNECTION_ROAMING, UploadStatus.Reason.LOW_CLOUD_STORAGE, UploadStatus.Reason.TOKEN_EXPIRED, UploadStatus.Reason.LOGGING_OUT});
    /**
     * Any overlap with the status reasons stops the regular uploader. Since it holds every reason
     * but LOW_CLOUD_STORAGE, a status whose only reason is LOW_CLOUD_STORAGE keeps the regular
     * uploader running but stops the force one.
     */
    private static final List<UploadStatus.Reason> warningStatuses;
    /**
     * Starts false, so BACKEND_NOT_READ is in every status until a caller pushes true. Each push,
     * even a repeated value, recomputes with upload control.
     */
    private final BehaviorSubject<Boolean> backendReady;
    /**
     * Analyzer whose current statuses list is copied first into every status; its emissions also
     * trigger a recompute.
     */
    private final BatteryConditionAnalyzer backendUploader;
    /**
     * Pending one-shot timer armed by scheduleUpload. It is disposed when a sooner timestamp
     * replaces it, or on logout or token expiry.
     */
    private Disposable timer;
    /**
     * Starts false, adding LOCAL_GALLERY_NOT_READ until a caller pushes true.
     */
    private final BehaviorSubject<Boolean> localGalleryReady;
    /**
     * Analyzer whose reasons follow the battery analyzer's in each status; its emissions also
     * trigger a recompute.
     */
    private final ConnectionConditionAnalyzer localUploader;
    /**
     * True adds LOW_CLOUD_STORAGE. Because of distinctUntilChanged in the source list, pushing the
     * same value twice recomputes only once.
     */
    private final BehaviorSubject<Boolean> lowStorage;
    /**
     * True adds TOKEN_EXPIRED, which also cancels the pending upload timer in updateStatus.
     */
    private final BehaviorSubject<Boolean> tokenExpired;
    /**
     * Seeded from a real permission check at construction; false adds
     * STORAGE_PERMISSION_NOT_GRANTED. It feeds only the status-only pipeline, so a change
     * republishes the status without starting or stopping uploaders.
     */
    private final BehaviorSubject<Boolean> permissionGranted;
    /**
     * Pushing Unit forces a full recompute with upload control. The default value lets
     * combineLatest count it as emitted from the start.
     */
    private final BehaviorSubject<Unit> refreshTrigger;

    /**
     * Thread whose looper backs scheduler. Both pipelines run on it, so updateStatus and its
     * database queries never overlap.
     */
    private HandlerThread uploadThread;
    private Scheduler scheduler;
    /**
     * The default Unit makes it count as emitted for combineLatest; any later push recomputes with
     * upload control.
     */
    private final BehaviorSubject<Unit> syncTrigger;
    /**
     * Pushed by the scheduleUpload timer. Because it is in the main source list, each push
     * recomputes the status and may start uploaders.
     */
    private final BehaviorSubject<Unit> uploadTrigger;
    /**
     * Epoch milliseconds of the armed timer, or 0 when none is armed. It is also the lock used by
     * scheduleUpload and the timer callback.
     */
    private final AtomicLong retryTimestamp;
    /**
     * Holds both combineLatest subscriptions made in the constructor.
     */
    private CompositeDisposable disposables;

    /**
     * Competition analyzer picked in the constructor by PhotoManager's competition mode; its
     * reasons are added to every status.
     */
    private final CompetitionStatusSource uploadSource;

    /**
     * Rebuilds and publishes the status, then, if controlUploads is true, sets each uploader from
     * the reason list. Example: reasons [AUTO_UPLOAD_DISABLED] meet warningStatuses but not
     * pausingStatuses, so stopUploader and startForceUploader run; reasons [] start both.
     */
    private final void updateStatus(boolean controlUploads) {
        UploadStatus status = buildStatus();
        PhotoManager.getUploadManager().setStatus(status);
        if (controlUploads) {
            if (CollectionsKt.intersect((Iterable) status.getReasons(), (Iterable) warningStatuses).isEmpty()) {
                PhotoManager.getUploadManager().startUploader();
            } else {
                PhotoManager.getUploadManager().stopUploader();
            }
            if (CollectionsKt.intersect((Iterable) status.getReasons(), (Iterable) UploadController.pausingStatuses).isEmpty()) {
                PhotoManager.getUploadManager().startForceUploader();
            } else {
                PhotoManager.getUploadManager().stopForceUploader();
            }
        }
        // Logging out or an expired token cancels any pending upload trigger.
        if (!((Collection) CollectionsKt.intersect((Iterable) status.getReasons(), (Iterable) CollectionsKt.listOf(new UploadStatus.Reason[]{UploadStatus.Reason.LOGGING_OUT, UploadStatus.Reason.TOKEN_EXPIRED}))).isEmpty()) {
            // This cancel step runs even when controlUploads is false, so either pipeline can
            // cancel the timer.
            Disposable currentTimer = this.timer;
            if (currentTimer != null) {
                currentTimer.dispose();
            }
            // Resetting to 0 marks no timer as armed, so the next scheduleUpload arms one for any
            // future timestamp instead of comparing against a cancelled one.
            this.retryTimestamp.set(0L);
        }
    }

    /**
     * Gathers reasons from the three analyzers' current values, then from the flags, config and
     * logout state. It reads both counts from the database on the calling thread, which is the
     * scheduler thread when reached through the pipelines.
     */
    private final UploadStatus buildStatus() {
        List arraylist = new ArrayList();
        // The null checks skip an analyzer whose statuses hold no value yet.
        List batteryStatuses = (List) this.backendUploader.getStatuses().getValue();
        if (batteryStatuses != null) {
            arraylist.addAll(batteryStatuses);
        }
        List connectionStatuses = (List) this.localUploader.getStatuses().getValue();
        if (connectionStatuses != null) {
            arraylist.addAll(connectionStatuses);
        }
        List competitionStatuses = (List) this.uploadSource.getStatuses().getValue();
        if (competitionStatuses != null) {
            arraylist.addAll(competitionStatuses);
        }
        // Comparing with a literal means only an explicit false adds the reason, and a missing
        // value adds nothing. The same holds for the true checks below.
        if (Intrinsics.areEqual((Boolean) this.backendReady.getValue(), (Object) false)) {
            arraylist.add(UploadStatus.Reason.BACKEND_NOT_READ);
        }
        if (Intrinsics.areEqual((Boolean) this.localGalleryReady.getValue(), (Object) false)) {
            arraylist.add(UploadStatus.Reason.LOCAL_GALLERY_NOT_READ);
        }
        if (Intrinsics.areEqual((Boolean) this.lowStorage.getValue(), (Object) true)) {
            arraylist.add(UploadStatus.Reason.LOW_CLOUD_STORAGE);
        }
        if (Intrinsics.areEqual((Boolean) this.tokenExpired.getValue(), (Object) true)) {
            arraylist.add(UploadStatus.Reason.TOKEN_EXPIRED);
        }
        if (Intrinsics.areEqual((Boolean) this.permissionGranted.getValue(), (Object) false)) {
            arraylist.add(UploadStatus.Reason.STORAGE_PERMISSION_NOT_GRANTED);
        }
        // Auto-upload and video settings are read from the current config each time, not from the
        // value that fired the pipeline.
        if (!PhotoManager.getUploadManager().getConfig().isAutoUploadEnabled()) {
            arraylist.add(UploadStatus.Reason.AUTO_UPLOAD_DISABLED);
        }
        if (Intrinsics.areEqual((Boolean) PhotoManager.INSTANCE.getLogoutState().getValue(), (Object) true)) {
            arraylist.add(UploadStatus.Reason.LOGGING_OUT);
        }
        // With video enabled this gives [PHOTO, VIDEO] as enum names, otherwise [PHOTO]. This list
        // is what countPhotosByPaths receives.
        List mediaTypes = PhotoManager.getUploadManager().getConfig().isVideoUploadEnabled() ? CollectionsKt.listOf(new String[]{PhotoAttrEntity.MediaType.PHOTO.name(), PhotoAttrEntity.MediaType.VIDEO.name()}) : CollectionsKt.listOf(PhotoAttrEntity.MediaType.PHOTO.name());
        PhUploadDao uploadDao = getDatabase().phUploadDao();
        // Any reason at all, even AUTO_UPLOAD_DISABLED alone, gives PAUSED; only an empty list
        // gives UPLOADING.
        UploadStatus uploadStatus = new UploadStatus(arraylist.isEmpty() ? UploadStatus.State.UPLOADING : UploadStatus.State.PAUSED, arraylist, uploadDao.countPhUploads(), uploadDao.countPhotosByPaths(mediaTypes));
        Logger2.getLogger().info("PhUploadCtrl", "Status: " + uploadStatus);
        return uploadStatus;
    }

    /**
     * Requires a time strictly in the future and keeps only the earliest pending one. Example:
     * with a timer armed for now+60000, a call for now+30000 replaces it with a 30000 ms delay,
     * while a later call for now+90000 is discarded.
     */
    public final void scheduleUpload(long timestamp) {
        // Locking on retryTimestamp makes the compare, replace and re-arm one step with respect to
        // the timer callback's clear.
        synchronized (this.retryTimestamp) {
            long currentTimeMillis = System.currentTimeMillis();
            // A timestamp equal to now fails too, so delay below is always at least 1 ms.
            if (!(timestamp > currentTimeMillis)) {
                throw new IllegalArgumentException(("Timestamp " + timestamp + " is less or equal to current time " + currentTimeMillis).toString());
            }
            // 0 means no timer is armed, so any valid timestamp is taken.
            if (this.retryTimestamp.get() == 0 || timestamp < this.retryTimestamp.get()) {
                this.retryTimestamp.set(timestamp);
                Disposable currentTimer = this.timer;
                if (currentTimer != null) {
                    currentTimer.dispose();
                }
                final long delay = timestamp - currentTimeMillis;
                // Observable.timer fires on RxJava's computation scheduler. The pushed
                // uploadTrigger value is then handled on the upload thread through the main
                // pipeline's observeOn.
                this.timer = Observable.timer(delay, TimeUnit.MILLISECONDS).subscribe(new Consumer() {
                    @Override
                    public void accept(Object obj) {
                        onTimerFired((Long) obj);
                    }

                    public final void onTimerFired(Long tick) {
                        // Concatenating the AtomicLong prints its current value.
                        Logger2.getLogger().info("PhUploadCtrl", "Upload trigger is pushing the upload (was set to " + UploadController.this.retryTimestamp + ")");
                        UploadController.this.uploadTrigger.onNext(Unit.INSTANCE);
                        synchronized (UploadController.this.retryTimestamp) {
                            // compareAndSet clears only if no other timestamp has been stored
                            // since this timer was armed, so a newer pending time is not lost.
                            UploadController.this.retryTimestamp.compareAndSet(timestamp, 0L);
                        }
                    }
                });
                Logger2.getLogger().info("PhUploadCtrl", "Upload trigger set to " + timestamp + " (delay is " + delay + ")");
            } else {
                Logger2.getLogger().info("PhUploadCtrl", "Retry trigger already set to " + this.retryTimestamp + ". New timestamp is " + timestamp + " which is greater or equal to current one. Discarding.");
            }
        }
    }

    private final PhotoDatabase getDatabase() {
        return PhotoManager.INSTANCE.getDatabase(false);
    }

    public final BehaviorSubject<Boolean> getBackendReady() {
        return this.backendReady;
    }

    public final BehaviorSubject<Boolean> getLocalGalleryReady() {
        return this.localGalleryReady;
    }

    public final BehaviorSubject<Boolean> getLowStorage() {
        return this.lowStorage;
    }

    public final BehaviorSubject<Boolean> getTokenExpired() {
        return this.tokenExpired;
    }

    public final BehaviorSubject<Boolean> getPermissionGranted() {
        return this.permissionGranted;
    }

    public final BehaviorSubject<Unit> getUploadTrigger() {
        return this.uploadTrigger;
    }

    public final BehaviorSubject<Unit> getRefreshTrigger() {
        return this.refreshTrigger;
    }

    /**
     * Order matters: the subjects, the analyzers and the started thread must exist before the
     * source lists and subscriptions use them. combineLatest emits only once every source has
     * emitted, so the first status appears after the analyzers, config, logout state and database
     * observers each deliver a value; the subjects count at once through their defaults.
     */
    public UploadController(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        BehaviorSubject<Boolean> backendReadySubject = BehaviorSubject.createDefault(false);
        Intrinsics.checkNotNullExpressionValue(backendReadySubject, "BehaviorSubject.createDefault<Boolean>(false)");
        this.backendReady = backendReadySubject;
        BehaviorSubject<Boolean> localGallerySubject = BehaviorSubject.createDefault(false);
        Intrinsics.checkNotNullExpressionValue(localGallerySubject, "BehaviorSubject.createDefault<Boolean>(false)");
        this.localGalleryReady = localGallerySubject;
        BehaviorSubject<Boolean> lowStorageSubject = BehaviorSubject.createDefault(false);
        Intrinsics.checkNotNullExpressionValue(lowStorageSubject, "BehaviorSubject.createDefault(false)");
        this.lowStorage = lowStorageSubject;
        BehaviorSubject<Boolean> tokenExpiredSubject = BehaviorSubject.createDefault(false);
        Intrinsics.checkNotNullExpressionValue(tokenExpiredSubject, "BehaviorSubject.createDefault(false)");
        this.tokenExpired = tokenExpiredSubject;
        // Uses the real permission state rather than a fixed default, so the first status already
        // reflects it.
        BehaviorSubject<Boolean> permissionSubject = BehaviorSubject.createDefault(Boolean.valueOf(PermissionsKt.arePermissionsGranted(PhotoManager.INSTANCE.getContext(), PhotoTimeline.Companion.getPERMISSIONS())));
        Intrinsics.checkNotNullExpressionValue(permissionSubject, "BehaviorSubject.createDe…ne.REQUIRED_PERMISSIONS))");
        this.permissionGranted = permissionSubject;
        BehaviorSubject<Unit> refreshSubject = BehaviorSubject.createDefault(Unit.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(refreshSubject, "BehaviorSubject.createDefault(Unit)");
        this.refreshTrigger = refreshSubject;
        this.backendUploader = new BatteryConditionAnalyzer(context);
        this.localUploader = new ConnectionConditionAnalyzer(context);
        // INTEGRATION mode picks IntegrationCompetitionAnalyzer; any other mode picks the
        // standalone one.
        this.uploadSource = PhotoManager.INSTANCE.getCompetitionMode() == PhotoManager.CompetitionMode.INTEGRATION ? new IntegrationCompetitionAnalyzer(context) : new StandaloneCompetitionAnalyzer(context);
        BehaviorSubject<Unit> syncSubject = BehaviorSubject.createDefault(Unit.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(syncSubject, "BehaviorSubject.createDefault(Unit)");
        this.syncTrigger = syncSubject;
        BehaviorSubject<Unit> uploadSubject = BehaviorSubject.createDefault(Unit.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(uploadSubject, "BehaviorSubject.createDefault(Unit)");
        this.uploadTrigger = uploadSubject;
        this.retryTimestamp = new AtomicLong(0L);
        this.disposables = new CompositeDisposable();
        this.uploadThread = new LoggingThread("UploadController-background");
        // HandlerThread.getLooper gives a looper only after start, so start must come first.
        this.uploadThread.start();
        Scheduler looperScheduler = AndroidSchedulers.from(this.uploadThread.getLooper());
        Intrinsics.checkNotNullExpressionValue(looperScheduler, "AndroidSchedulers.from(handlerThread.looper)");
        this.scheduler = looperScheduler;
        // Changes in any of these sources recompute the status and start or stop uploads.
        List statusSources = CollectionsKt.listOf(new Observable[]{this.backendReady.map((Function) BackendReadySink.INSTANCE), this.localGalleryReady.map((Function) LocalGallerySink.INSTANCE), this.lowStorage.distinctUntilChanged().map((Function) LowStorageSink.INSTANCE), this.tokenExpired.map((Function) TokenExpiredSink.INSTANCE), this.refreshTrigger, this.backendUploader.getStatuses().map((Function) BackendStatusSink.INSTANCE), this.localUploader.getStatuses().map((Function) LocalStatusSink.INSTANCE), this.uploadSource.getStatuses().map((Function) UploadSourceSink.INSTANCE), this.syncTrigger, PhotoManager.getUploadManager().observeConfig().map((Function) UploadConfigSink.INSTANCE), PhotoManager.INSTANCE.getLogoutState().map((Function) LoggingOutSink.INSTANCE), getDatabase().itemDao().observeItems().map((Function) PhotoTypeSink.INSTANCE), this.uploadTrigger});
        // Changes in these sources only recompute and publish the status.
        List countSources = CollectionsKt.listOf(new Observable[]{this.permissionGranted.distinctUntilChanged().map((Function) PermissionSink.INSTANCE), getDatabase().phUploadDao().observeUploadCount().distinctUntilChanged().map((Function) UploadCountSink.INSTANCE)});
        // Main pipeline: every emission of any source, once all have emitted, runs
        // updateStatus(true). subscribeOn, observeOn and unsubscribeOn on the one scheduler keep
        // subscription, work and disposal on the upload thread.
        Disposable statusDisposable = Observable.combineLatest((Iterable) statusSources, (Function) CombinedSink.INSTANCE).subscribeOn(this.scheduler).observeOn(this.scheduler).unsubscribeOn(this.scheduler).subscribe(new Consumer() {
            @Override
            public void accept(Object obj) {
                onValue((Unit) obj);
            }

            public final void onValue(Unit unit) {
                UploadController.this.updateStatus(true);
            }
        });
        Intrinsics.checkNotNullExpressionValue(statusDisposable, "Observable.combineLatest…Event(true)\n            }");
        io.reactivex.rxkotlin.DisposableKt.plusAssign(this.disposables, statusDisposable);
        // Status-only pipeline: a new permission value or upload count runs updateStatus(false).
        // For example, a count dropping from 5 to 4 republishes the status with fresh counts
        // without touching the uploaders.
        Disposable countDisposable = Observable.combineLatest((Iterable) countSources, (Function) StatusPairSink.INSTANCE).subscribeOn(this.scheduler).observeOn(this.scheduler).unsubscribeOn(this.scheduler).subscribe(new Consumer() {
            @Override
            public void accept(Object obj) {
                onValue((Unit) obj);
            }

            public final void onValue(Unit unit) {
                UploadController.this.updateStatus(false);
            }
        });
        Intrinsics.checkNotNullExpressionValue(countDisposable, "Observable.combineLatest…vent(false)\n            }");
        io.reactivex.rxkotlin.DisposableKt.plusAssign(this.disposables, countDisposable);
    }

    /**
     * HandlerThread that logs when its loop starts and when quitSafely is called; its behaviour is
     * otherwise unchanged.
     */
    private static final class LoggingThread extends HandlerThread {
        public LoggingThread(String name) {
            super(name);
            Intrinsics.checkNotNullParameter(name, "name");
        }

        @Override
        public void run() {
            Logger2.getLogger().debug("PhUploadCtrl", "Thread " + getName() + " started");
            super.run();
        }

        @Override
        public boolean quitSafely() {
            boolean quitSafely = super.quitSafely();
            Logger2.getLogger().debug("PhUploadCtrl", "Thread " + getName() + " finishing");
            return quitSafely;
        }
    }

    // Every reason except low cloud storage.
    static {
        // Built from Reason.values(), so any reason added to the enum joins warningStatuses and
        // stops the regular uploader unless it is excluded here.
        UploadStatus.Reason[] values = UploadStatus.Reason.values();
        ArrayList arrayList = new ArrayList();
        for (Object reason : (Iterable) CollectionsKt.listOf((UploadStatus.Reason[]) Arrays.copyOf(values, values.length))) {
            if (((UploadStatus.Reason) reason) != UploadStatus.Reason.LOW_CLOUD_STORAGE) {
                arrayList.add(reason);
            }
        }
        warningStatuses = arrayList;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
