/*
 * Holds the signed-in user's profile and subscription page URL. getInstance keeps one instance per
 * token, seeded from values PreferencesStore cached earlier. refresh fetches the profile from the
 * cloud API, normalises its numbers and writes them back to PreferencesStore. It then works out
 * the subscriptions URL and broadcasts the change through SubscriptionsChangedReceiver. Getters
 * return the fields as last loaded or refreshed.
 */
package com.evsatro.evsatro.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.AppFlags;
import com.evsatro.evsatro.App;
import com.evsatro.evsatro.tool.AnswerException;
import com.evsatro.evsatro.tool.ClientException;
import com.evsatro.evsatro.tool.HttpException;
import com.evsatro.evsatro.tool.NetworkException;
import com.evsatro.evsatro.tool.ResponseErrorException;
import com.evsatro.evsatro.tool.UiUtils;
import com.evsatro.evsatro.tool.errors.FileNotFoundException;
import com.telkomsel.cloudmax.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionInfo {

    /**
     * Shared instance, replaced whenever getInstance is called with a different token.
     */
    private static SubscriptionInfo instance = null;

    private boolean registered = false;

    private volatile String token = null;

    private String userName = null;
    private String frontendUrl;
    private Long storageSize = null;
    private Long quotaSize = null;
    private FileTypeStats storageStats = null;
    private Float balance = null;
    private Boolean billing = null;
    private boolean premium = false;
    private Long userId = null;
    private Long familyUserId = null;

    private SubscriptionInfo(String token) {
        this.token = token;
        // When PreferencesStore is null every profile field keeps its default until refresh runs.
        PreferencesStore preferencesStore = PreferencesStore.getInstance(ConnectionManager.getContext());
        if (preferencesStore != null) {
            userName = preferencesStore.getProfileName();
            storageSize = preferencesStore.getProfileStorageSize();
            quotaSize = preferencesStore.getProfileStorageQuota();
            balance = preferencesStore.getProfileBalans();
            billing = preferencesStore.getProfileBillingAvailable();
            premium = preferencesStore.isSmsAlert();
            userId = preferencesStore.getProfileUserId();
            familyUserId = preferencesStore.getProfileFamilyUserId();
            frontendUrl = preferencesStore.getSubscriptionsUrl();
        }
    }

    /**
     * Synchronized so concurrent callers with the same token share one instance; another token,
     * including null after a non-null one, discards the old instance and its state.
     */
    public static synchronized SubscriptionInfo getInstance(String token) {
        if (instance == null || !instance.matchesToken(token))
            instance = new SubscriptionInfo(token);
        return instance;
    }

    private boolean matchesToken(String token) {
        // Null-safe comparison: two nulls match, while null against a string does not.
        return token == null ? this.token == null : token.equals(this.token);
    }

    /**
     * Errors from getProfile reach the caller before any field changes. Later, the subscriptions
     * setting request only logs FileNotFoundException or JSONException. Its other exceptions
     * propagate after the profile has already been saved.
     */
    public void refresh() throws HttpException, AnswerException, ResponseErrorException, ClientException, NetworkException {
        JSONObject result = ConnectionManager.getCloudApi().getProfile();
        userName = result.optString("name");
        // -1 is the fallback for a missing key, and any value of zero or less becomes null,
        // meaning unknown; quotaSize skips this rule and can stay -1.
        storageSize = result.optLong("storage_size", -1);
        if (storageSize <= 0)
            storageSize = null;
        quotaSize = result.optLong("quota_size", -1);
        // Balance follows the same rule after the float cast; a balance of 0.0 or a missing key
        // both end as null.
        balance = (float) result.optDouble("balance", -1);
        if (balance <= 0)
            balance = null;
        // Reset to null and set again only when features has a billing key, so a missing key reads
        // as unknown rather than false.
        billing = null;
        userId = result.optLong("userid", -1);
        if (userId <= 0)
            userId = null;
        familyUserId = result.optLong("family_user_id", -1);
        if (familyUserId <= 0)
            familyUserId = null;
        premium = false;
        JSONObject subFeatures = result.optJSONObject("features");
        if (subFeatures != null && subFeatures.has("billing")) {
            billing = subFeatures.optBoolean("billing");
        }
        JSONObject subStat = result.optJSONObject("storage_stat");
        // storageStats is replaced only when storage_stat parses fully; if a type has no matching
        // count, the JSONException leaves the previous stats in place.
        if (subStat != null) {
            try {
                Map<String, String[]> sizeAndCount = new HashMap<>();
                JSONObject objSize = subStat.getJSONObject("file_types_size");
                JSONObject objCount = subStat.getJSONObject("file_types_count");
                Iterator it = objSize.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    long size = objSize.getLong(key);
                    int count = objCount.getInt(key);
                    // Sizes and counts are stored as strings and parsed back by FileTypeStats; key
                    // "video" with size 5000 and count 3 maps to {"5000", "3"}.
                    sizeAndCount.put(key, new String[]{String.valueOf(size), String.valueOf(count)});
                }
                storageStats = new FileTypeStats(sizeAndCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PreferencesStore preferencesStore = PreferencesStore.getInstance(ConnectionManager.getContext());
        preferencesStore.setProfileName(userName);
        preferencesStore.setProfileStorageSize(storageSize);
        preferencesStore.setProfileStorageQuota(quotaSize);
        preferencesStore.setProfileBalans(balance);
        preferencesStore.setProfileBillingAvailable(billing);
        preferencesStore.setProfileUserId(userId);
        preferencesStore.setProfileFamilyUserId(familyUserId);
        // premium is written to the store only while registered is false.
        if (!registered) {
            preferencesStore.setSmsAlert(premium);
        }

        // When subscriptions are disabled the URL simply stays null and nothing is broadcast.
        frontendUrl = null;
        if (AppFlags.subscriptionsEnabled) {
            // Any of these four flags selects the JSON setting with isEnabled, url and blacklist;
            // otherwise the setting's value is read as a plain URL string.
            if (AppFlags.configuredSubscriptions || AppFlags.managedSubscriptions
                    || AppFlags.remoteSubscriptions || AppFlags.externalSubscriptions) {

                JSONObject subscriptionParams = null;
                String url = null;
                try {
                    JSONObject keyJson = ConnectionManager.getCloudApi().getSubscriptionsSetting();
                    subscriptionParams = keyJson.getJSONObject("value");
                    boolean v = subscriptionParams.getBoolean("isEnabled");
                    if (v) {
                        url = subscriptionParams.getString("url");
                    }
                    JSONArray blacklist = subscriptionParams.getJSONArray("blacklist");
                    for (int i = 0; i < blacklist.length(); i++) {
                        String name = blacklist.getString(i);
                        // Any blacklist entry containing the user's name clears the URL; if
                        // blacklist is missing, the JSONException leaves a URL already read in
                        // place.
                        if (name.contains(userName)) {
                            url = null;
                        }
                    }
                } catch (FileNotFoundException | JSONException e) {
                    e.printStackTrace();
                }

                if (subscriptionParams != null) {
                    // The whole parameter object is saved even when the URL ends up cleared.
                    preferencesStore.setSubscriptionParams(subscriptionParams.toString());
                }

                // A non-empty URL is stored and broadcast; an empty or missing one is stored as
                // null and a change is broadcast as well.
                if (!TextUtils.isEmpty(url)) {
                    if (frontendUrl == null || !frontendUrl.equals(url)) {
                        frontendUrl = url;
                        preferencesStore.setSubscriptionsUrl(frontendUrl);
                        SubscriptionsChangedReceiver.sendChangedBroadcast(ConnectionManager.getContext());
                    }
                } else {
                    frontendUrl = null;
                    preferencesStore.setSubscriptionsUrl((String) null);
                    SubscriptionsChangedReceiver.sendChangedBroadcast(ConnectionManager.getContext());
                }

            } else {

                String keyStr = null;
                try {
                    JSONObject keyJson = ConnectionManager.getCloudApi().getSubscriptionsSetting();
                    keyStr = keyJson.getString("value");
                } catch (FileNotFoundException | JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(keyStr)) {
                    // The token and language are appended as query parameters: value V becomes
                    // V?token=T&lang=L, with T the stored auth token and L the preferredLanguage
                    // string.
                    keyStr += "?token=" + preferencesStore.getAuthToken() + "&lang=" +
                            UiUtils.getString2(App.getInstance().getCurrentActivity(), R.string.preferredLanguage);
                    if (frontendUrl == null || !frontendUrl.equals(keyStr)) {
                        frontendUrl = keyStr;
                        preferencesStore.setSubscriptionsUrl(frontendUrl);
                        SubscriptionsChangedReceiver.sendChangedBroadcast(ConnectionManager.getContext());
                    }
                } else if (frontendUrl != null) {
                    frontendUrl = null;
                    preferencesStore.setSubscriptionsUrl((String) null);
                    SubscriptionsChangedReceiver.sendChangedBroadcast(ConnectionManager.getContext());
                }
            }
        }
    }

    public String getName() {
        return userName;
    }

    public Long getStorageSize() {
        return storageSize;
    }

    public Long getQuotaSize() {
        return quotaSize;
    }

    public FileTypeStats getStorageStats() {
        return storageStats;
    }

    /**
     * Inner class built by refresh, mapping file type names to {size, count} string pairs.
     */
    public class FileTypeStats {

        private Map<String, String[]> sizesAndCounts;

        FileTypeStats(Map<String, String[]> sizesAndCounts) {
            this.sizesAndCounts = sizesAndCounts;
        }

        public Set<String> getFileTypes() {
            return sizesAndCounts.keySet();
        }

        public long getSize(String fileType) {
            // Parses on every call; a type not in getFileTypes() yields a null entry and a
            // NullPointerException.
            return Long.parseLong(sizesAndCounts.get(fileType)[0]);
        }

        public int getCount(String fileType) {
            return Integer.parseInt(sizesAndCounts.get(fileType)[1]);
        }

    }

    /**
     * Subclasses implement onChanged; the registered flag keeps repeated register calls from
     * adding the receiver twice and unregister from running when not registered.
     */
    public static abstract class SubscriptionsChangedReceiver extends BroadcastReceiver {

        private boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the subscriptions-changed action reaches onChanged.
            if (intent.getAction().equals("com.evsatro.evsatro.work.Profile.SubscriptionsChangedReceiver.ACTION")) {
                onChanged(context);
            }
        }

        public void register(Context context) {
            if (!registered) {
                registered = true;
                IntentFilter mCloudChangedFilter = new IntentFilter("com.evsatro.evsatro.work.Profile.SubscriptionsChangedReceiver.ACTION");
                // The app sends this itself: not exported (targetSdk 34 requires the flag).
                if (android.os.Build.VERSION.SDK_INT >= 33) context.registerReceiver(this, mCloudChangedFilter, Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(this, mCloudChangedFilter);
            }
        }

        public void unregister(Context context) {
            if (registered) {
                registered = false;
                context.unregisterReceiver(this);
            }
        }

        /**
         * Sends a broadcast with the same action that the filter in register listens for.
         */
        public static void sendChangedBroadcast(Context context) {
            Intent intent = new Intent("com.evsatro.evsatro.work.Profile.SubscriptionsChangedReceiver.ACTION");
            context.sendBroadcast(intent);
        }

        public abstract void onChanged(Context context);

    }

}
