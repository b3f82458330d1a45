package com.adjust.sdk;

import android.content.Context;

/** Stand-in for Adjust's SDK configuration (adjust-android is not served). */
public class AdjustConfig {
    final Context context;
    final String appToken;
    final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }
}
