/*
 * Standalone side of the competition check, which always publishes GRANTED for its own backup.
 * When the competitor integration app is installed, it first sends that app a StopBackup broadcast
 * so the other app denies its own backup. No receivers are registered, so the status stays GRANTED
 * after construction.
 */
package com.evsatro.cloudikecontacts.core.competition;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evsatro.logging.Logger;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.util.PackageUtils;

import io.reactivex.subjects.BehaviorSubject;

public final class StandaloneAnalyzer implements CompetitionAnalyzer {
    public static final Companion Companion = new Companion();
    private final Context context;
    /**
     * Created with UNKNOWN and set to GRANTED before the constructor returns.
     */
    private final BehaviorSubject<CompetitionStatus> stateSubject;

    @Override
    public BehaviorSubject<CompetitionStatus> observeState() {
        return this.stateSubject;
    }

    public StandaloneAnalyzer(Context context) {
        this.context = context;
        BehaviorSubject<CompetitionStatus> subject = BehaviorSubject.createDefault(CompetitionStatus.UNKNOWN);
        this.stateSubject = subject;

        String TAG;
        StringBuilder stringBuilder;

        TAG = "CnStandCompAnalyzer";
        stringBuilder = new StringBuilder();
        stringBuilder.append("Competing as Standalone");
        Logger.getLogger().info(TAG, stringBuilder.toString());
        TAG = "CnStandCompAnalyzer";
        stringBuilder = new StringBuilder();
        stringBuilder.append("Another app package is ").append(ContactManager.instance.getCompetitorPackageName());
        Logger.getLogger().debug(TAG, stringBuilder.toString());

        String competitorPackageName = ContactManager.instance.getCompetitorPackageName();
        PackageManager packageManager = this.context.getPackageManager();
        boolean isCompetitorInstalled = PackageUtils.isPackageInstalled(
                competitorPackageName,
                packageManager
        );

        if(isCompetitorInstalled){
            TAG = "CnStandCompAnalyzer";
            stringBuilder = new StringBuilder();
            stringBuilder.append("Integration app is installed, sending action to it to stop backup. Competitor pkg: '")
                    .append(ContactManager.instance.getCompetitorPackageName()).append('\'');
            Logger.getLogger().info(TAG, stringBuilder.toString());

            // Ask the integration app to stop its own backup; this app keeps backing up
            Intent intent = new Intent();
            intent.setAction("com.evsatro.cloudikecontacts.Competition.StopBackup");
            // Setting the package limits delivery to the competitor app, whose StopBackupReceiver
            // in IntegrationAnalyzer switches to DENIED.
            intent.setPackage(ContactManager.instance.getCompetitorPackageName());
            this.context.sendBroadcast(intent);

            // The standalone app keeps backing up whether or not the competitor received the
            // broadcast.
            this.stateSubject.onNext(CompetitionStatus.GRANTED);
        }
        else{
            Logger.getLogger().info("CnStandCompAnalyzer", "There is no competitor installed, backup allowed to run");
            this.stateSubject.onNext(CompetitionStatus.GRANTED);
        }

    }

    public static final class Companion {

        private Companion() {
        }
    }


}
