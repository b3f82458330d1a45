/*
 * Reads the stand frontend and backend URLs from the "preferences_stand" file, returning null for
 * an unset key. The SharedPreferences handle is fetched once from ConnectionManager's context and
 * cached in a static field.
 */
package com.evsatro.evsatro.work;

import android.content.Context;
import android.content.SharedPreferences;

public class StandUrls {

    private static SharedPreferences preferences = null;

    /**
     * Synchronized so the lazy initialisation in getPreferences does not run concurrently.
     */
    public static synchronized String getFrontendUrl() {
        SharedPreferences preferences = getPreferences();
        return preferences.getString("stand_frontend_url", null);
    }

    public static synchronized String getBackendUrl() {
        SharedPreferences preferences = getPreferences();
        return preferences.getString("stand_backend_url", null);
    }

    private static SharedPreferences getPreferences() {
        if (preferences == null) {
            Context context = ConnectionManager.getContext();
            preferences = context.getSharedPreferences("preferences_stand", Context.MODE_PRIVATE);
        }
        return preferences;
    }

}
