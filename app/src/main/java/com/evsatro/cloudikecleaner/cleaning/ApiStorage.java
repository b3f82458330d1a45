/*
 * Static accessors over one private SharedPreferences file holding the base URL, user agent, auth
 * token, login and password. Every key is the file name plus a suffix, reads return null when a
 * key is absent, and each write or clear is committed before the method returns.
 */
package com.evsatro.cloudikecleaner.cleaning;

import android.content.Context;
import android.content.SharedPreferences;

public class ApiStorage {

    private static final String PREFS_NAME = prefsName();
    private static final String AUTH_TOKEN_KEY = prefsName() + "AUTH_TOKEN";
    private static final String USER_ID_KEY = prefsName() + "USER_ID";
    private static final String LOGIN_KEY = prefsName() + "LOGIN";
    private static final String PASSWORD_KEY = prefsName() + "PASSWORD";
    private static final String GLOBAL_BASE_URL_KEY = prefsName() + "GLOBAL_BASE_URL";
    private static final String USER_AGENT_KEY = prefsName() + "USER_AGENT";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor editor(Context context) {
        return prefs(context).edit();
    }

    /**
     * Removes every key, the token and credentials included; afterwards getLogin and getPassword
     * return null, so a later login attempt in BaseApiClient fails until they are stored again.
     */
    public static void clear(Context context) {
        editor(context).clear().commit();
    }

    private static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /**
     * commit() blocks until the value is persisted, unlike apply(), so the write is complete when
     * the setter returns.
     */
    private static void putString(Context context, String key, String value) {
        editor(context).putString(key, value).commit();
    }

    public static String getGlobalBaseUrl(Context context) {
        return getString(context, GLOBAL_BASE_URL_KEY);
    }

    public static void setGlobalBaseUrl(Context context, String baseUrl) {
        putString(context, GLOBAL_BASE_URL_KEY, baseUrl);
    }

    public static String getUserAgent(Context context) {
        return getString(context, USER_AGENT_KEY);
    }

    public static void setUserAgent(Context context, String userAgent) {
        putString(context, USER_AGENT_KEY, userAgent);
    }

    public static String getAuthToken(Context context) {
        return getString(context, AUTH_TOKEN_KEY);
    }

    public static void setAuthToken(Context context, String authToken) {
        putString(context, AUTH_TOKEN_KEY, authToken);
    }

    public static String getLogin(Context context) {
        return getString(context, LOGIN_KEY);
    }

    public static String getPassword(Context context) {
        return getString(context, PASSWORD_KEY);
    }

    /**
     * Serves both as the file name and as the key prefix; the token key, for example, is this name
     * followed by "AUTH_TOKEN".
     */
    private static String prefsName() {
        return "com.evsatro.cloudikecleaner.api.ApiStorage";
    }
}
