package com.app.core;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

/**
 * Holds the application context for code that has no context of its own, and the values derived
 * from it: the user agent and a fresh request id per call.
 */
public final class AppContext {
    private static Context context;
    private static String userAgent;

    private AppContext() {
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    /** For example "CloudMAX/1.0 (Android 15; robolectric)". */
    public static String getUserAgent() {
        if (userAgent == null) {
            String version = "1.0";
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception ignored) {
            }
            userAgent = "CloudMAX/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        return userAgent;
    }

    public static String appUserAgent() {
        return getUserAgent();
    }

    public static String getRequestId() {
        return UUID.randomUUID().toString();
    }
}
