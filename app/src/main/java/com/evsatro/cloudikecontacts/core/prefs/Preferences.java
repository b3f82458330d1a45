/*
 * Stores backup timestamps, backup frequency and last start date as longs in a private
 * SharedPreferences file. Every getter defaults to 0 when a key is absent. Writes use apply, so
 * memory is updated at once and the disk write happens in the background. setLastBackupDate and
 * setCardsUpdated both write the remote date, while setBackupCompletedTime writes the local date.
 */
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

    /**
     * The later of the last local backup (upload done on this device) and the last backup date
     * read from the server's book.
     */
    public final long getLastBackupDate() {
        // Whichever date is later wins; for example local 1000 and remote 0 give 1000, and
        // never-set keys give 0.
        return Math.max(this.sharedPreferences.getLong("lastBackupLocalDate", 0L), this.sharedPreferences.getLong("lastBackupRemoteDate", 0L));
    }

    public final void setLastBackupDate(long date) {
        setLastBackupRemoteDate(date);
    }

    public final void setBackupCompletedTime(long millis) {
        setLastBackupLocalDate(millis);
    }

    /** The book's cards date after a restore merged into it. */
    public final void setCardsUpdated(long millis) {
        setLastBackupRemoteDate(millis);
    }

    public final long getBackupFrequency() {
        // 0 when no frequency has been stored.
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
        // Removes every key, so all getters return 0 afterwards.
        this.sharedPreferences.edit().clear().apply();
    }

    public static final class Companion {

        private Companion() {
        }
    }

    public Preferences(Context context) {
        super();
        // Mode 0 is MODE_PRIVATE, which makes the file readable only by this app.
        SharedPreferences prefs = context.getSharedPreferences("com.evsatro.cloudikecontacts.core.Prefs", 0);
        this.sharedPreferences = prefs;
    }


}
