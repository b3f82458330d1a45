/*
 * Routes incoming websocket events to PhotoManager's family and user managers according to their
 * "type" string. While PhotoManager is not prepared, every event is dropped. Family membership
 * changes trigger a family sync, a deleted family clears family data, and storage_info payloads
 * become a quota update through parseQuotaInfo. Unlisted types are ignored. The single shared
 * instance is created in the static initializer.
 */
package com.evsatro.cloudikephotos.core.websocket;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.core.PhotoManager;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public final class WsEventHandler {
    public static final WsEventHandler INSTANCE;

    private WsEventHandler() {
    }

    public final void handleEvent(@NotNull JSONObject event) throws JSONException {
        Intrinsics.checkNotNullParameter(event, "event");
        Logger2.getLogger().debug("PhWsEventHandler", "Event received " + event);
        // The type is read before the prepared check, so an event without a type throws
        // JSONException to the caller even when it would otherwise be dropped.
        String type = event.getString("type");
        Logger2.getLogger().debug("PhWsEventHandler", "Event received of type '" + type + "'");
        // Events that arrive before PhotoManager is prepared are logged and discarded, not queued.
        if (!PhotoManager.INSTANCE.isPrepared()) {
            Logger2.getLogger().warn("PhWsEventHandler", "PhotoManager is not prepared to work");
        } else {
            if (type != null) {
                switch (type) {
                    case "family_deleted":
                        PhotoManager.getFamilyManager().clear();
                        break;
                    // Both quota fields must parse. If either fails, the whole update is skipped,
                    // including the low-storage reset.
                    case "storage_info": {
                        QuotaAndOccupiedSpace quotaInfo = this.parseQuotaInfo(event);
                        if (quotaInfo != null) {
                            PhotoManager.getUserManager().updateStorageQuota(quotaInfo.getQuotaSize(), quotaInfo.getOccupiedSpace());
                            // After each successful quota update, false is pushed to the
                            // low-storage stream, whatever space remains.
                            PhotoManager.INSTANCE.getUploadController().getLowStorage().onNext(false);
                        }
                        break;
                    }
                    // Revoked, joined, left and created all lead to the same full family sync.
                    case "family_member_revoked":
                        PhotoManager.getFamilyManager().sync();
                        break;
                    case "family_user_joined":
                        PhotoManager.getFamilyManager().sync();
                        break;
                    case "family_member_left":
                        PhotoManager.getFamilyManager().sync();
                        break;
                    case "family_created":
                        PhotoManager.getFamilyManager().sync();
                        break;
                }
            }

        }
    }

    // Returns null when the event lacks the quota fields
    private final WsEventHandler.QuotaAndOccupiedSpace parseQuotaInfo(JSONObject json) {
        QuotaAndOccupiedSpace result;
        try {
            // "home_storage_size" is read as the occupied space. Any exception here returns null,
            // not just a missing key; for example, a value that cannot be read as a long also
            // returns null.
            long quotaSize = json.getLong("quota_size");
            long occupiedSpace = json.getLong("home_storage_size");
            result = new QuotaAndOccupiedSpace(quotaSize, occupiedSpace);
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    static {
        // The instance is created eagerly when the class loads, and the private constructor keeps
        // INSTANCE as the only instance.
        WsEventHandler handler = new WsEventHandler();
        INSTANCE = handler;
    }

    private static final class QuotaAndOccupiedSpace {
        private final long quotaSize;
        private final long occupiedSpace;

        public final long getQuotaSize() {
            return this.quotaSize;
        }

        public final long getOccupiedSpace() {
            return this.occupiedSpace;
        }

        public QuotaAndOccupiedSpace(long quotaSize, long occupiedSpace) {
            this.quotaSize = quotaSize;
            this.occupiedSpace = occupiedSpace;
        }

        @NotNull
        @Override
        public String toString() {
            return "QuotaAndOccupiedSpace(quotaSize=" + this.quotaSize + ", occupiedSpace=" + this.occupiedSpace + ")";
        }

        @Override
        public int hashCode() {
            // Each long is folded to an int by XORing its high 32 bits onto its low 32 bits, as
            // Long.hashCode does. Example: quotaSize 4294967301 (2^32+5) folds to 5^1 = 4, and
            // occupiedSpace 3 stays 3, giving 4*31+3 = 127.
            return ((int) (this.quotaSize ^ this.quotaSize >>> 32) * 31 + (int) (this.occupiedSpace ^ this.occupiedSpace >>> 32));
        }

        @Override
        public boolean equals(@org.jetbrains.annotations.Nullable Object other) {
            if (this != other) {
                if (other instanceof QuotaAndOccupiedSpace) {
                    QuotaAndOccupiedSpace that = (QuotaAndOccupiedSpace) other;
                    if (this.quotaSize == that.quotaSize && this.occupiedSpace == that.occupiedSpace) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }
}
