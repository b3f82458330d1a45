package com.evsatro.evsatro.websocket;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.AppFlags;
import com.evsatro.logging.Logger2;
import com.evsatro.evsatro.tool.CloudApiClient;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.fs.NetworkStateReceiver;

import io.reactivex.b.c_2;
import io.reactivex.c.g;

import java.util.List;

import kotlin.a.l;
import kotlin.e.b.k;
import kotlin.k.f;

import okhttp3.aa;
import okhttp3.ac;
import okhttp3.ag;
import okhttp3.ah;
import okhttp3.x;

/**
 * Keeps a single WebSocket open while connect() is in effect and at least one activity is started.
 * All state is static and shared through instance.
 */
public final class WebSocketManager extends ah implements Application.ActivityLifecycleCallbacks {
    private static int activeCount;
    private static boolean connected;
    private static String baseUrl;
    private static String token;
    private static x okHttpClient;
    private static ag webSocket;
    private static long lastDisconnectTime;
    private static c_2 reconnectDisposable;

    public static final WebSocketManager instance = new WebSocketManager();

    private static final MessageDispatcher dispatcher = new MessageDispatcher();

    private WebSocketManager() {}

    public final void connect(String baseUrl, String token) {
        k.d(baseUrl, "baseUrl");
        k.d(token, "token");
        Logger2.getLogger().info("WebSocketMgr", "Initializing web-socket manager");
        // Each subscribed group becomes "&event_groups=<group>" through EventGroupFormatter,
        // appended after the token.
        WebSocketManager.baseUrl = f.a(baseUrl, "://", AppFlags.USE_SECURE_SOCKET ? "wss" : "ws", null, 4, null) +
                "/subscribe/?token=" + token +
                l.a(subscribedGroups(), "", null, null, 0, null, EventGroupFormatter.instance, 30, null);
        WebSocketManager.token = token;
        connected = true;
        okHttpClient = createClient();
        // Opens the socket now if the app is already in the foreground. Otherwise
        // onActivityStarted opens it.
        if (activeCount > 0) {
            reconnect();
        }
    }

    public final void disconnect() {
        Logger2.getLogger().info("WebSocketMgr", "Un-initializing web-socket manager");
        if (connected) {
            connected = false;
            closeSocket();
        }
    }

    private final List<String> subscribedGroups() {
        return l.a("fs", "photos", "family");
    }

    private final x createClient() {
        x client = new x.a_2()
                .a(new okhttp3.a.a_2(WebSocketLogger.instance).a(okhttp3.a.a_2.a_3.BODY))
                .a();
        k.b(client, "OkHttpClient.Builder()\n \u2026\n                .build()");
        return client;
    }

    public void onActivityStarted(Activity activity) {
        // The socket opens only when the count goes from 0 to 1 and closes only when it drops back
        // to 0. Moving between activities therefore does not reconnect.
        if (activeCount == 0) {
            Logger2.getLogger().debug("WebSocketMgr", "App goes to foreground");
            if (connected
            ) {
                reconnect();
            }
        }
        activeCount++;
    }

    public void onActivityStopped(Activity activity) {
        activeCount--;
        if (activeCount == 0) {
            Logger2.getLogger().debug("WebSocketMgr", "App goes to background");
            if (connected) {
                closeSocket();
            }
        }
    }

    public void a(ag webSocket, ac response) {
        k.d(webSocket, "webSocket");
        k.d(response, "response");
        Logger2.getLogger().verbose("WebSocketMgr", "onOpen");
    }

    public void a(ag webSocket, String text) {
        k.d(webSocket, "webSocket");
        k.d(text, "text");
        Logger2.getLogger().verbose("WebSocketMgr", "Message received: socket: " + webSocket + "; message: '" + text + '\'');
        // An empty event batch is dropped before dispatch.
        if (k.a((Object) text, (Object) "[]")) {
            return;
        }
        dispatcher.dispatch(text);
    }

    public void a(ag webSocket, int code, String reason) {
        k.d(webSocket, "webSocket");
        k.d(reason, "reason");
        Logger2.getLogger().verbose("WebSocketMgr", "onClosing socket: " + webSocket + "; code: " + code + "; reason: " + reason);
        // Reconnects as soon as the server starts closing, but only in the foreground and while
        // connected.
        if (activeCount > 0 && connected) {
            reconnect();
        }
    }

    public void b(ag webSocket, int code, String reason) {
        k.d(webSocket, "webSocket");
        k.d(reason, "reason");
        Logger2.getLogger().verbose("WebSocketMgr", "onClosed socket: " + webSocket + "; code: " + code + "; reason: " + reason);
        // Stored in preferences so that the next reconnect, even in a new process, resumes from
        // this time.
        lastDisconnectTime = System.currentTimeMillis();
        PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
        k.b(prefs, "Prefs.getInstance(Connection.getContext())");
        prefs.setWsDisconnectedAt(lastDisconnectTime);
    }

    public void a(ag webSocket, Throwable t, ac response) {
        k.d(webSocket, "webSocket");
        k.d(t, "t");
        Logger2.getLogger().verbose("WebSocketMgr", "onFailure! socket: " + webSocket + "; response: " + response, t);
        // Clearing the socket lets ReconnectOnConnectedConsumer reopen it when the network
        // returns, if it is down now.
        this.webSocket = (ag) null;
        lastDisconnectTime = System.currentTimeMillis();
        PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
        k.b(prefs, "Prefs.getInstance(Connection.getContext())");
        prefs.setWsDisconnectedAt(lastDisconnectTime);
        if (CloudApiClient.isNetworkAvailable()) reconnect();
    }

    private final void reconnect() {
        String u = baseUrl;
        if (u == null) k.b("baseUrl");
        // Resume the subscription from the last known disconnect time.
        lastDisconnectTime = Math.max(lastDisconnectTime, PreferencesStore.getInstance(ConnectionManager.getContext()).getWsDisconnectedAt());
        // With no recorded disconnect the current time is used, so the timestamp parameter is
        // always appended.
        if (lastDisconnectTime == 0L) lastDisconnectTime = System.currentTimeMillis();
        if (lastDisconnectTime != 0L) u = u + "&timestamp=" + lastDisconnectTime;
        // The token is masked before logging.
        Logger2.getLogger().verbose("WebSocketMgr", "Connecting to " + u.replace("token=" + token, "token=***"));
        Logger2.getLogger().verbose("WebSocketMgr", "Last disconnect was at " + lastDisconnectTime);
        aa req = new aa.a_2()
                .a(u)
                .b();
        x client = okHttpClient;
        if (client == null) k.b("okHttpClient");
        webSocket = client.a(req, this);

        // Disposes the previous network watcher so that only one stays subscribed.
        c_2 disposable = reconnectDisposable;
        if (disposable != null) {
            disposable.a();
        }

        reconnectDisposable = FileManager.Companion.getNetworkMonitor().observeNetworkState()
                .d(ReconnectOnConnectedConsumer.instance);
    }

    private final void closeSocket() {
        Logger2.getLogger().verbose("WebSocketMgr", "Disconnecting from web socket");
        c_2 disposable = reconnectDisposable;
        if (disposable != null) {
            disposable.a();
        }
        // The disconnect time is recorded only when a socket existed.
        ag socket = webSocket;
        if (socket != null) {
            if (socket != null) {
                // 1000 is the WebSocket normal-closure status code.
                socket.a(1000, "App goes to background");
            }
            lastDisconnectTime = System.currentTimeMillis();
            PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
            k.b(prefs, "Prefs.getInstance(Connection.getContext())");
            prefs.setWsDisconnectedAt(lastDisconnectTime);
            webSocket = (ag) null;
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    static final class ReconnectOnConnectedConsumer<T> implements g {
        public static final ReconnectOnConnectedConsumer instance = new ReconnectOnConnectedConsumer<NetworkStateReceiver.NetworkState>();

        @Override
        public void accept(Object o) {
            reconnectIfNeeded((NetworkStateReceiver.NetworkState)o);
        }

        public final void reconnectIfNeeded(NetworkStateReceiver.NetworkState it) {
            // Reconnects only when the manager is connected, the network is up and no socket
            // exists. The socket is null after a failure or after closeSocket.
            if (connected && it.getConnected() && webSocket == null) {
                WebSocketManager.instance.reconnect();
            }
        }
    }

    static final class WebSocketLogger implements okhttp3.a.a_2.b_2 {
        public static final WebSocketLogger instance = new WebSocketLogger();

        @Override
        public final void log(String message) {
            Logger2.getLogger().verbose("WebSocketMgr", message);
        }
    }

    static final class EventGroupFormatter extends kotlin.e.b.l implements kotlin.e.a.b_2 {
        public static final EventGroupFormatter instance = new EventGroupFormatter();

        @Override
        public Object invoke(Object o) {
            return toEventGroupParam((String)o);
        }

        /**
         * For example, "photos" becomes "&event_groups=photos".
         */
        public final CharSequence toEventGroupParam(String it) {
            k.d(it, "it");
            return (CharSequence)("&event_groups=" + it);
        }

        EventGroupFormatter() {
            super(1);
        }
    }
}
