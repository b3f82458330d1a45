/*
 * Decides, for this integration app, whether backup may run while a competing standalone app is
 * present. The constructor checks whether the competitor package is installed and publishes DENIED
 * if it is, GRANTED otherwise. It then registers two receivers that update the same subject. A
 * StopBackup broadcast moves the status to DENIED. Removal of the competitor package, unless it is
 * being replaced, moves the status back to GRANTED. Because the subject replays its latest value,
 * observers such as the planned backup worker can read the current status at any time.
 */
package com.evsatro.cloudikecontacts.core.competition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evsatro.logging.Logger;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.util.PackageUtils;

import io.reactivex.subjects.BehaviorSubject;

public final class IntegrationAnalyzer implements CompetitionAnalyzer {
    public static final Companion Companion = new Companion();
    private final Context context;
    /**
     * Created with UNKNOWN but set to GRANTED or DENIED before the constructor returns.
     */
    private final BehaviorSubject<CompetitionStatus> stateSubject;
    private final StopBackupReceiver stopBackupReceiver;
    private final PackageRemovedReceiver packageRemovedReceiver;

    @Override
    public BehaviorSubject<CompetitionStatus> observeState() {
        return this.stateSubject;
    }

    public IntegrationAnalyzer(Context context) {
        super();
        this.context = context;
        BehaviorSubject<CompetitionStatus> subject = BehaviorSubject.createDefault(CompetitionStatus.UNKNOWN);
        this.stateSubject = subject;
        this.stopBackupReceiver = new StopBackupReceiver();
        this.packageRemovedReceiver = new PackageRemovedReceiver();

        String TAG;
        StringBuilder stringBuilder;

        Logger.getLogger().info("CnIntegrCompAnalyzer", "Competing as Integration");

        TAG = "CnIntegrCompAnalyzer";
        stringBuilder = new StringBuilder();
        stringBuilder.append("Another app package is ").append(ContactManager.instance.getCompetitorPackageName());
        Logger.getLogger().debug(TAG, stringBuilder.toString());
        // Read from ContactManager.instance, so ContactManager must exist before this analyzer is
        // constructed.
        String competitorPackageName = ContactManager.instance.getCompetitorPackageName();
        PackageManager packageManager = this.context.getPackageManager();
        boolean isCompetitorInstalled = PackageUtils.isPackageInstalled(
                competitorPackageName,
                packageManager
        );

        // An installed competitor wins at start-up: this app denies its own backup.
        if(isCompetitorInstalled){
            TAG = "CnIntegrCompAnalyzer";
            stringBuilder = new StringBuilder();
            stringBuilder.append("Standalone app is installed, turning off backup. Competitor pkg: '")
                    .append(ContactManager.instance.getCompetitorPackageName()).append('\'');
            Logger.getLogger().info(TAG, stringBuilder.toString());
            this.stateSubject.onNext(CompetitionStatus.DENIED);
        }
        else{
            TAG = "CnIntegrCompAnalyzer";
            stringBuilder = new StringBuilder();
            stringBuilder.append("There is no competitor installed, backup allowed to run. Setting up broadcast receiver. Competitor pkg: '")
                    .append(ContactManager.instance.getCompetitorPackageName()).append('\'');
            Logger.getLogger().info(TAG, stringBuilder.toString());
            this.stateSubject.onNext(CompetitionStatus.GRANTED);
        }

        // Watch for the competitor being uninstalled and for stop requests sent by it
        Context receiverContext = this.context;

        BroadcastReceiver removedReceiver = (BroadcastReceiver)this.packageRemovedReceiver;

        IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_REMOVED");
        // PACKAGE_REMOVED intents carry a package: URI as data, and a filter without the matching
        // data scheme would not receive them.
        filter.addDataScheme("package");
        receiverContext.registerReceiver(removedReceiver, filter);
        // This filter matches only the StopBackup action, which StandaloneAnalyzer sends targeted
        // at this package.
        this.context.registerReceiver((BroadcastReceiver)this.stopBackupReceiver, new IntentFilter("com.evsatro.cloudikecontacts.Competition.StopBackup"));

    }

    public static final class Companion {

        private Companion() {
        }
    }

    /**
     * Its only effect is DENIED; within this class, only PackageRemovedReceiver sets the status
     * back to GRANTED.
     */
    public final class StopBackupReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String TAG;
            StringBuilder stringBuilder;

            if ("com.evsatro.cloudikecontacts.Competition.StopBackup".equals(intent.getAction())) {
                TAG = "CnIntegrCompAnalyzer";
                stringBuilder = new StringBuilder();
                stringBuilder.append("Action StopBackup received from Standalone competitor (sent to package '").append(intent.getPackage()).append("')");
                Logger.getLogger().info(TAG, stringBuilder.toString());
                stateSubject.onNext(CompetitionStatus.DENIED);
            }
        }

        public StopBackupReceiver() {
        }
    }

    public final class PackageRemovedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction())) {
                StringBuilder stringBuilder;

                stringBuilder = new StringBuilder();
                stringBuilder.append("Action PackageRemoved received for '").append(intent.getDataString()).append('\'');
                Logger.getLogger().info("CnIntegrCompAnalyzer", stringBuilder.toString());

                stringBuilder = new StringBuilder();
                // Builds the same form as the intent's data string, for example "package:"
                // followed by the competitor's package name, so only the competitor's removal
                // matches.
                stringBuilder.append("package:").append(ContactManager.instance.getCompetitorPackageName());
                if (stringBuilder.toString().equals(intent.getDataString())) {
                    Bundle extras = intent.getExtras();
                    // REPLACING set to true means the package is being updated rather than
                    // removed, so the status is left unchanged; missing extras are treated as an
                    // uninstall.
                    if (extras != null && extras.getBoolean("android.intent.extra.REPLACING", false)) {
                        Logger.getLogger().info("CnIntegrCompAnalyzer", "Standalone app was just updated");
                    }
                    else {
                        Logger.getLogger().info("CnIntegrCompAnalyzer", "Standalone app was uninstalled. Allowing backup to run.");
                        stateSubject.onNext(CompetitionStatus.GRANTED);
                    }
                }
            }
        }

        public PackageRemovedReceiver() {
        }
    }

}
