/*
 * Boot-completed receiver that returns early unless a stored auth token exists and the broadcast
 * action is BOOT_COMPLETED, then reads AppFlags.RUN_ON_BOOT. A static helper cancels the
 * notification with id 201.
 */
package com.evsatro.evsatro;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.AppFlags;
import com.evsatro.evsatro.work.PreferencesStore;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The token is read through App.getInstance().getWrappedContext(), so this relies on App
        // having set its instance in this process.
        if (PreferencesStore.getInstance(App.getInstance().getWrappedContext()).getAuthToken() == null)
            return;

        if (intent == null)
            return;

        String action = intent.getAction();
        if (action == null)
            return;

        if (!Intent.ACTION_BOOT_COMPLETED.equals(action))
            return;

        boolean runOnBoot = AppFlags.RUN_ON_BOOT;
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(201);
    }
}
