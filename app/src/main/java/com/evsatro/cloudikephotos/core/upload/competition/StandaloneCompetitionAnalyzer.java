/*
 * Decides, for the Standalone variant, when uploading may start given a possibly installed
 * Integration competitor, and publishes the result as a reason list in a BehaviorSubject. If the
 * competitor is absent, the list becomes empty at once. Otherwise the constructor registers
 * StoppedReceiver and asks the competitor to stop with a StopUpload broadcast.
 * COMPETITION_NOT_FINISHED then stays in place until the competitor confirms with
 * CompetitorStoppedUpload, which clears the list.
 */
package com.evsatro.cloudikephotos.core.upload.competition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;
import com.evsatro.cloudikephotos.network2.PackageInstallChecker;
import com.evsatro.logging.Logger2;

import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class StandaloneCompetitionAnalyzer implements CompetitionStatusSource {

    public static final Companion Companion = new Companion();
    private final BehaviorSubject<List<UploadStatus.Reason>> statusSubject;
    private final StoppedReceiver stoppedReceiver;


    public static final class Companion {
        private Companion() {}
    }

    public StandaloneCompetitionAnalyzer(Context context) {
        // Starts blocked, so nothing uploads until the competition is settled one way or the
        // other.
        BehaviorSubject<List<UploadStatus.Reason>> subject = BehaviorSubject.createDefault(CollectionsKt.listOf(UploadStatus.Reason.COMPETITION_NOT_FINISHED));
        statusSubject = subject;
        stoppedReceiver = new StoppedReceiver();
        Logger2.getLogger().info("PhStandCompAnalyzer", "Competing as Standalone");
        Logger2.getLogger().debug("PhStandCompAnalyzer", "Another app package is " + PhotoManager.INSTANCE.getCompetitorPackageName());
        String competitorPackageName = PhotoManager.INSTANCE.getCompetitorPackageName();
        PackageManager packageManager = context.getPackageManager();
        if (PackageInstallChecker.isPackageInstalled(competitorPackageName, packageManager)) {
            Logger2.getLogger().info("PhStandCompAnalyzer", "Integration app is installed, sending action to it to stop uploading. Competitor pkg: '" + PhotoManager.INSTANCE.getCompetitorPackageName() + "'");
            // The receiver is registered before the StopUpload request is sent, so a quick
            // confirmation cannot arrive unheard.
            IntentFilter intentFilter = new IntentFilter("com.evsatro.cloudikephotos.Competition.CompetitorStoppedUpload");
            // Only a sender that holds the competition permission (an app signed as this one) is heard.
            if (android.os.Build.VERSION.SDK_INT >= 33) context.registerReceiver(stoppedReceiver, intentFilter, IntegrationCompetitionAnalyzer.COMPETITION_PERMISSION, null, Context.RECEIVER_EXPORTED); else context.registerReceiver(stoppedReceiver, intentFilter, IntegrationCompetitionAnalyzer.COMPETITION_PERMISSION, null);
            Intent intent = new Intent();
            intent.setAction("com.evsatro.cloudikephotos.Competition.StopUpload");
            // Addressed to the competitor package only; the Integration side replies at once or
            // after a ten-second wait.
            intent.setPackage(PhotoManager.INSTANCE.getCompetitorPackageName());
            context.sendBroadcast(intent);
            // Returning here leaves the initial COMPETITION_NOT_FINISHED in place; StoppedReceiver
            // is the only path that clears it.
            return;
        }
        Logger2.getLogger().info("PhStandCompAnalyzer", "There is no competitor installed, uploading allowed to run");
        statusSubject.onNext(CollectionsKt.emptyList());
    }

    /**
     * Returns the same subject as getStatuses; StoppedReceiver uses this accessor.
     */
    public final BehaviorSubject<List<UploadStatus.Reason>> getStatusSubject() {
        return statusSubject;
    }

    @Override
    public BehaviorSubject<List<UploadStatus.Reason>> getStatuses() {
        return statusSubject;
    }

    /**
     * Registered only when the competitor was installed at startup; the empty list it pushes
     * unblocks uploading.
     */
    public final class StoppedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intrinsics.areEqual(intent.getAction(), "com.evsatro.cloudikephotos.Competition.CompetitorStoppedUpload")) {
                Logger2.getLogger().info("PhStandCompAnalyzer", "Action CompetitorStoppedUpload received from Integration competitor (sent to package '" + intent.getPackage() + "')");
                getStatusSubject().onNext(CollectionsKt.emptyList());
            }
        }

        public StoppedReceiver() {
        }
    }
}
