/*
 * Wraps one private SharedPreferences file in typed getters and setters grouped by area. Private
 * helpers do most of the work: nullable String and Long values go through helpers that remove the
 * key on null, while booleans, ints and some longs are read with a per-key default. Every write
 * uses apply except clear. Each getInstance call builds a new wrapper, so all state lives in the
 * shared preferences object, not in the wrapper.
 */
package com.evsatro.evsatro.work;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and the signed-in user's cached state, kept in one SharedPreferences file.
 * A null value removes its key, so the nullable getters answer null again.
 */
public class PreferencesStore {
    private final SharedPreferences sp;

    private PreferencesStore(Context context) {
        // Using the application context means the wrapper never holds an Activity; MODE_PRIVATE
        // keeps the file to this app.
        sp = context.getApplicationContext().getSharedPreferences("cloudmax_prefs", Context.MODE_PRIVATE);
    }

    /** A view of the app's preferences file; the platform keeps one SharedPreferences per file. */
    public static PreferencesStore getInstance(Context context) {
        return new PreferencesStore(context);
    }

    private String str(String key) {
        // A missing key gives null, which the nullable String getters pass on.
        return sp.getString(key, null);
    }

    private void put(String key, String value) {
        // Each write opens its own editor and applies it, so two calls are two separate edits, not
        // one transaction.
        if (value == null) sp.edit().remove(key).apply();
        else sp.edit().putString(key, value).apply();
    }

    private Long lng(String key) {
        // contains is checked first because getLong alone cannot tell a missing key from a stored
        // 0. A key that holds another type makes getLong throw ClassCastException.
        return sp.contains(key) ? sp.getLong(key, 0) : null;
    }

    private void put(String key, Long value) {
        if (value == null) sp.edit().remove(key).apply();
        else sp.edit().putLong(key, value).apply();
    }

    /**
     * The boolean and int writers have no null case; their getters supply a default when the key
     * is absent.
     */
    private void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    private void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    /** Removes every key: the session, the cached profile and the user's settings. */
    public void clear() {
        // commit, unlike the apply used by the setters, writes to disk before returning, so the
        // cleared state is saved by the time logout moves on.
        sp.edit().clear().commit();
    }

    // Session

    public String getAuthToken() { return str("auth_token"); }
    /**
     * Passing null removes the key, after which getAuthToken and so ConnectionManager.getSession
     * answer null.
     */
    public void setAuthToken(String token) { put("auth_token", token); }
    public String getLogin() { return str("login"); }
    public void setLogin(String login) { put("login", login); }

    // Profile

    public Long getProfileUserId() { return lng("profile_user_id"); }
    /**
     * Stored with putLong; null removes the key, as for each profile Long below.
     */
    public void setProfileUserId(Long id) { put("profile_user_id", id); }
    public Long getProfileFamilyUserId() { return lng("profile_family_user_id"); }
    public void setProfileFamilyUserId(Long id) { put("profile_family_user_id", id); }
    public Long getProfileFamilyOwnerId() { return lng("profile_family_owner_id"); }
    public void setProfileFamilyOwnerId(Long id) { put("profile_family_owner_id", id); }
    public String getProfileName() { return str("profile_name"); }
    public void setProfileName(String name) { put("profile_name", name); }
    public Long getProfileStorageSize() { return lng("profile_storage_size"); }
    public void setProfileStorageSize(Long size) { put("profile_storage_size", size); }
    public Long getProfileStorageQuota() { return lng("profile_storage_quota"); }
    public void setProfileStorageQuota(Long quota) { put("profile_storage_quota", quota); }
    /**
     * Uses the same presence check as lng, for a Float stored with putFloat.
     */
    public Float getProfileBalans() { return sp.contains("profile_balance") ? sp.getFloat("profile_balance", 0) : null; }
    public void setProfileBalans(Float balance) {
        if (balance == null) sp.edit().remove("profile_balance").apply();
        else sp.edit().putFloat("profile_balance", balance).apply();
    }
    public Boolean getProfileBillingAvailable() { return sp.contains("profile_billing") ? sp.getBoolean("profile_billing", false) : null; }
    /**
     * The Boolean box lets the setter clear the key, so the getter can again return null for an
     * unknown billing state.
     */
    public void setProfileBillingAvailable(Boolean billing) {
        if (billing == null) sp.edit().remove("profile_billing").apply();
        else put("profile_billing", billing.booleanValue());
    }
    /**
     * Plain boolean settings read false when absent, but defaults differ per key:
     * auto_show_payment_alert and auto_upload_wifi read true.
     */
    public boolean isSmsAlert() { return sp.getBoolean("sms_alert", false); }
    public void setSmsAlert(boolean alert) { put("sms_alert", alert); }

    // Subscriptions

    public String getSubscriptionsUrl() { return str("subscriptions_url"); }
    public void setSubscriptionsUrl(String url) { put("subscriptions_url", url); }
    public String getSubscriptionParams() { return str("subscription_params"); }
    public void setSubscriptionParams(String json) { put("subscription_params", json); }
    public boolean isAutoShowPaymentAlert() { return sp.getBoolean("auto_show_payment_alert", true); }
    public void setAutoShowPaymentAlert(boolean show) { put("auto_show_payment_alert", show); }
    public boolean isAutoQuotaExceeded() { return sp.getBoolean("auto_quota_exceeded", false); }
    public void setAutoQuotaExceeded(boolean exceeded) { put("auto_quota_exceeded", exceeded); }

    // App state

    public String getVersion() { return str("version"); }
    public void setVersion(String version) { put("version", version); }
    public long getLaunchDate() { return sp.getLong("launch_date", 0); }
    /**
     * Written with putLong directly, so unlike the Long setters it cannot remove the key.
     */
    public void setLaunchDate(long date) { sp.edit().putLong("launch_date", date).apply(); }
    public void resetLaunchCount() { put("launch_count", 0); }
    /**
     * Reads the current count, with an absent key counting as 0, and stores it plus one, so the
     * first call stores 1.
     */
    public void incrementLaunchCount() { put("launch_count", sp.getInt("launch_count", 0) + 1); }
    public void setFirstTimeRun(boolean first) { put("first_time_run", first); }
    public void setOnboardingPassed(boolean passed) { put("onboarding_passed", passed); }
    public Long getAutoUploadTime() { return lng("auto_upload_time"); }
    public void setAutoUploadTime(Long time) { put("auto_upload_time", time); }
    public boolean isRateShown() { return sp.getBoolean("rate_shown", false); }
    public void setRateShown(boolean shown) { put("rate_shown", shown); }

    /** True from the given number of days after the first launch and the given number of launches. */
    public boolean isRatePromptDue(int days, int launches) {
        // When no launch date was ever stored, getLaunchDate answers 0, so since is the whole
        // current epoch time.
        long since = System.currentTimeMillis() - getLaunchDate();
        // Both conditions must hold. 24L forces long arithmetic, so days times milliseconds cannot
        // overflow int. For days 3 and launches 5, it needs at least five launches and 259200000
        // ms since the launch date.
        return sp.getInt("launch_count", 0) >= launches && since >= days * 24L * 60 * 60 * 1000;
    }

    public String getHardBlockedVersion() { return str("hard_blocked_version"); }
    public void setHardBlockedVersion(String version) { put("hard_blocked_version", version); }
    public String getSkippedVersion() { return str("skipped_version"); }
    public void setSkippedVersion(String version) { put("skipped_version", version); }
    /**
     * Absent timestamps such as this one read as 0.
     */
    public long getWsDisconnectedAt() { return sp.getLong("ws_disconnected_at", 0); }
    public void setWsDisconnectedAt(long time) { sp.edit().putLong("ws_disconnected_at", time).apply(); }
    public long getLastMemoryCleanerNotificationTime() { return sp.getLong("last_memory_cleaner_notification", 0); }
    public void setLastMemoryCleanerNotificationTime(long time) { sp.edit().putLong("last_memory_cleaner_notification", time).apply(); }
    public void setCanShowEnableAutoUploadNotification(boolean show) { put("can_show_enable_auto_upload", show); }
    public void setLastUsedDirectoryPathForSaving(String path) { put("last_saving_dir", path); }
    public void setLastOpenedFragment(int id) { put("last_opened_fragment", id); }
    public void setCurrentTab(int tab) { put("current_tab", tab); }

    // Photos

    public boolean isAutoUpload() { return sp.getBoolean("auto_upload", false); }
    public boolean isAutoUploadWifi() { return sp.getBoolean("auto_upload_wifi", true); }
    public boolean isAutoUploadVideo() { return sp.getBoolean("auto_upload_video", false); }
    public void setAutoUpload(boolean enabled) { put("auto_upload", enabled); }
    public void setAutoUploadWifi(boolean wifiOnly) { put("auto_upload_wifi", wifiOnly); }
    public void setAutoUploadVideo(boolean enabled) { put("auto_upload_video", enabled); }
    public boolean isTimelinePersonalReloaded() { return sp.getBoolean("timeline_personal_reloaded", false); }
    public void setTimelinePersonalReloaded(boolean reloaded) { put("timeline_personal_reloaded", reloaded); }
    public boolean isTimelineFamilyReloaded() { return sp.getBoolean("timeline_family_reloaded", false); }
    public void setTimelineFamilyReloaded(boolean reloaded) { put("timeline_family_reloaded", reloaded); }
    /**
     * The timeline uses span 4 in portrait and 6 in landscape until a value is stored.
     */
    public int getTimelinePortSpan() { return sp.getInt("timeline_port_span", 4); }
    public void setTimelinePortSpan(int span) { put("timeline_port_span", span); }
    public int getTimelineLandSpan() { return sp.getInt("timeline_land_span", 6); }
    public void setTimelineLandSpan(int span) { put("timeline_land_span", span); }

    // Contacts

    public long getLastBackup() { return sp.getLong("last_backup", 0); }
    public void setLastBackup(long time) { sp.edit().putLong("last_backup", time).apply(); }
    public int getDeletedContactsSize() { return sp.getInt("deleted_contacts_size", 0); }
    public void setDeletedContactsSize(int size) { put("deleted_contacts_size", size); }

    // Security

    public String getSecurityPinCode() { return sp.getString("security_pin_code", ""); }
    /**
     * Null removes the key, after which the getter returns its default again.
     */
    public void setSecurityPinCode(String pin) { put("security_pin_code", pin); }
    public boolean isFingerprintUsed() { return sp.getBoolean("fingerprint_used", false); }
    public void setFingerprintUsed(boolean used) { put("fingerprint_used", used); }
}
