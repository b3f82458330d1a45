/*
 * Holds the quota_size and storage_size values Gson reads from the account response; a field
 * missing from the JSON keeps its default of 0.
 */
package com.evsatro.evsatro.ui.logbook.api;

import com.google.gson.annotations.SerializedName;

public final class AccountView {
    @SerializedName("quota_size")
    private long quotaSize;
    @SerializedName("storage_size")
    private long storageSize;

    public final long getQuotaSize() {
        return quotaSize;
    }

    public final long getStorageSize() {
        return storageSize;
    }

    /**
     * Two views are equal exactly when both sizes match, and hashCode combines the same two
     * fields, so equal views always hash alike.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof AccountView) {
                AccountView accountView = (AccountView) other;
                if (this.quotaSize == accountView.quotaSize && this.storageSize == accountView.storageSize) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (Long.hashCode(this.quotaSize) * 31) + Long.hashCode(this.storageSize);
    }

    @Override
    public String toString() {
        return "AccountView(quotaSize=" + this.quotaSize + ", storageSize=" + this.storageSize + ")";
    }
}
