package com.adjust.sdk;

import android.util.Log;

/** Stand-in for Adjust's attribution SDK (adjust-android is not served): it logs the session's start, resume and pause. */
public class Adjust {
    public static void onCreate(AdjustConfig adjustConfig) {
        Log.i("Adjust", "started for " + adjustConfig.appToken + " in " + adjustConfig.environment);
    }

    public static void onResume() {
        Log.i("Adjust", "resume");
    }

    public static void onPause() {
        Log.i("Adjust", "pause");
    }
}
