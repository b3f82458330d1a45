/*
 * Background WorkManager job that refreshes the photo timeline: it syncs the cloud timeline, then
 * the local one, and blocks its thread until that chain ends or the job is stopped. doWork
 * requires a working logger, an initialized and prepared PhotoManager, a connected network,
 * write-storage permission and no logout in progress. A failed logger or an uninitialized
 * PhotoManager returns retry, while any other unmet condition skips the scan and still returns
 * success. The CountDownLatch links the Rx callbacks and onStopped to the blocked doWork, and the
 * CompositeDisposable lets onStopped cancel the subscription.
 */
package com.evsatro.cloudikephotos.core.timeline;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.network2.NetworkMonitor;

import io.reactivex.CompletableSource;

import java.util.concurrent.CountDownLatch;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import unnamed.PermissionsKt;

public final class ScanWorker extends Worker {
    /**
     * Starts at a count of one for each worker instance, so the first countDown from completion,
     * error or onStopped releases doWork and later countDowns have no effect.
     */
    private final CountDownLatch latch;
    private io.reactivex.disposables.CompositeDisposable disposables;
    public static final ScanWorker.Companion companion = new ScanWorker.Companion(null);

    /**
     * Static accessor that the anonymous callback classes use to reach the latch.
     */
    public static final CountDownLatch getLatch(ScanWorker worker) {
        return worker.latch;
    }

    @NotNull
    @Override
    public Result doWork() {
        try {
            // Works as a probe: if the logger throws, the worker returns retry without logging
            // through it, because every later branch logs.
            Logger2.getLogger().info("PhScanWrk", "doWork started");
        } catch (Exception e) {
            Log.e("PhScanWrk", "Acme logger not initialized. Exiting worker.");
            Result result = Result.retry();
            Intrinsics.checkNotNullExpressionValue(result, "Result.retry()");
            return result;
        }

        // This is the only PhotoManager state that returns retry, and on this path
        // rescheduleTimelineScans is not called.
        if (!PhotoManager.isInitialized()) {
            Logger2.getLogger().warn("PhScanWrk", "PhotoManager instance not initialized. Worker exits.");
            Result retryResult = Result.retry();
            Intrinsics.checkNotNullExpressionValue(retryResult, "Result.retry()");
            return retryResult;
        } else {
            NetworkMonitor.NetworkState networkState = NetworkMonitor.INSTANCE.getState();
            Logger2.getLogger().debug("PhScanWrk", "Network state: " + networkState);
            Context context = this.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(context, "applicationContext");
            boolean permGranted = PermissionsKt.arePermissionsGranted(context, CollectionsKt.listOf("android.permission.WRITE_EXTERNAL_STORAGE"));
            Logger2.getLogger().debug("PhScanWrk", "Permission granted: " + permGranted);
            boolean preparedToWork = PhotoManager.INSTANCE.isPrepared();
            Logger2.getLogger().debug("PhScanWrk", "Prepared to work: " + preparedToWork);
            // Comparing with true means a null logout value counts as not logging out.
            boolean isLoggingOut = Intrinsics.areEqual((Boolean) PhotoManager.INSTANCE.getLogoutState().getValue(), true);
            Logger2.getLogger().debug("PhScanWrk", "Logging out: " + isLoggingOut);
            // If any condition is false, the scan is skipped and control goes straight to the
            // finish path, which still returns success.
            if (networkState.isConnected() && permGranted && preparedToWork && !isLoggingOut) {
                io.reactivex.disposables.CompositeDisposable compositeDisposable = this.disposables;
                io.reactivex.Completable remoteReload = PhotoManager.getTimeline().syncCloudTimeline(false);
                CompletableSource localReload = PhotoManager.getTimeline().syncLocalTimeline();
                // andThen starts the local sync only after the cloud sync completes; a cloud error
                // skips the local sync and goes straight to onError.
                io.reactivex.Completable scan = remoteReload.andThen(localReload);
                Intrinsics.checkNotNullExpressionValue(scan, "PhotoManager.timeline.re\u2026r.timeline.reloadLocal())");
                // Completion and error both count the latch down, so await always returns. Scan
                // errors are logged but not reported as failure.
                Function0 onComplete = (Function0) (new Function0() {
                    public final void countDown() {
                        ScanWorker.getLatch(ScanWorker.this).countDown();
                    }

                    @Override
                    public Object invoke() {
                        this.countDown();
                        return Unit.INSTANCE;
                    }
                });
                Function1 onError = (Function1) (new Function1() {
                    public final void handleError(Throwable it) {
                        Intrinsics.checkNotNullParameter(it, "it");
                        Logger2.getLogger().warn("PhScanWrk", "Timeline scan failed: " + it);
                        ScanWorker.getLatch(ScanWorker.this).countDown();
                    }

                    @Override
                    public Object invoke(Object error) {
                        this.handleError((Throwable) error);
                        return Unit.INSTANCE;
                    }
                });
                // subscribeBy takes the error handler before the completion handler. The resulting
                // Disposable is added to the composite so onStopped can cancel it.
                io.reactivex.disposables.Disposable subscription = io.reactivex.rxkotlin.SubscribersKt.subscribeBy(scan, onError, onComplete);
                io.reactivex.rxkotlin.DisposableKt.plusAssign(compositeDisposable, subscription);

                try {
                    // Blocks the worker thread so doWork does not return while the scan runs.
                    this.latch.await();
                } catch (InterruptedException e) {
                    // An interrupt only prints the stack trace and falls through to success
                    // without disposing the subscription, so the scan may still be running at that
                    // point.
                    e.printStackTrace();
                }
            }

            Logger2.getLogger().info("PhScanWrk", "doWork finished");
            // Runs on every path that returns success, whether the scan completed, failed or was
            // skipped.
            PhotoManager.INSTANCE.rescheduleTimelineScans();
            Result result = Result.success();
            Intrinsics.checkNotNullExpressionValue(result, "Result.success()");
            return result;
        }
    }

    @Override
    public void onStopped() {
        Logger2.getLogger().debug("PhScanWrk", "onStopped");
        // Disposing the subscription stops the callbacks, so the explicit countDown is what
        // releases a doWork that would otherwise wait for a callback that never comes.
        this.disposables.clear();
        this.latch.countDown();
        super.onStopped();
    }

    public ScanWorker(@NotNull Context appContext, @NotNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        Intrinsics.checkNotNullParameter(workerParams, "workerParams");
        this.latch = new CountDownLatch(1);
        this.disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
