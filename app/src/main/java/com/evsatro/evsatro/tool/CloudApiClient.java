package com.evsatro.evsatro.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.app.core.AppContext;

/** What the app tells the server about the device, and whether a network is up. */
public final class CloudApiClient {
    /** Sent as "device_description" at sign-in and with the push token, e.g. "Google Pixel 7". */
    public static final String deviceDescription = Build.MANUFACTURER + " " + Build.MODEL;

    private CloudApiClient() {
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
