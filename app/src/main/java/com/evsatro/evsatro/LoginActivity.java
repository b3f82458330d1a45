/*
 * Login screen that hides the action bar and hosts EnterPhoneFragment, seeded with phoneNumber.
 * isTopActivityAlone logs the login to Adjust, then checks the session quota. An empty or missing
 * quota sends the user to SubscriptionsActivity under request code 7666; otherwise the user goes
 * straight to the preloader. Returning from subscriptions also leads to the preloader.
 */
package com.evsatro.evsatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.evsatro.evsatro.subscriptions.SubscriptionsActivity;
import com.evsatro.evsatro.tool.AppUtils;
import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.ui.MainActivity;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.SubscriptionInfo;
import com.telkomsel.cloudmax.R;

public final class LoginActivity extends BaseActivity {
    public static final String ARG_PHONE_NUM = "phone_num";
    public static final Companion Companion = new Companion();
    /**
     * Read once in onCreate, so setMessageText only affects the fragment if it is called before
     * onCreate; otherwise the fragment receives an empty string.
     */
    private String phoneNumber = "";

    public final void setMessageText(String value) {
        this.phoneNumber = value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login_otp);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        EnterPhoneFragment fragment = EnterPhoneFragment.Companion.newInstance(this.phoneNumber);
        this.getSupportFragmentManager().beginTransaction().replace(R.id.loginContent, (Fragment) fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7666 is the request code used when isTopActivityAlone opens SubscriptionsActivity; this
        // path runs whatever resultCode comes back.
        if (requestCode == 7666) {
            this.clearCurrentActivity();
        }

    }

    private final void clearCurrentActivity() {
        MainActivity.Launcher.launchPreloader((Activity)this);
        // Finishing after launching the preloader removes this login screen from the back stack.
        this.finish();
    }

    public final void isTopActivityAlone() {
        AdjustAnalytics.INSTANCE.logEvent("login", null);
        AdjustAnalytics analytics = AdjustAnalytics.INSTANCE;
        // The login_status user property is set to boolToString(false).
        String loginStatus = AppUtils2.boolToString(false);
        analytics.setUserProperty("login_status", loginStatus);
        SubscriptionInfo profile = ConnectionManager.getSession();
        Long quotaSize = profile.getQuotaSize();
        // Since && binds tighter than ||, this reads (stored value and no quota) or (quota below
        // 1). A quota of 0 opens subscriptions, a quota of 5 goes to the preloader, and a null
        // quota without a stored value also goes to the preloader.
        if (AppUtils.hasStoredValue() && quotaSize == null || quotaSize != null && quotaSize < (long)1) {
            Intent subscriptionsIntent = new Intent((Context)this, SubscriptionsActivity.class);
            this.startActivityForResult(subscriptionsIntent, 7666);
        } else {
            this.clearCurrentActivity();
        }

    }

    public static final class Companion {
        private Companion() {
        }
    }
}
