/*
 * Connectivity receiver that acts only when Wi-Fi or mobile data is connected and an auth token is
 * stored. It then debounces the event through a static timestamp, so events less than five seconds
 * apart are ignored.
 */
package com.evsatro.evsatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.work.PreferencesStore;

public class OfflineNetworkStateReceiver extends BroadcastReceiver {
    /**
     * Static so the timestamp outlives each receiver object and is shared by all receiver objects
     * in the process.
     */
    private static Long lastSyncTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        if (!(AppUtils2.isWifiConnected(context) || AppUtils2.isMobileConnected(context)))
            return;


        boolean isLoggedIn = PreferencesStore.getInstance(App.getInstance().getWrappedContext()).getAuthToken() != null;

        if (!isLoggedIn) {
            LogUtils.logWarning("OfflineNetworkStateReceiver", "Break perform sync. Reason: not logined");
            return;
        }

        handleNetworkConnected();
    }

    private void handleNetworkConnected() {
        // Пропускаем, если с предыдущей обработки прошло менее 5 сек
        if (lastSyncTime != null) {
            long diff = System.currentTimeMillis() - lastSyncTime;
            if (diff > 0 && diff < 5000)
                return;
        }

        lastSyncTime = System.currentTimeMillis();

        LogUtils.logDebug("OfflineNetworkStateReceiver", "Handled network connected!");
    }
}
