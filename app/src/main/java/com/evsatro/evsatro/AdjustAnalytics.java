/*
 * Singleton analytics tracker backed by the Adjust SDK. App calls init once at startup, which
 * creates the Adjust config from the string resource token in the production environment. onInit
 * and release map to Adjust resume and pause.
 */
package com.evsatro.evsatro;

import android.app.Application;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.evsatro.evsatro.servicemap.AnalyticsTracker;
import com.telkomsel.cloudmax.R;

public final class AdjustAnalytics extends AnalyticsTracker {
   /**
    * The only instance, because the constructor is private; LoginActivity also reaches the
    * inherited logEvent and setUserProperty through it.
    */
   public static final AdjustAnalytics INSTANCE = new AdjustAnalytics();

   private AdjustAnalytics() {
   }

   @Override
   public void onInit() {
      Adjust.onResume();
   }

   @Override
   public void release() {
      Adjust.onPause();
   }

   @Override
   public void init(Application app) {
      Adjust.onCreate(new AdjustConfig((Context)app, app.getString(R.string.adjust_token), "production"));
   }
}
