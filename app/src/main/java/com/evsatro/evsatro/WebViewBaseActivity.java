/*
 * Loads a URL into a WebView and switches the screen among three states: LOADED shows the WebView,
 * LOADING shows an update indicator, and NO_CONNECTION shows a message. onCreate installs a
 * WebViewClient. Its error callbacks call checkConnection, which moves to NO_CONNECTION once
 * CloudApiClient reports no network. Entering NO_CONNECTION stops the page and observes a lazily
 * created NetworkLiveData. The first "connected" value moves to LOADING, which reloads the URL,
 * and onPageFinished then moves LOADING to LOADED. Subclasses supply the URL, the load-on-create
 * choice and optional WebView handlers by overriding the protected getters.
 */
package com.evsatro.evsatro;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.evsatro.logging.Logger;
import com.evsatro.logging.Logger2;
import com.evsatro.evsatro.tool.CloudApiClient;
import com.evsatro.evsatro.ui.utils.NetworkLiveData;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.telkomsel.cloudmax.R;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public abstract class WebViewBaseActivity extends BaseActivity {
    /**
     * Starts as NO_CONNECTION, so the first LOADING request always counts as a change and triggers
     * loadUrl.
     */
    private UiState uiState;
    /**
     * View cache keyed by resource id, used only by findViewCached.
     */
    private HashMap _$_findViewCache;

    private enum UiState {
        LOADED,
        LOADING,
        NO_CONNECTION
    }

    public static final Companion Companion = new Companion(null);

    /**
     * Private and read only through the protected getters below. A subclass overrides a getter to
     * supply a handler, and a null result means default WebViewClient behaviour.
     */
    private Function2<WebView, String, Boolean> urlOverrideHandler;
    private Function3<WebView, SslErrorHandler, SslError, Boolean> sslErrorHandler;
    private Function2<WebView, String, Unit> pageFinishedHandler;


    private final String url;

    private final boolean loadOnCreate;

    /**
     * Defaults: an empty URL, loading in onCreate, and the NO_CONNECTION starting state.
     */
    public WebViewBaseActivity() {
        url = "";
        loadOnCreate = true;
        uiState = UiState.NO_CONNECTION;
    }

    /**
     * Static forwarders to private members and to the logger. logInfo logs at info level and
     * logError logs at error level.
     */
    public static final int logInfo(WebViewBaseActivity activity, String message) {
        return Logger2.getLogger().info("WebViewActivity", message);
    }

    public static final UiState getUiState(WebViewBaseActivity activity) {
        return activity.uiState;
    }

    public static final void setUiState(WebViewBaseActivity activity, UiState state) {
        activity.uiState = state;
    }

    public static final int logError(WebViewBaseActivity activity, String message) {
        return Logger2.getLogger().error("WebViewActivity", message);
    }

    /**
     * Forwarders used by the inner Runnable, Observer and WebViewClient to reach private members
     * of the outer activity.
     */
    public static final NetworkLiveData getStateHolder(WebViewBaseActivity activity) {
        return activity.obtainStateHolder();
    }

    public static final void requestUiState(WebViewBaseActivity activity, UiState state) {
        activity.updateUiState(state);
    }

    public static final UiState getCurrentState(WebViewBaseActivity activity) {
        return activity.uiState;
    }

    public static final void refreshConnection(WebViewBaseActivity activity) {
        activity.checkConnection();
    }

    protected Function2<WebView, String, Boolean> getUrlOverrideHandler() {
        return urlOverrideHandler;
    }

    /**
     * Returning true from this handler means the SSL error was handled, so the default handling is
     * skipped.
     */
    protected Function3<WebView, SslErrorHandler, SslError, Boolean> getSslErrorHandler() {
        return sslErrorHandler;
    }

    protected Function2<WebView, String, Unit> getPageFinishedHandler() {
        return pageFinishedHandler;
    }


    /**
     * Built once, on the first getValue, by StateFactory, and then the same NetworkLiveData is
     * reused for every later observe and removeObservers call.
     */
    private final Lazy lazyStateHolder$delegate = LazyKt.lazy(StateFactory.INSTANCE);

    protected String getUrl() {
        return url;
    }



    /**
     * When false, onCreate leaves the views as laid out and loads nothing. A subclass must then
     * call for a state change itself.
     */
    protected boolean shouldLoadOnCreate() {
        return loadOnCreate;
    }

    private final void updateUiState(final UiState state) {
        // Views may only be touched on the UI thread. runOnUiThread runs the body at once when
        // already on it, and queues it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                StringBuilder sb = new StringBuilder();
                sb.append("UiState: ");
                sb.append(String.valueOf(state));
                logInfo(WebViewBaseActivity.this, sb.toString());
                WebView webView = (WebView) findViewCached(R.id.webView);
                if (webView != null) {
                    // Each view is visible only in its own state, so exactly one of the three
                    // shows when all are present.
                    ViewUtilsKt.setVisible(webView, state == UiState.LOADED);
                }
                AppCompatTextView appCompatTextView = (AppCompatTextView) findViewCached(R.id.no_connection);
                if (appCompatTextView != null) {
                    ViewUtilsKt.setVisible(appCompatTextView, state == UiState.NO_CONNECTION);
                }
                LinearLayoutCompat linearLayoutCompat = (LinearLayoutCompat) findViewCached(R.id.update_indicator);
                if (linearLayoutCompat != null) {
                    ViewUtilsKt.setVisible(linearLayoutCompat, state == UiState.LOADING);
                }
                // Compares against the old state before it is stored, so the URL loads only on a
                // change into LOADING. NO_CONNECTION to LOADING loads the URL, while LOADING to
                // LOADING does not reload.
                if (getUiState(WebViewBaseActivity.this) != state) {
                    if (state == UiState.LOADING) {
                        WebView webView2 = (WebView) findViewCached(R.id.webView);
                        if (webView2 != null) {
                            webView2.loadUrl(getUrl());
                        }
                    }
                }
                setUiState(WebViewBaseActivity.this, state);
                if (getUiState(WebViewBaseActivity.this) == UiState.NO_CONNECTION) {
                    WebView webView3 = (WebView) findViewCached(R.id.webView);
                    if (webView3 != null) {
                        // Stops any load in progress, so no further page or error callbacks arrive
                        // while offline.
                        webView3.stopLoading();
                    }
                    // Adds a new observer on each NO_CONNECTION update. All of them are removed
                    // together once the connection returns.
                    getStateHolder(WebViewBaseActivity.this).observe((LifecycleOwner) WebViewBaseActivity.this, new Observer<Boolean>() {
                        @Override
                        public final void onChanged(Boolean bool) {
                            Logger logger = Logger2.getLogger();
                            String tag = "WebViewActivity";
                            logger.info(tag, bool.booleanValue() ? "connected" : "disconnected");
                            // Acts only while still offline. A "connected" value that arrives
                            // after another path left NO_CONNECTION is logged and ignored.
                            if (bool.booleanValue() && getUiState(WebViewBaseActivity.this) == UiState.NO_CONNECTION) {
                                requestUiState(WebViewBaseActivity.this, UiState.LOADING);
                                // Runs after requestUiState, which has already run synchronously
                                // on the UI thread. Every observer on this owner is removed, so
                                // one reconnect triggers only one reload.
                                getStateHolder(WebViewBaseActivity.this).removeObservers((LifecycleOwner) WebViewBaseActivity.this);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must contain webView, because setWebViewClient is called on it without a null
        // check.
        setContentView(R.layout.activity_webview_base);
        WebView webView = (WebView) findViewCached(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
                logError(WebViewBaseActivity.this, "WebViewClient: onReceivedHttpError");
                // HTTP errors do not change the state directly. They only trigger a network check,
                // so a server error while still online leaves the state as it is.
                refreshConnection(WebViewBaseActivity.this);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                logError(WebViewBaseActivity.this, "WebViewClient: onReceivedSslError");
                Function3<WebView, SslErrorHandler, SslError, Boolean> sslErrorHandler2 = getSslErrorHandler();
                if (sslErrorHandler2 != null) {
                    // The handler's Boolean result is unboxed, so the handler must return
                    // non-null. False falls back to the default WebViewClient handling.
                    if (!((Boolean) sslErrorHandler2.invoke(webView, sslErrorHandler, sslError)).booleanValue()) {
                        super.onReceivedSslError(webView, sslErrorHandler, sslError);
                    }
                } else {
                    super.onReceivedSslError(webView, sslErrorHandler, sslError);
                }
                // Runs whether or not the handler dealt with the error.
                refreshConnection(WebViewBaseActivity.this);
            }

            @SuppressWarnings({"deprecation"})
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                logError(WebViewBaseActivity.this, "WebViewClient: onReceivedError failingUrl=" + failingUrl + " description=" + description + " errorCode=" + errorCode);
                refreshConnection(WebViewBaseActivity.this);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                StringBuilder sb = new StringBuilder();
                sb.append("WebViewClient: onReceivedError ");
                String str = "";
                // Description and code are added only on API 23 and later. Before that, the log
                // line is just the prefix.
                if (Build.VERSION.SDK_INT >= 23) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("description = ");
                    sb2.append(webResourceError != null ? webResourceError.getDescription() : null);
                    sb2.append(" errorCode=");
                    sb2.append(webResourceError != null ? Integer.valueOf(webResourceError.getErrorCode()) : null);
                    str = sb2.toString();
                }
                sb.append(str);
                logError(WebViewBaseActivity.this, sb.toString());
                refreshConnection(WebViewBaseActivity.this);
            }

            @Override
            public void onPageFinished(WebView webView, String str) {
                super.onPageFinished(webView, str);
                Function2<WebView, String, Unit> pageFinishedHandler = getPageFinishedHandler();
                // Stays -1 when the WebView argument is null, and the check below treats that as
                // finished.
                int i = -1;
                if (pageFinishedHandler != null) {
                    Unit sVar = (Unit) pageFinishedHandler.invoke(webView, str);
                }
                StringBuilder sb = new StringBuilder();
                sb.append("WebViewClient: onPageFinished progress=");
                if (webView != null) {
                    i = webView.getProgress();
                }
                sb.append(i);
                logInfo(WebViewBaseActivity.this, sb.toString());
                if (getCurrentState(WebViewBaseActivity.this) == UiState.LOADING) {
                    // Moves to LOADED only from LOADING, and only at progress 100 or an unknown
                    // progress (-1). For example, progress 80 leaves the state at LOADING.
                    if (i < 0 || i == 100) {
                        requestUiState(WebViewBaseActivity.this, UiState.LOADED);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                StringBuilder sb = new StringBuilder();
                sb.append("WebViewClient: shouldOverrideUrlLoading WebResourceRequest:");
                sb.append(webResourceRequest);
                logInfo(WebViewBaseActivity.this, sb.toString());
                // The request-based overload only logs. It never consults urlOverrideHandler.
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                StringBuilder sb = new StringBuilder();
                sb.append("WebViewClient: shouldOverrideUrlLoading(url=");
                sb.append(str);
                sb.append(')');
                logInfo(WebViewBaseActivity.this, sb.toString());
                Function2<WebView, String, Boolean> urlOverrideHandler = getUrlOverrideHandler();
                if (urlOverrideHandler != null) {
                    Boolean bool = (Boolean) urlOverrideHandler.invoke(webView, str);
                    // A null answer from the handler falls through to the default decision instead
                    // of being treated as false.
                    if (bool != null) {
                        return bool.booleanValue();
                    }
                }
                return super.shouldOverrideUrlLoading(webView, str);
            }

            @Override
            public void onFormResubmission(WebView webView, Message message, Message message2) {
                super.onFormResubmission(webView, message, message2);
                StringBuilder sb = new StringBuilder();
                sb.append("WebViewClient: onFormResubmission: url=");
                sb.append(message2);
                logInfo(WebViewBaseActivity.this, sb.toString());
            }

            @Override
            public void onLoadResource(WebView webView, String str) {
                super.onLoadResource(webView, str);
                StringBuilder sb = new StringBuilder();
                sb.append("WebViewClient: onLoadResource: url=");
                sb.append(str);
                logInfo(WebViewBaseActivity.this, sb.toString());
            }
        });
        if (shouldLoadOnCreate()) {
            // The first state comes from a one-time network check. Offline at start goes straight
            // to NO_CONNECTION and begins observing for a reconnect.
            updateUiState(CloudApiClient.isNetworkAvailable() ? UiState.LOADING : UiState.NO_CONNECTION);
        }
    }

    private final void checkConnection() {
        // Moves to NO_CONNECTION only when the network is gone and the state is not already
        // NO_CONNECTION. If the network is still up, a load error leaves the state unchanged.
        if (!CloudApiClient.isNetworkAvailable() && uiState != UiState.NO_CONNECTION) {
            updateUiState(UiState.NO_CONNECTION);
        }
    }

    private final NetworkLiveData obtainStateHolder() {
        return (NetworkLiveData) lazyStateHolder$delegate.getValue();
    }

    public View findViewCached(int i) {
        // The map is created on the first lookup.
        if (_$_findViewCache == null) {
            _$_findViewCache = new HashMap();
        }
        View view = (View) _$_findViewCache.get(i);
        // A null result is stored, but the get above also returns null for it, so a missing id is
        // looked up again on every call. A found view is looked up only once.
        if (view == null) {
            view = findViewById(i);
            _$_findViewCache.put(i, view);
        }
        return view;
    }

    /**
     * Holds no members. The constructor that takes a DefaultConstructorMarker only delegates to
     * the private one.
     */
    public static final class Companion {


        private Companion() {

        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
