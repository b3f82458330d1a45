package com.evsatro.evsatro.work;

import android.content.Context;

import com.ApiConfig;
import com.evsatro.evsatro.App;
import com.evsatro.evsatro.notifications.PushManager;
import com.evsatro.evsatro.websocket.WebSocketManager;
import com.evsatro.cloudikecleaner.core.CleanerClient;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikelogbook.manager.LogbookManager;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.logging.Logger2;

import java.io.File;

/**
 * The signed-in session: the token in the prefs, the profile (SubscriptionInfo), the cores
 * prepared for the user, the live events socket and the push token. Sign-in and start-up set it
 * up, logout tears it down.
 */
public final class ConnectionManager {
    private static Context context;

    private ConnectionManager() {
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static PreferencesStore getPrefs() {
        return PreferencesStore.getInstance(context);
    }

    public static Api getCloudApi() {
        return Api.getApi();
    }

    /** The signed-in user's profile; null when signed out. */
    public static SubscriptionInfo getSession() {
        String token = getPrefs().getAuthToken();
        return token == null ? null : SubscriptionInfo.getInstance(token);
    }

    /** The signed-in user's own folder under the app's files, e.g. files/users/42. */
    public static File getUserDataDir() {
        File dir = new File(context.getFilesDir(), "users/" + getPrefs().getProfileUserId());
        dir.mkdirs();
        return dir;
    }

    /** The session shows no dialog of its own, so there is none to dismiss. */
    public static void dismissDialog() {
    }

    /**
     * Sign-in with a new token, off the main thread: stores it, reads the profile and quota, then
     * prepares every core for the user and starts the live events and the push token.
     */
    public static void initConnection(String token) throws Exception {
        getPrefs().setAuthToken(token);
        CleanerClient.startCleaning(context, ApiConfig.getBaseUrl(), token, ApiConfig.getUserAgent());
        SubscriptionInfo.getInstance(token).refresh();
        App.clearCaches();
        startLive(token);
    }

    /** Start-up with a stored token: the cores are prepared by App; the profile is read in the background. */
    public static void initConnectionAsync() {
        String token = getPrefs().getAuthToken();
        startLive(token);
        new Thread(() -> {
            try {
                SubscriptionInfo.getInstance(token).refresh();
            } catch (Exception e) {
                Logger2.getLogger().warn("Connection", "profile refresh failed", e);
            }
        }).start();
    }

    private static void startLive(String token) {
        // The socket manager appends "/subscribe/" to a base URL given without its trailing slash.
        WebSocketManager.instance.connect(ApiConfig.getBaseUrl().replaceAll("/$", ""), token);
        PushManager.getInstance().onLocaleChanged(context);
    }

    /**
     * Logout: closes the socket, forgets the push token, clears every core's data and session,
     * then the prefs. The first failure is thrown after the prefs are cleared.
     */
    public static void destroyConnectionOrThrow() throws Exception {
        WebSocketManager.instance.disconnect();
        PushManager.getInstance().clearStoredToken();
        Exception failure = null;
        // Each core is logged out even when one before it fails.
        try {
            FileManager.getInstance().logout().blockingAwait();
        } catch (Exception e) {
            failure = e;
        }
        try {
            PhotoManager.logout().blockingAwait();
        } catch (Exception e) {
            if (failure == null) failure = e;
        }
        try {
            ContactManager.shutdown().blockingAwait();
        } catch (Exception e) {
            if (failure == null) failure = e;
        }
        try {
            LogbookManager.getSharedInstance().logout();
        } catch (Exception e) {
            if (failure == null) failure = e;
        }
        try {
            CleanerClient.stopCleaning(context);
        } catch (Exception e) {
            if (failure == null) failure = e;
        }
        getPrefs().clear();
        App.getCache().clear();
        if (failure != null) {
            throw failure;
        }
    }
}
