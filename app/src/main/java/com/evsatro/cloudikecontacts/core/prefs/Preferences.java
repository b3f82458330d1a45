package com.evsatro.cloudikecontacts.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences {
    public static final Companion Companion = new Companion();
    private final SharedPreferences sharedPreferences;

    public final void setLastBackupLocalDate(long date) {
        this.sharedPreferences.edit().putLong("lastBackupLocalDate", date).apply();
    }

    public final void setLastBackupRemoteDate(long date) {
        this.sharedPreferences.edit().putLong("lastBackupRemoteDate", date).apply();
    }

    public final long getBackupFrequency() {
        return this.sharedPreferences.getLong("backupFrequency", 0L);
    }

    public final void setBackupFrequency(long millis) {
        this.sharedPreferences.edit().putLong("backupFrequency", millis).apply();
    }

    public final long getLastBackupStartDate() {
        return this.sharedPreferences.getLong("lastBackupStartDate", 0L);
    }

    public final void setLastBackupStartDate(long millis) {
        this.sharedPreferences.edit().putLong("lastBackupStartDate", millis).apply();
    }

    public final void clear() {
        this.sharedPreferences.edit().clear().apply();
    }

    public static final class Companion {

        private Companion() {
        }
    }

    public Preferences(Context context) {
        super();
        SharedPreferences prefs = context.getSharedPreferences("com.evsatro.cloudikecontacts.core.Prefs", 0);
        this.sharedPreferences = prefs;
    }


}
