package com.evsatro.evsatro.ui.preloader;

import android.content.Intent;
import android.os.Bundle;

import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.backup.BackupScheduler;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.evsatro.BaseCloudActivity;
import com.evsatro.evsatro.notifications.backup.BackupNotificationScheduler;
import com.evsatro.evsatro.ui.DashboardActivity;
import com.evsatro.evsatro.work.ConnectionManager;

/**
 * The first screen after sign-in: records when the user first reached the app (the time from
 * which new media counts for upload), then opens the dashboard. Later starts go straight to the
 * dashboard (MainActivity checks the stored time).
 */
public class PreloaderActivity extends BaseCloudActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ConnectionManager.getPrefs().getAutoUploadTime() == null) {
            ConnectionManager.getPrefs().setAutoUploadTime(System.currentTimeMillis());
            // The first arrival schedules the reminders to turn on what is still off.
            BackupNotificationScheduler.scheduleReminders(PhotoManager.getUploadManager().getConfig().isAutoUploadEnabled(),
                    ContactManager.getPlannedBackupProcessor().getFrequency() != BackupScheduler.Frequency.NONE);
        }
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }
}
