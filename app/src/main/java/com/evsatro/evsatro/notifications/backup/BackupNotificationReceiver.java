/*
 * Shows one of two reminder notifications when an alarm set by BackupNotificationScheduler fires,
 * picking which one from the "requestCode" extra carried by the delivered intent.
 */
package com.evsatro.evsatro.notifications.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsatro.evsatro.notifications.NotificationHelper;

public class BackupNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 0: media upload reminder, 1: backup reminder
        int requestCode = (Integer) intent.getExtras().get("requestCode");
        // Request codes other than 0 and 1 are ignored and show nothing.
        if (requestCode == 0)
            NotificationHelper.showEnableMediaUploadNotification();
        else if (requestCode == 1)
            NotificationHelper.showEnableBackupNotification();
    }
}
