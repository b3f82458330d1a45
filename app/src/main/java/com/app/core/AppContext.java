package com.app.core;

import android.content.Context;

import com.ApiConfig;

import java.util.UUID;

/**
 * Holds the application context for code that has no context of its own, the user agent and a
 * fresh request id per call.
 */
public final class AppContext {
    private static Context context;

    private AppContext() {
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    /** The app's User-Agent, as ApiConfig gives it. */
    public static String getUserAgent() {
        return ApiConfig.getUserAgent();
    }

    public static String appUserAgent() {
        return getUserAgent();
    }

    public static String getRequestId() {
        return UUID.randomUUID().toString();
    }
}
