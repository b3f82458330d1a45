/*
 * Receives push callbacks from Firebase messaging and hands them to PushManager and
 * NotificationHelper. A new token, when a user is logged in, wipes the stored registration and
 * starts a re-check that fetches and registers a token again. Each incoming message is logged,
 * then dropped if nobody is logged in, if PushDetails rejects its data or if its action maps to no
 * known type. The rest go, on the main thread, through PushFilterRegistry before being shown.
 */
package com.evsatro.evsatro.notifications;

import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.tool.LogUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GmsPushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        if (!PushManager.isUserLoggedIn()) {
            LogUtils.logWarning("MessagingService", "onNewToken> skip. User not logined.");
            return;
        }
        // Clearing first leaves no stored token, so onLocaleChanged goes on to fetch and register
        // the new one.
        PushManager.getInstance().clearStoredToken();
        PushManager.getInstance().onLocaleChanged(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage == null) return;

        StringBuilder message = new StringBuilder();
        message.append("data= ").append(remoteMessage.getData());
        if (remoteMessage.getNotification() != null) {
            message.append(" title= ").append(remoteMessage.getNotification().getTitle());
            message.append(" message= ").append(remoteMessage.getNotification().getBody());
        }
        LogUtils.logDebug("GmsPushService", "Received> " + message.toString());

        if (!PushManager.isUserLoggedIn()) {
            LogUtils.logWarning("GmsPushService", "Skip. User not logined.");
            return;
        }

        PushDetails pushDetails = PushDetails.fromPushData(remoteMessage.getData());
        if (pushDetails == null) return;
        // Type 0 is what typeFromAction gives for a missing or unknown action.
        if (pushDetails.type == 0) return;
        AppUtils2.runOnMainThread(() -> dispatchAsync(pushDetails));
    }

    private void dispatchAsync(final PushDetails pushDetails) {
        dispatch(pushDetails);
    }

    private void dispatch(final PushDetails pushDetails) {
        if (PushFilterRegistry.isSuppressed(pushDetails)) return;
        NotificationHelper.showPushNotification(pushDetails);
    }


}
