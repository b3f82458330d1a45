/*
 * Opens SubscriptionsActivity from a given activity with an explicit intent; prepare, refresh and
 * clear have empty bodies and do nothing.
 */
package com.evsatro.evsatro.subscriptions;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public class SubscriptionsNavigator {

   public static void openSubscriptions(FragmentActivity activity) {
      Intent intent = new Intent(activity, SubscriptionsActivity.class);
      activity.startActivity(intent);
   }

   // No-op hooks
   public static void prepare() {
   }

   public static void refresh() {
   }

   public static void clear() {
   }
}
