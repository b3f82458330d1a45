package com.evsatro.evsatro.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.app.core.AppContext;
import com.AppFlags;
import com.evsatro.logging.Logger2;
import com.evsatro.evsatro.WebViewBaseActivity;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.ui.MainActivity;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.google.gson.Gson;
import com.telkomsel.cloudmax.R;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class SubscriptionsActivity extends WebViewBaseActivity {
   /**
    * Created lazily by findViewCached; maps view ids to views already looked up.
    */
   private HashMap viewCache3;

   @Override
   protected String getUrl() {
      PreferencesStore prefs = PreferencesStore.getInstance((Context)this);
      CharSequence subscriptionsUrl = (CharSequence)prefs.getSubscriptionsUrl();
      boolean urlMissing = false;
      // A null or empty stored URL counts as missing and finishes the activity; the method still
      // goes on to return a string.
      if (subscriptionsUrl != null && subscriptionsUrl.length() != 0) {
         urlMissing = false;
      } else {
         urlMissing = true;
      }

      if (urlMissing) {
         this.finish();
      }

      CharSequence subscriptionParams = (CharSequence)prefs.getSubscriptionParams();
      boolean paramsMissing = false;
      if (subscriptionParams != null && subscriptionParams.length() != 0) {
         paramsMissing = false;
      } else {
         paramsMissing = true;
      }

      String url;
      // Without params, the timestamp is appended with "&", so the stored URL must already carry a
      // query: "…?a=1" becomes "…?a=1&timestamp=<millis>".
      if (paramsMissing) {
         url = prefs.getSubscriptionsUrl() + "&" + "timestamp" + "=" + System.currentTimeMillis();
      } else {
         // With stored parameters the address is built from the JSON instead of the stored URL.
         url = this.checkConnection();
      }

      return url;
   }

   /**
    * Returns a handler that gives true for links it dealt with itself and false to leave loading
    * to the WebView.
    */
   @Override
   protected Function2<WebView, String, Boolean> getUrlOverrideHandler() {
      // Opens intent:// links in a matching app (or their browser fallback) and tel: links in the dialer
      class UrlOverrideHandler extends Lambda implements Function2 {
         public final boolean shouldOverride(WebView view, String url) {
            boolean handled = false;
            if (StringsKt.startsWith(url, "intent://", false)) {
               try {
                  Context context = view.getContext();
                  // Flag 1 is Intent.URI_INTENT_SCHEME, which parses the intent: URI syntax; a
                  // parse failure lands in the catch below.
                  Intent intent = Intent.parseUri(url, 1);
                  if (intent == null) {
                     return handled;
                  }

                  // Requiring BROWSABLE and clearing component and selector means only activities
                  // open to browser links can match, and the link cannot name a specific one.
                  intent.addCategory(Intent.CATEGORY_BROWSABLE);
                  intent.setComponent(null);
                  intent.setSelector(null);

                  view.stopLoading();
                  // 65536 is PackageManager.MATCH_DEFAULT_ONLY; when no activity matches, the
                  // link's browser_fallback_url extra is loaded in the WebView instead.
                  if (context.getPackageManager().resolveActivity(intent, 65536) != null) {
                     context.startActivity(intent);
                  } else {
                     view.loadUrl(intent.getStringExtra("browser_fallback_url"));
                  }
               } catch (URISyntaxException e) {
                  LogUtils.logErrorWithThrowable("WebViewActivity", "Can't resolve intent://", (Throwable)e);
                  return handled;
               }
            } else {
               if (!StringsKt.startsWith(url, "tel:", false)) {
                  return handled;
               }

               // ACTION_DIAL opens the dialer with the number filled in but does not place the
               // call.
               Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
               SubscriptionsActivity.this.startActivity(intent);
            }

            handled = true;
            return handled;
         }

         @Override
         public Object invoke(Object view, Object url) {
            return this.shouldOverride((WebView)view, (String)url);
         }

         UrlOverrideHandler() {
            // 2 is the handler's arity.
            super(2);
         }
      }

      return (Function2)(new UrlOverrideHandler());
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      PreferencesStore prefs = ConnectionManager.getPrefs();
      // Without a token the user goes to MainActivity; the setup below still runs, since finish
      // does not end this method.
      if (prefs.getAuthToken() == null) {
         this.startActivity(new Intent((Context)this, MainActivity.class));
         this.finish();
      }

      // Sets the action bar title to the subscriptions string.
      this.getStateHolderInstance();
      WebView webView = (WebView)this.findViewCached(R.id.webView);
      WebSettings settings = webView.getSettings();
      boolean enabled = true;
      // JavaScript and DOM storage are both enabled on the same WebView, looked up through the
      // view cache.
      settings.setJavaScriptEnabled(enabled);
      webView = (WebView)this.findViewCached(R.id.webView);
      settings = webView.getSettings();
      settings.setDomStorageEnabled(enabled);
      if (AppFlags.useCustomUserAgent) {
         webView = (WebView)this.findViewCached(R.id.webView);
         settings = webView.getSettings();
         settings.setUserAgentString(AppContext.getUserAgent());
      }

      // Only for debuggable builds
      if ((this.getApplicationInfo().flags & 2) != 0) {
         WebView.setWebContentsDebuggingEnabled(true);
      }

   }

   private final void getStateHolderInstance() {
      String www = this.getString(R.string.settings__subscriptions);
      this.setupActionBar(www);
   }

   /**
    * Builds the address from the stored JSON. Example: url "U", GET ["lang","token"] and anchor
    * ["phone"] give "U?lang=L&token=T#phone=P". With GET empty only the URL's placeholders are
    * filled and the anchor list is not used.
    */
   private final String checkConnection() {
      PreferencesStore prefs = PreferencesStore.getInstance((Context)this);
      String json = prefs.getSubscriptionParams();
      SubscriptionParams params = (new Gson()).fromJson(json, SubscriptionParams.class);
      String result;
      if (params.getQueryParams().isEmpty()) {
         result = this.setMessageText(params.getUrl());
      } else {
         // Turns a parameter name into "name=value"
         final class QueryParamFormatter extends Lambda implements Function1 {
            public final CharSequence formatParam(String paramName) {
               SubscriptionsActivity.ParamKey.KeyLookup factory = SubscriptionsActivity.ParamKey.factory;
               Context context = (Context)SubscriptionsActivity.this;
               // An unknown name is logged and resolves through UNKNOWN, so "foo" becomes
               // "foo=_unknown_".
               String param = paramName + "=" + factory.fromKey(paramName).resolveValue(context);
               return (CharSequence)param;
            }

            @Override
            public Object invoke(Object paramName) {
               return this.formatParam((String)paramName);
            }

            QueryParamFormatter() {
               super(1);
            }
         }
         // Limit -1 turns truncation off, so "..." never appears; the "?" prefix is written once
         // before the first pair.
         String queryParams = CollectionsKt.joinToString(params.getQueryParams(), "&", "?", "", -1, "...",
               (Function1)new QueryParamFormatter());

         final class AnchorParamFormatter extends Lambda implements Function1 {
            public final CharSequence formatParam(String paramName) {
               SubscriptionsActivity.ParamKey.KeyLookup factory = SubscriptionsActivity.ParamKey.factory;
               Context context = (Context)SubscriptionsActivity.this;
               String param = paramName + "=" + factory.fromKey(paramName).resolveValue(context);
               return (CharSequence)param;
            }

            @Override
            public Object invoke(Object paramName) {
               return this.formatParam((String)paramName);
            }

            AnchorParamFormatter() {
               super(1);
            }
         }
         // An empty anchor list still yields the bare prefix, so the URL then ends in "#".
         String anchorParams = CollectionsKt.joinToString(params.getAnchorParams(), "&", "#", "", -1, "...",
               (Function1)new AnchorParamFormatter());
         result = params.getUrl() + queryParams + anchorParams;
      }

      return result;
   }

   // Replaces the placeholders found in the original url
   private final String setMessageText(String url) {
      // Each check looks at the original url while each replacement works on the string built so
      // far, and all occurrences are replaced. Example: "U?t={token}&l={lang}&os={os}" becomes
      // "U?t=T&l=id&os=Android" for an Indonesian locale.
      PreferencesStore prefs = PreferencesStore.getInstance((Context)this);
      CharSequence original = (CharSequence)url;
      String withToken = url;
      if (StringsKt.contains(original, "{token}", false)) {
         String token = prefs.getAuthToken();
         withToken = StringsKt.replace(url, "{token}", token, false);
      }

      String withTimestamp = withToken;
      if (StringsKt.contains(original, "{timestamp}", false)) {
         withTimestamp = StringsKt.replace(withToken, "{timestamp}", String.valueOf(System.currentTimeMillis()), false);
      }

      String withLang = withTimestamp;
      if (StringsKt.contains(original, "{lang}", false)) {
         withLang = StringsKt.replace(withTimestamp, "{lang}", this.getLanguageCode(), false);
      }

      String withOs = withLang;
      if (StringsKt.contains(original, "{os}", false)) {
         withOs = StringsKt.replace(withLang, "{os}", "Android", false);
      }

      return withOs;
   }

   private final String getLanguageCode() {
      Locale locale = Locale.getDefault();
      String language = locale.getLanguage();
      if (language != null) {
         switch(language.hashCode()) {
         // 3365 is the hash of "in"; the equals call rules out other strings with the same hash.
         case 3365:
            // Java reports Indonesian with the legacy code "in"
            if (language.equals("in")) {
               language = "id";
            }
         }
      }

      return language;
   }

   @Override
   public View findViewCached(int id) {
      // A null lookup result is cached too, but get then returns null again, so findViewById runs
      // on every call for that id.
      if (this.viewCache3 == null) {
         this.viewCache3 = new HashMap();
      }

      View view = (View)this.viewCache3.get(id);
      if (view == null) {
         view = this.findViewById(id);
         this.viewCache3.put(id, view);
      }

      return view;
   }

   /**
    * Each constant supplies its own resolveValue; KeyLookup.fromKey maps a parameter name to its
    * constant.
    */
   public static enum ParamKey {
      UNKNOWN("") {
         @Override
         public String resolveValue(Context context) {
            return "_unknown_";
         }
      },
      TIMESTAMP("timestamp") {
         @Override
         public String resolveValue(Context context) {
            return String.valueOf(System.currentTimeMillis());
         }
      },
      LANG("lang") {
         @Override
         public String resolveValue(Context context) {
            // Reads the string resource, unlike getLanguageCode, which reads the device locale.
            String language = context.getString(R.string.preferredLanguage);
            return language;
         }
      },
      PHONE("phone") {
         @Override
         public String resolveValue(Context context) {
            PreferencesStore prefs = PreferencesStore.getInstance(context);
            String phone = prefs.getLogin();
            // Every "clm:" in the login is removed; a null login yields an empty value.
            String value = phone != null ? StringsKt.replace(phone, "clm:", "", false) : null;
            return value == null ? "" : value;
         }
      },
      TOKEN("token") {
         @Override
         public String resolveValue(Context context) {
            PreferencesStore prefs = PreferencesStore.getInstance(context);
            String token = prefs.getAuthToken();
            return token;
         }
      },
      ;

      private final String key;
      /**
       * Shared instance that the query and anchor formatters use for lookups.
       */
      public static final SubscriptionsActivity.ParamKey.KeyLookup factory = new SubscriptionsActivity.ParamKey.KeyLookup((DefaultConstructorMarker)null);

      private ParamKey(String key) {
         this.key = key;
      }

      public abstract String resolveValue(Context context);

      ParamKey(String key, DefaultConstructorMarker marker) {
         this(key);
      }

      public static final class KeyLookup {
         public final SubscriptionsActivity.ParamKey fromKey(String key) {
            // Matching is exact and case-sensitive.
            switch(key) {
            case "lang":
               return SubscriptionsActivity.ParamKey.LANG;
            case "timestamp":
               return SubscriptionsActivity.ParamKey.TIMESTAMP;
            case "phone":
               return SubscriptionsActivity.ParamKey.PHONE;
            case "token":
               return SubscriptionsActivity.ParamKey.TOKEN;
            default:
               break;
            }

            // Any other name is logged and mapped to UNKNOWN rather than throwing.
            Logger2.getLogger().e("WebViewActivity", "Unknown key '" + key + '\'');
            return SubscriptionsActivity.ParamKey.UNKNOWN;
         }

         private KeyLookup() {
         }

         public KeyLookup(DefaultConstructorMarker marker) {
            this();
         }
      }
   }
}
