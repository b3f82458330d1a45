/*
 * Decides, for the Integration variant, whether uploading may run while a Standalone competitor
 * app may be present, and publishes the verdict as a reason list in a BehaviorSubject. The
 * constructor checks once whether the competitor package is installed, then registers two
 * receivers. One clears the block when the competitor is uninstalled, and the other sets the block
 * when the competitor asks for it. The answer is a CompetitorStoppedUpload broadcast to the
 * competitor, sent at once if uploading was already blocked, or after a ten-second wait run by
 * StopWaitTask if uploading may still be running.
 */
package com.evsatro.cloudikephotos.core.upload.competition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;
import com.evsatro.cloudikephotos.network2.PackageInstallChecker;
import com.evsatro.logging.Logger2;

import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class IntegrationCompetitionAnalyzer implements CompetitionStatusSource {

    public static final Companion Companion = new Companion();
    /**
     * Permission that senders to both competition receivers must hold;
     * StandaloneCompetitionAnalyzer reuses it for its own receiver.
     */
    static final String COMPETITION_PERMISSION = "com.evsatro.cloudikephotos.permission.COMPETITION";
    private final Context context;
    private final BehaviorSubject<List<UploadStatus.Reason>> statusSubject;
    private final PackageRemovedReceiver packageReceiver;
    private final StopUploadReceiver stopReceiver;

    @Override
    public BehaviorSubject<List<UploadStatus.Reason>> getStatuses() {
        return statusSubject;
    }

    public static final class Companion {
        private Companion() {}
    }

    public IntegrationCompetitionAnalyzer(Context context) {
        this.context = context;
        // The default COMPETITION_NOT_FINISHED is replaced before the constructor returns, either
        // by ANOTHER_APP_INSTALLED or by an empty list.
        BehaviorSubject<List<UploadStatus.Reason>> subject = BehaviorSubject.createDefault(CollectionsKt.listOf(UploadStatus.Reason.COMPETITION_NOT_FINISHED));
        statusSubject = subject;
        stopReceiver = new StopUploadReceiver();
        packageReceiver = new PackageRemovedReceiver();
        Logger2.getLogger().info("PhIntegrCompAnalyzer", "Competing as Integration");
        Logger2.getLogger().debug("PhIntegrCompAnalyzer", "Another app package is " + PhotoManager.INSTANCE.getCompetitorPackageName());
        String competitorPackageName = PhotoManager.INSTANCE.getCompetitorPackageName();
        Context packageContext = this.context;
        PackageManager packageManager = packageContext.getPackageManager();
        // An installed competitor wins at startup: uploading stays blocked until a package-removal
        // broadcast for it arrives.
        if (PackageInstallChecker.isPackageInstalled(competitorPackageName, packageManager)) {
            Logger2.getLogger().info("PhIntegrCompAnalyzer", "Standalone app is installed, turning off uploading. Competitor pkg: '" + PhotoManager.INSTANCE.getCompetitorPackageName() + "'");
            statusSubject.onNext(CollectionsKt.listOf(UploadStatus.Reason.ANOTHER_APP_INSTALLED));
        } else {
            Logger2.getLogger().info("PhIntegrCompAnalyzer", "There is no competitor installed, uploading allowed to run. Setting up broadcast receiver. Competitor pkg: '" + PhotoManager.INSTANCE.getCompetitorPackageName() + "'");
            statusSubject.onNext(CollectionsKt.emptyList());
        }
        Context receiverContext = this.context;
        BroadcastReceiver broadcastReceiver = packageReceiver;
        IntentFilter intentFilter = new IntentFilter("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        receiverContext.registerReceiver(broadcastReceiver, intentFilter);
        // Only a sender that holds the competition permission (an app signed as this one) can stop uploading.
        IntentFilter stopFilter = new IntentFilter("com.evsatro.cloudikephotos.Competition.StopUpload");
        // From API 33 the overload with an export flag is used; RECEIVER_EXPORTED lets the
        // competitor's broadcast reach this receiver.
        if (android.os.Build.VERSION.SDK_INT >= 33) this.context.registerReceiver(stopReceiver, stopFilter, COMPETITION_PERMISSION, null, Context.RECEIVER_EXPORTED); else this.context.registerReceiver(stopReceiver, stopFilter, COMPETITION_PERMISSION, null);
    }

    /**
     * Blocks uploading on a StopUpload broadcast and decides how soon to confirm it to the
     * competitor.
     */
    public final class StopUploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intrinsics.areEqual(intent.getAction(), "com.evsatro.cloudikephotos.Competition.StopUpload")) {
                Logger2.getLogger().info("PhIntegrCompAnalyzer", "Action StopUpload received from Standalone competitor (sent to package '" + intent.getPackage() + "')");
                // The previous value is read before it is overwritten: an empty list means
                // uploading was allowed and may be mid-transfer, so the reply must be delayed.
                List<UploadStatus.Reason> list = statusSubject.getValue();
                statusSubject.onNext(CollectionsKt.listOf(UploadStatus.Reason.ANOTHER_APP_INSTALLED));
                if (list == null || list.isEmpty()) {
                    Logger2.getLogger().debug("PhIntegrCompAnalyzer", "Uploading might be in progress, let's start waiting task");
                    // goAsync keeps the broadcast alive after onReceive returns; StopWaitTask
                    // finishes the PendingResult once the reply is sent.
                    BroadcastReceiver.PendingResult pendingResult = goAsync();
                    StopWaitTask task = new IntegrationCompetitionAnalyzer.StopWaitTask(pendingResult);
                    task.execute(new Void[0]);
                    return;
                }
                Logger2.getLogger().debug("PhIntegrCompAnalyzer", "Uploading is stopped already, send broadcast immediately");
                sendUploadStopped();
            }
        }

        public StopUploadReceiver() {
        }
    }

    private final class StopWaitTask extends AsyncTask {
        private final BroadcastReceiver.PendingResult pendingResult;

        protected Void waitBeforeStop(Void... params) {
            try {
                // The fixed delay is 10000 ms, ten seconds; a sleep that is interrupted or fails
                // is only printed, and the reply is still sent afterwards.
                long i = 10000;
                Logger2.getLogger().debug("PhIntegrCompAnalyzer", "Sleeping for " + i + " while auto-upload stopping");
                Thread.sleep(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after the wait; finish must follow the send, otherwise the held
         * broadcast is never released.
         */
        protected void onStopWaitDone(Void result) {
            super.onPostExecute(result);
            sendUploadStopped();
            pendingResult.finish();
        }

        @Override
        public Object doInBackground(Object[] objectArr) {
            return waitBeforeStop((Void[]) objectArr);
        }

        @Override
        public void onPostExecute(Object o) {
            onStopWaitDone((Void) o);
        }

        public StopWaitTask(BroadcastReceiver.PendingResult pendingResult) {
            this.pendingResult = pendingResult;
        }
    }

    /**
     * Sends CompetitorStoppedUpload only to the competitor package, where the Standalone side
     * listens for it before it clears its own block.
     */
    private final void sendUploadStopped() {
        Logger2.getLogger().debug("PhIntegrCompAnalyzer", "Sending UploadStopped to the Standalone competitor");
        Intent intent = new Intent();
        intent.setAction("com.evsatro.cloudikephotos.Competition.CompetitorStoppedUpload");
        intent.setPackage(PhotoManager.INSTANCE.getCompetitorPackageName());
        context.sendBroadcast(intent);
    }

    public final class PackageRemovedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.PACKAGE_REMOVED")) {
                Logger2.getLogger().info("PhIntegrCompAnalyzer", "Action PackageRemoved received for '" + intent.getDataString() + "'");
                // The data string has the form package:<name>, so it is compared against the
                // competitor name with that prefix.
                if (Intrinsics.areEqual(intent.getDataString(), "package:" + PhotoManager.INSTANCE.getCompetitorPackageName())) {
                    Bundle extras = intent.getExtras();
                    // REPLACING is set when the removal is part of an update, so the competitor
                    // remains installed and the block is kept.
                    if (extras != null && extras.getBoolean("android.intent.extra.REPLACING", false)) {
                        Logger2.getLogger().info("PhIntegrCompAnalyzer", "Standalone app was just updated");
                    } else {
                        Logger2.getLogger().info("PhIntegrCompAnalyzer", "Standalone app was uninstalled. Allowing upload to run.");
                        statusSubject.onNext(CollectionsKt.emptyList());
                    }
                }
            }
        }

        public PackageRemovedReceiver() {
        }
    }
}
