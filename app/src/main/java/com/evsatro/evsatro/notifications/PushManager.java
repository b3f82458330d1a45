/*
 * Keeps this device's push token registered with the backend. A lazily created singleton owns a
 * preferences store and listens for locale changes. On each change, or a call from the messaging
 * service, it drops the stored token when the app version, Android release or preferred language
 * differ from those saved at registration, then fetches a new token from Firebase or Huawei push
 * if none is stored. A RegisterTokenTask on a single-thread executor sends the token with an HTTP
 * PUT, and only a 200 response saves it along with the current versions and language.
 */
package com.evsatro.evsatro.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.app.core.AppContext;
import com.evsatro.evsatro.App;
import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.tool.CloudApiClient;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.ServiceUtil;
import com.evsatro.evsatro.tool.UiUtils;
import com.evsatro.evsatro.work.Api;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.ApiConfig;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.telkomsel.cloudmax.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushManager {

    private static PushManager instance;

    /**
     * Created on first use; creating it also registers the locale receiver, so later calls share
     * one receiver and one preferences object.
     */
    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Logged in here means only that an auth token is stored.
     */
    public static boolean isUserLoggedIn() {
        PreferencesStore preferences = PreferencesStore.getInstance(App.getInstance().getWrappedContext());
        return preferences.getAuthToken() != null;
    }

    private PushPreferences preferences;
    private ExecutorService executor;
    /**
     * Turns each system locale change into a re-check of the registration.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLocaleChanged(context);
        }
    };

    private PushManager() {
        preferences = new PushPreferences();

        registerLocaleReceiver();
    }

    /**
     * Does nothing when logged out. The three checks' results are ignored: each mismatch just
     * removes the stored token. Example: saved app version 2.0 and current 2.1 removes the token,
     * so a new one is fetched and re-registered; on first run all saved values are null, so a
     * fetch always follows.
     */
    public void onLocaleChanged(Context context) {
        if (!isUserLoggedIn()) return;

        // Each check drops the stored token when its saved value no longer matches
        isAppVersionUnchanged();
        isAndroidVersionUnchanged();
        isLocalizationUnchanged();

        // A token made only of whitespace counts as missing.
        String savedToken = preferences.getDeviceId();
        if(savedToken == null || savedToken.trim().length() == 0) fetchToken(context);
    }

    /**
     * Wipes the whole push preferences file, saved versions included, so the next onLocaleChanged
     * fetches a token.
     */
    public void clearStoredToken() {
        preferences.clear();
    }

    /**
     * Called only after the backend accepted the token, so the saved versions and language
     * describe the registration that is in place.
     */
    private void storeToken(String token) {
        preferences.setDeviceId(token);
        saveAndroidVersion();
        saveAppVersion();
        saveLocalization();
    }

    private void registerLocaleReceiver() {
        AppContext.getContext().registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * A null on either side, or any case-insensitive difference, counts as changed and removes the
     * token; the Android release and language checks below follow the same rule.
     */
    private boolean isAppVersionUnchanged() {
        String savedVersion = preferences.getAppVersion();
        String currentVersion = getAppVersionName();

        if ((savedVersion == null) || currentVersion == null || !savedVersion.equalsIgnoreCase(currentVersion)) {
            preferences.setDeviceId(null);
            return false;
        }
        return true;
    }

    private boolean isAndroidVersionUnchanged() {
        String savedVersion = preferences.getAndroidVersion();
        String currentVersion = Build.VERSION.RELEASE;

        if ((savedVersion == null) || currentVersion == null || !savedVersion.equalsIgnoreCase(currentVersion)) {
            preferences.setDeviceId(null);
            return false;
        }
        return true;
    }

    private boolean isLocalizationUnchanged() {
        String savedLocalization = preferences.getLocalization();
        String currentLocalization = AppContext.getContext().getString(R.string.preferredLanguage);

        if ((savedLocalization == null) || currentLocalization == null || !savedLocalization.equalsIgnoreCase(currentLocalization)) {
            preferences.setDeviceId(null);
            return false;
        }
        return true;
    }

    /**
     * Returns null when the package lookup fails; isAppVersionUnchanged then treats the version as
     * changed.
     */
    private String getAppVersionName() {
        String versionName = null;
        try {
            Context context = AppContext.getContext();
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * A null version is not saved, so the next check still finds no saved version and drops the
     * token again.
     */
    private void saveAppVersion() {
        String versionName = getAppVersionName();
        if (versionName != null) {
            preferences.setAppVersion(versionName);
        }
    }

    private void saveAndroidVersion() {
        String versionName = Build.VERSION.RELEASE;
        preferences.setAndroidVersion(versionName);
    }

    private void saveLocalization() {
        String localizationName = AppContext.getContext().getString(R.string.preferredLanguage);
        preferences.setLocalization(localizationName);
    }

    /**
     * Google services fetch asynchronously and report to onTokenResult; the Huawei getToken call
     * blocks, so it runs on a new thread. Any other service type fetches nothing. Both paths
     * submit the token to a single-thread executor created on first use, so registrations run one
     * at a time in submission order. An empty Huawei token is skipped.
     */
    private void fetchToken(Context context) {
        switch (ServiceUtil.INSTANCE.getServiceType(context)) {
            case GOOGLE_SERVICES:
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener((OnCompleteListener<InstanceIdResult>) task -> onTokenResult(task));
                break;
            case HUAWEI_SERVICES:
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The Huawei app id comes from the AGConnect config under
                            // "client/app_id".
                            String appId = AGConnectServicesConfig.fromContext(context).getString("client/app_id");
                            String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                            LogUtils.logDebug("PushManager", "get token: " + (TextUtils.isEmpty(token) ? "empty" : "received"));
                            if (!TextUtils.isEmpty(token)) {
                                if (executor == null) {
                                    executor = Executors.newFixedThreadPool(1);
                                }
                                executor.submit(new RegisterTokenTask(token));
                            }
                        } catch (ApiException e) {
                            LogUtils.logWarning("PushManager", "get hms token failed, " + e);
                        }
                    }
                }.start();
                break;
            default:
                break;
        }
    }

    /**
     * A failed fetch is only logged; nothing retries until the next locale change or new-token
     * callback.
     */
    private void onTokenResult(Task<InstanceIdResult> task) {
        if (task.isSuccessful()) {
            String token = task.getResult().getToken();
            if (executor == null) {
                executor = Executors.newFixedThreadPool(1);
            }
            executor.submit(new RegisterTokenTask(token));
            return;
        }

        LogUtils.logErrorWithThrowable("PushManager", "getInstanceId> failed: ", task.getException());
    }

    /**
     * Kept in its own preferences file; clear wipes every key in it, including the saved
     * versions.
     */
    private static class PushPreferences {
        private final String deviceIdKey = "fcm_device_id";
        private final String appVersionKey = "fcm_register_app_version";
        private final String androidVersionKey = "fcm_register_android_version";
        private final String localizationKey = "fcm_register_localization";
        private final String registeredOnBackendKey = "fcm_registered_on_backend";

        /**
         * Every accessor locks on this object, so calls from the main thread and the executor
         * thread do not interleave; apply writes to disk in the background.
         */
        private SharedPreferences preferences;

        PushPreferences() {
            preferences = AppContext.getContext().getSharedPreferences("preferences_fcm", Context.MODE_PRIVATE);
        }

        public synchronized void clear() {
            preferences.edit().clear().apply();
        }

        synchronized String getDeviceId() {
            return preferences.getString(deviceIdKey, null);
        }

        /**
         * A null value removes the key rather than storing null, so getDeviceId then returns null.
         */
        synchronized void setDeviceId(String value) {
            if (value == null) {
                preferences.edit().remove(deviceIdKey).apply();
            } else {
                preferences.edit().putString(deviceIdKey, value).apply();
            }
        }

        synchronized String getAppVersion() {
            return preferences.getString(appVersionKey, null);
        }

        synchronized void setAppVersion(String value) {
            preferences.edit().putString(appVersionKey, value).apply();
        }

        synchronized String getAndroidVersion() {
            return preferences.getString(androidVersionKey, null);
        }

        synchronized void setAndroidVersion(String value) {
            preferences.edit().putString(androidVersionKey, value).apply();
        }

        synchronized String getLocalization() {
            return preferences.getString(localizationKey, null);
        }

        synchronized void setLocalization(String value) {
            preferences.edit().putString(localizationKey, value).apply();
        }
    }

    /**
     * Sends one token to the backend on the executor thread and stores it locally only on success.
     */
    private static class RegisterTokenTask implements Runnable {
        private final String tag = "PushRegister";
        private String token;

        RegisterTokenTask(String token) {
            this.token = token;
        }

        /**
         * Returns true only for HTTP 200; other success codes such as 201 or 204, a missing login,
         * a body that cannot be built, and any I/O error all return false. The URL embeds the user
         * id and auth token, and the same token also goes in an auth header. The platform
         * parameter is set only for Google or Huawei services.
         */
        private boolean sendTokenToServer(String token) {
            PreferencesStore preferences = ConnectionManager.getPrefs();
            if (preferences == null || preferences.getProfileUserId() == null || preferences.getAuthToken() == null) {
                LogUtils.logWarning(tag, "send token error. User not logined.");
                return false;
            }

            LogUtils.logDebug(tag, "send token.");

            Context context = App.getInstance().getApplicationContext();
            String requestUrl = Api.getUrl(Api.ApiEndpoint.PUSH_REGISTER, new String[]{String.valueOf(preferences.getProfileUserId()), preferences.getAuthToken()});

            HashMap<String, String> params = new HashMap<>();
            params.put("localization", UiUtils.getString2(context, R.string.preferredLanguage));
            switch (ServiceUtil.INSTANCE.getServiceType(context)) {
                case GOOGLE_SERVICES:
                    params.put("platform", "android:fcm");
                    break;
                case HUAWEI_SERVICES:
                    params.put("platform", "android:hpk");
                    break;
                default:
                    break;
            }
            params.put("push_token", token);
            params.put("link_with", "auth_token");
            params.put("device_description", CloudApiClient.deviceDescription);
            String body = AppUtils2.toQueryString(params);
            if (body == null) {
                LogUtils.logWarning(tag, "send token error. Body not created.");
                return false;
            }

            HttpURLConnection connection = null;
            try {
                URL url = new URL(requestUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Mountbit-Auth", preferences.getAuthToken());
                connection.setRequestProperty("User-Agent", ApiConfig.getUserAgent());
                connection.setRequestProperty("Mountbit-Request-Id", AppContext.getRequestId());

                // Closing in finally releases the writer even when the write fails.
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                try {
                    wr.write(body);
                    wr.flush();
                } finally {
                    wr.close();
                }

                int statusCode = connection.getResponseCode();
                String errorBody = null;
                // A 401 logs the whole app out; codes below 200 or above 303 have their error body
                // read only for the debug log.
                if (statusCode == 401) {
                    App.getInstance().logout();
                } else {
                    if (statusCode < 200 || statusCode > 303) {
                        try {
                            errorBody = AppUtils2.readStream(connection.getErrorStream());
                        } catch (Exception e) {
                            LogUtils.logErrorWithThrowable(tag, "send token. Get body error.", e);
                        }
                    }
                }

                LogUtils.logDebug(tag, "send token. StatusCode: " + statusCode + ((errorBody != null) ? ("\nBody: " + errorBody) : ""));
                if (statusCode == 200) {
                    return true;
                }
            } catch (MalformedURLException e) {
                LogUtils.logErrorWithThrowable(tag, "send token error.", e);
            } catch (IOException e) {
                LogUtils.logErrorWithThrowable(tag, "send token error.", e);
            } finally {
                // Disconnecting in finally frees the connection on every path, including thrown
                // exceptions.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return false;
        }

        @Override
        public void run() {
            try {
                if (sendTokenToServer(token)) {
                    LogUtils.logDebug(tag, "register success.");
                    PushManager.getInstance().storeToken(token);
                }
            } catch (Exception e) {
                LogUtils.logErrorWithThrowable(tag, "Failed to complete token refresh", e);
            }
        }
    }
}
