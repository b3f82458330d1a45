/*
 * WorkManager worker that runs a scheduled backup synchronously on its worker thread. It checks
 * that ContactManager is initialized and prepared, that roaming is allowed, and that the
 * competition status is GRANTED. It then starts a backup through the backup processor and blocks
 * on a one-count latch. The latch is released by a Done or Failed state or by the processor's
 * cancel signal. Both subscriptions are collected in one CompositeDisposable and disposed after
 * the wait. onStopped asks the processor to cancel.
 */
package com.evsatro.cloudikecontacts.core.backup;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evsatro.logging.Logger;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.competition.CompetitionStatus;
import com.evsatro.cloudikecontacts.util.NetworkUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.rxkotlin.DisposableKt;

import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

public final class PlannedBackupWorker extends Worker {
    public static final Companion Companion = new Companion();
    /**
     * Counts down once, so the first Done, Failed or cancel event releases doWork; any later
     * countDown has no effect.
     */
    private final CountDownLatch latch;
    private CompositeDisposable disposables;

    @Override
    public ListenableWorker.Result doWork() {
        Logger.getLogger().info("CnPlannedBackupWrk", "started");
        if (!ContactManager.isInitialized()) {
            Logger.getLogger().warn("CnPlannedBackupWrk", "ContactManager instance not initialized. Worker exits.");
            // Retry lets WorkManager run the work again later, since the core is not ready yet.
            return ListenableWorker.Result.retry();
        } else if (!ContactManager.instance.isPrepared()) {
            Logger.getLogger().warn("CnPlannedBackupWrk", "ContactManager instance not prepared. Worker exits.");
            return ListenableWorker.Result.retry();
        }

        if (!ContactManager.instance.getTrustEnabled() && NetworkUtil.isRoaming()) {
            Logger.getLogger().warn("CnPlannedBackupWrk", "break, device in roaming!");
            // Roaming without trust is treated as temporary, so the run is retried rather than
            // skipped.
            return ListenableWorker.Result.retry();
        }

        // getValue reads the latest status held by the BehaviorSubject; both UNKNOWN and DENIED
        // skip the backup.
        CompetitionStatus competition = (CompetitionStatus)ContactManager.instance.getCompetitionAnalyzer().observeState().getValue();
        if (competition != CompetitionStatus.GRANTED) {
            String tag = "CnPlannedBackupWrk";
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("break, competition: ").append(competition);
            Logger.getLogger().info(tag, stringBuilder.toString());

            // Reported as success, so this run ends without a retry while another app holds the
            // right to back up.
            return ListenableWorker.Result.success();
        }

        ContactManager.getBackupProcessor().startBackup();

        // The latch is released once the backup finishes, fails or is cancelled
        CompositeDisposable composite = this.disposables;
        Disposable subscription = ContactManager.getBackupProcessor().observeState().subscribe((Consumer)(new Consumer() {
            @Override
            public void accept(Object state) {
                this.handleState((ContactBackupProcessor.BackupState)state);
            }

            public final void handleState(ContactBackupProcessor.BackupState state) {
                // None and Processing are intermediate states and do not release the latch; only
                // Failed or Done do.
                if (!(state instanceof ContactBackupProcessor.BackupState.None) && !(state instanceof ContactBackupProcessor.BackupState.Processing)) {
                    if (state instanceof ContactBackupProcessor.BackupState.Failed) {
                        PlannedBackupWorker.this.latch.countDown();
                    } else if (state instanceof ContactBackupProcessor.BackupState.Done) {
                        PlannedBackupWorker.this.latch.countDown();
                    }
                }

            }
        }));
        DisposableKt.plusAssign(composite, subscription);

        composite = this.disposables;
        subscription = ContactManager.getBackupProcessor().getCancelSignal().subscribe((Consumer)(new Consumer() {
            @Override
            public void accept(Object unit) {
                this.handleCancel((Unit)unit);
            }

            public final void handleCancel(Unit unit) {
                Logger.getLogger().info("CnPlannedBackupWrk", "backup cancelled");
                // A cancel also releases the latch, so doWork does not wait for a Done or Failed
                // state after cancelling.
                PlannedBackupWorker.this.latch.countDown();
            }
        }));
        DisposableKt.plusAssign(composite, subscription);

        try {
            // Blocks until one of the three events arrives.
            this.latch.await();
        } catch (InterruptedException e) {
            // An interrupt is only logged; execution falls through to disposal and a success
            // result.
            Logger.getLogger().debug("CnPlannedBackupWrk", "worker interrupted", (Throwable)e);
        }
        // Disposing both subscriptions stops further callbacks into this worker.
        this.disposables.dispose();

        Logger.getLogger().info("CnPlannedBackupWrk", "finished");
        // Success is returned whether the backup finished, failed or was cancelled.
        return ListenableWorker.Result.success();

    }

    @Override
    public void onStopped() {
        Logger.getLogger().debug("CnPlannedBackupWrk", "onStopped");
        // If the processor reacts by emitting on its cancel signal, the doWork call still waiting
        // on the latch is released.
        ContactManager.getBackupProcessor().cancelBackup();
        super.onStopped();
    }

    public static final class Companion {

        private Companion() {
        }
    }

    public PlannedBackupWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        // Each worker instance gets its own latch and subscriptions, so one run's events never
        // release another run.
        this.latch = new CountDownLatch(1);
        this.disposables = new CompositeDisposable();
    }


}
