/*
 * Keeps one OkHttp websocket open to the server's subscribe endpoint while the manager is
 * connected and at least one activity is started, and passes each non-empty text frame to
 * MessageDispatcher. connect builds the URL and client and raises the connected flag. The activity
 * start and stop counts open the socket on the first start and close it on the last stop. While in
 * the foreground, a server-initiated close reopens the socket at once, a failure with no HTTP
 * response retries after five seconds, and a network-state subscription reopens it when
 * connectivity returns. Every disconnect time is saved to PreferencesStore and appended as a
 * timestamp parameter on the next connection. All state is static and shared by every caller.
 */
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

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.logging.HttpLoggingInterceptor;

public final class WebSocketManager extends WebSocketListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Counts activities started and not yet stopped; zero means the app is in the background.
     */
    private static int activeCount;
    /**
     * True from connect until disconnect; every reconnect path checks it.
     */
    private static boolean connected;
    /**
     * The full subscribe URL with token and event groups but no timestamp; reconnect appends the
     * timestamp for each attempt.
     */
    private static String baseUrl;
    private static String token;
    private static OkHttpClient okHttpClient;
    /**
     * The socket currently in use, or null when none is open or the last one failed or was closed.
     */
    private static WebSocket webSocket;
    /**
     * Epoch milliseconds of the latest close or failure, mirrored in PreferencesStore so it
     * survives restarts.
     */
    private static long lastDisconnectTime;
    /**
     * Network-state subscription created on each reconnect and disposed on close or on the next
     * reconnect.
     */
    private static Disposable reconnectDisposable;

    public static final WebSocketManager instance = new WebSocketManager();

    private static final MessageDispatcher dispatcher = new MessageDispatcher();

    private WebSocketManager() {}

    public final void connect(String baseUrl, String token) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(token, "token");
        Logger2.getLogger().info("WebSocketMgr", "Initializing web-socket manager");
        WebSocketManager.baseUrl = StringsKt.replaceBefore(baseUrl, "://", AppFlags.USE_SECURE_SOCKET ? "wss" : "ws", baseUrl) +
                "/subscribe/?token=" + token +
                CollectionsKt.joinToString(subscribedGroups(), "", "", "", -1, "...", EventGroupFormatter.instance);
        WebSocketManager.token = token;
        connected = true;
        okHttpClient = createClient();
        // The socket opens here only if an activity is already started; otherwise
        // onActivityStarted opens it.
        if (activeCount > 0) {
            reconnect();
        }
    }

    public final void disconnect() {
        Logger2.getLogger().info("WebSocketMgr", "Un-initializing web-socket manager");
        // Repeated calls close the socket only once. baseUrl and the client are kept, so a later
        // connect works normally.
        if (connected) {
            connected = false;
            closeSocket();
        }
    }

    private final List<String> subscribedGroups() {
        return CollectionsKt.listOf("fs", "photos", "family");
    }

    private final OkHttpClient createClient() {
        // BODY level logs full traffic, and WebSocketLogger masks the token in each line.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor(WebSocketLogger.instance).setLevel(HttpLoggingInterceptor.Level.BODY))
                .build();
        Intrinsics.checkNotNullExpressionValue(client, "OkHttpClient.Builder()\n \u2026\n                .build()");
        return client;
    }

    public void onActivityStarted(Activity activity) {
        // Only the change from zero to one started activities triggers a reconnect.
        if (activeCount == 0) {
            Logger2.getLogger().debug("WebSocketMgr", "App goes to foreground");
            if (connected
            ) {
                reconnect();
            }
        }
        // The count goes up after the check, so the check sees the number of activities started
        // before this one.
        activeCount++;
    }

    public void onActivityStopped(Activity activity) {
        activeCount--;
        // Only the change from one to zero started activities closes the socket.
        if (activeCount == 0) {
            Logger2.getLogger().debug("WebSocketMgr", "App goes to background");
            if (connected) {
                closeSocket();
            }
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(response, "response");
        Logger2.getLogger().verbose("WebSocketMgr", "onOpen");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(text, "text");
        Logger2.getLogger().verbose("WebSocketMgr", "Message received: socket: " + webSocket + "; message: '" + text + '\'');
        // A frame of exactly "[]" carries no events and is dropped before dispatch.
        if (Intrinsics.areEqual((Object) text, (Object) "[]")) {
            return;
        }
        dispatcher.dispatch(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(reason, "reason");
        Logger2.getLogger().verbose("WebSocketMgr", "onClosing socket: " + webSocket + "; code: " + code + "; reason: " + reason);
        // A server-initiated close in the foreground opens a replacement at once; the old socket's
        // onClosed still records the disconnect time later.
        if (activeCount > 0 && connected) {
            reconnect();
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(reason, "reason");
        Logger2.getLogger().verbose("WebSocketMgr", "onClosed socket: " + webSocket + "; code: " + code + "; reason: " + reason);
        // The close time is stored both in memory and in preferences, so reconnect can pick the
        // later of the two.
        lastDisconnectTime = System.currentTimeMillis();
        PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
        Intrinsics.checkNotNullExpressionValue(prefs, "Prefs.getInstance(Connection.getContext())");
        prefs.setWsDisconnectedAt(lastDisconnectTime);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(t, "t");
        // The raw token in the response text is masked before logging.
        Logger2.getLogger().verbose("WebSocketMgr", "onFailure! socket: " + webSocket + "; response: " + String.valueOf(response).replace("token=" + token, "token=***"), t);
        // The field is cleared only if the failing socket is the current one, so a failure on an
        // older, replaced socket leaves the newer socket in place.
        if (this.webSocket == webSocket) {
            this.webSocket = null;
        }
        lastDisconnectTime = System.currentTimeMillis();
        PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
        Intrinsics.checkNotNullExpressionValue(prefs, "Prefs.getInstance(Connection.getContext())");
        prefs.setWsDisconnectedAt(lastDisconnectTime);
        // Retried after a pause, so a socket that fails at once (server down) does not loop
        if (this.webSocket == null && activeCount > 0 && connected && response == null && CloudApiClient.isNetworkAvailable()) {
            Completable.timer(5, TimeUnit.SECONDS).subscribe(() -> {
                // The conditions are checked again after the delay because the app may have gone
                // to the background, disconnected, or reconnected meanwhile.
                if (WebSocketManager.webSocket == null && activeCount > 0 && connected) reconnect();
            });
        }
    }

    /**
     * Requires connect to have run first: a null baseUrl or okHttpClient throws. Otherwise it
     * starts a new socket whose events come back to this listener.
     */
    private final void reconnect() {
        String u = baseUrl;
        if (u == null) Intrinsics.throwUninitializedPropertyAccessException("baseUrl");
        // Resume the subscription from the last known disconnect time.
        lastDisconnectTime = Math.max(lastDisconnectTime, PreferencesStore.getInstance(ConnectionManager.getContext()).getWsDisconnectedAt());
        // Example: in-memory 1000 and stored 1500 give 1500, so "&timestamp=1500" is appended.
        // With nothing recorded anywhere, the current time is used.
        if (lastDisconnectTime == 0L) lastDisconnectTime = System.currentTimeMillis();
        if (lastDisconnectTime != 0L) u = u + "&timestamp=" + lastDisconnectTime;
        Logger2.getLogger().verbose("WebSocketMgr", "Connecting to " + u.replace("token=" + token, "token=***"));
        Logger2.getLogger().verbose("WebSocketMgr", "Last disconnect was at " + lastDisconnectTime);
        Request req = new Request.Builder()
                .url(u)
                .build();
        OkHttpClient client = okHttpClient;
        if (client == null) Intrinsics.throwUninitializedPropertyAccessException("okHttpClient");
        // newWebSocket returns immediately; onOpen, onMessage and the failure callbacks arrive
        // later on OkHttp's threads.
        webSocket = client.newWebSocket(req, this);

        Disposable disposable = reconnectDisposable;
        if (disposable != null) {
            // The old subscription is disposed before a new one is made, so at most one network
            // consumer is active at a time.
            disposable.dispose();
        }

        reconnectDisposable = FileManager.getInstance().getNetworkConditionSubject()
                .subscribe(ReconnectOnConnectedConsumer.instance);
    }

    private final void closeSocket() {
        Logger2.getLogger().verbose("WebSocketMgr", "Disconnecting from web socket");
        // Disposing the network subscription first stops connectivity changes from reopening the
        // socket after it is closed.
        Disposable disposable = reconnectDisposable;
        if (disposable != null) {
            disposable.dispose();
        }
        WebSocket socket = webSocket;
        if (socket != null) {
            if (socket != null) {
                // Code 1000 is the standard normal-closure status.
                socket.close(1000, "App goes to background");
            }
            // The time is recorded when the close is requested, and onClosed records it again when
            // the close completes.
            lastDisconnectTime = System.currentTimeMillis();
            PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
            Intrinsics.checkNotNullExpressionValue(prefs, "Prefs.getInstance(Connection.getContext())");
            prefs.setWsDisconnectedAt(lastDisconnectTime);
            // Clearing the field lets the network consumer and the failure retry treat the socket
            // as gone.
            webSocket = null;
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

    /**
     * Does not check activeCount; the subscription it serves exists only from a reconnect until
     * the next closeSocket.
     */
    static final class ReconnectOnConnectedConsumer<T> implements Consumer {
        public static final ReconnectOnConnectedConsumer instance = new ReconnectOnConnectedConsumer<NetworkStateReceiver.NetworkState>();

        @Override
        public void accept(Object o) {
            reconnectIfNeeded((NetworkStateReceiver.NetworkState)o);
        }

        public final void reconnectIfNeeded(NetworkStateReceiver.NetworkState it) {
            // Reconnects only when the manager is connected, the network reports connected and no
            // socket is open.
            if (connected && it.getConnected() && webSocket == null) {
                WebSocketManager.instance.reconnect();
            }
        }
    }

    static final class WebSocketLogger implements HttpLoggingInterceptor.Logger {
        public static final WebSocketLogger instance = new WebSocketLogger();

        @Override
        public final void log(String message) {
            String t = token;
            // Before any connect, token is null and messages are logged unchanged; after that, the
            // token value is replaced with ***.
            Logger2.getLogger().verbose("WebSocketMgr", t == null ? message : message.replace("token=" + t, "token=***"));
        }
    }

    static final class EventGroupFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
        public static final EventGroupFormatter instance = new EventGroupFormatter();

        @Override
        public Object invoke(Object o) {
            return toEventGroupParam((String)o);
        }

        /**
         * Turns each group name into an "&event_groups=name" fragment; joinToString concatenates
         * the fragments with no separator.
         */
        public final CharSequence toEventGroupParam(String it) {
            Intrinsics.checkNotNullParameter(it, "it");
            return (CharSequence)("&event_groups=" + it);
        }

        EventGroupFormatter() {
            super(1);
        }
    }
}
