/*
 * Describes one file on the device: its autoId, attrId and localId, its path and bucket id, three
 * timestamps, and flags for whether its bucket is enabled and whether it exists. autoId, attrId,
 * modifiedAt and isBucketEnabled have setters, so an instance can be changed in place; the other
 * fields are read-only. The main constructor rejects a null path or bucketId, and the mask
 * constructor fills defaults before delegating. equals, hashCode and toString cover all ten
 * fields.
 */
package com.evsatro.cloudikephotos.core.data.entity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LocalFileEntity {
    /**
     * Has a setter and takes part in equals and hashCode, as do attrId, modifiedAt and
     * isBucketEnabled. Changing any of them changes the hash of an instance already held in a
     * hash-based collection.
     */
    private long autoId;
    private long attrId;
    private long localId;
    private String path;
    private String bucketId;
    private long takenAt;
    private long addedAt;
    private long modifiedAt;
    private boolean isBucketEnabled;
    private boolean isExist;

    /**
     * path and bucketId are passed to Intrinsics.d; the remaining fields are primitives.
     */
    public LocalFileEntity(long autoId, long attrId, long localId, String path, String bucketId, long takenAt, long addedAt, long modifiedAt, boolean isBucketEnabled, boolean isExist) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(bucketId, "bucketId");
        this.autoId = autoId;
        this.attrId = attrId;
        this.localId = localId;
        this.path = path;
        this.bucketId = bucketId;
        this.takenAt = takenAt;
        this.addedAt = addedAt;
        this.modifiedAt = modifiedAt;
        this.isBucketEnabled = isBucketEnabled;
        this.isExist = isExist;
    }

    public final long getAutoId() {
        return this.autoId;
    }

    public final void setAutoId(long autoId) {
        this.autoId = autoId;
    }

    public final long getAttrId() {
        return this.attrId;
    }

    public final void setAttrId(long attrId) {
        this.attrId = attrId;
    }

    public final long getLocalId() {
        return this.localId;
    }

    public final void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getBucketId() {
        return this.bucketId;
    }

    public final long getTakenAt() {
        return this.takenAt;
    }

    public final long getAddedAt() {
        return this.addedAt;
    }

    public final long getModifiedAt() {
        return this.modifiedAt;
    }

    public final void setBucketEnabled(boolean isBucketEnabled) {
        this.isBucketEnabled = isBucketEnabled;
    }

    public final boolean isBucketEnabled() {
        return this.isBucketEnabled;
    }

    // Replaces each argument whose bit is set in mask with its default value.
    public LocalFileEntity(long autoId, long attrId, long localId, String path, String bucketId,
                           long takenAt, long addedAt, long modifiedAt, boolean isBucketEnabled,
                           boolean isExist, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Only bits 4 through 512 are tested, so autoId and attrId (bits 1 and 2) always pass
        // through as given. For example, mask 1020 (4 + 8 + ... + 512) keeps autoId and attrId,
        // sets localId and the three times to 0, sets path and bucketId to "", and sets both flags
        // to true.
        this(autoId, attrId, (mask & 4) != 0 ? 0L : localId, (mask & 8) != 0 ? "" : path,
                (mask & 16) != 0 ? "" : bucketId, (mask & 32) != 0 ? 0L : takenAt,
                (mask & 64) != 0 ? 0L : addedAt, (mask & 128) != 0 ? 0L : modifiedAt,
                (mask & 256) != 0 ? true : isBucketEnabled, (mask & 512) != 0 ? true : isExist);
    }

    public final boolean isExist() {
        return this.isExist;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof LocalFileEntity) {
                LocalFileEntity other = (LocalFileEntity) o;
                // Compares all ten fields, path and bucketId through Intrinsics.areEqual and the
                // rest through ==. The check stops at the first mismatch.
                if (this.autoId == other.autoId && this.attrId == other.attrId
                        && this.localId == other.localId && Intrinsics.areEqual(this.path, other.path)
                        && Intrinsics.areEqual(this.bucketId, other.bucketId)
                        && this.takenAt == other.takenAt && this.addedAt == other.addedAt
                        && this.modifiedAt == other.modifiedAt
                        && this.isBucketEnabled == other.isBucketEnabled
                        && this.isExist == other.isExist) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // The first term is the folded autoId times 31. Each long is folded by XORing its high
        // half into its low half, so 2^32 + 5 becomes 4.
        int result = (int) (this.autoId ^ this.autoId >>> 32) * 31;
        result = (result + (int) (this.attrId ^ this.attrId >>> 32)) * 31;
        result = (result + (int) (this.localId ^ this.localId >>> 32)) * 31;
        result = (result + (this.path != null ? this.path.hashCode() : 0)) * 31;
        result = (result + (this.bucketId != null ? this.bucketId.hashCode() : 0)) * 31;
        result = (result + (int) (this.takenAt ^ this.takenAt >>> 32)) * 31;
        result = (result + (int) (this.addedAt ^ this.addedAt >>> 32)) * 31;
        result = (result + (int) (this.modifiedAt ^ this.modifiedAt >>> 32)) * 31;
        result = (result + (this.isBucketEnabled ? 1 : 0)) * 31;
        // isExist is added last, as 1 or 0, without a multiply.
        return result + (this.isExist ? 1 : 0);
    }

    @Override
    public String toString() {
        // Output has the form LocalFileEntity(autoId=..., ..., isExist=...) with the fields in
        // declaration order.
        StringBuilder builder = new StringBuilder();
        builder.append("LocalFileEntity(autoId=");
        builder.append(this.autoId);
        builder.append(", attrId=");
        builder.append(this.attrId);
        builder.append(", localId=");
        builder.append(this.localId);
        builder.append(", path=");
        builder.append(this.path);
        builder.append(", bucketId=");
        builder.append(this.bucketId);
        builder.append(", takenAt=");
        builder.append(this.takenAt);
        builder.append(", addedAt=");
        builder.append(this.addedAt);
        builder.append(", modifiedAt=");
        builder.append(this.modifiedAt);
        builder.append(", isBucketEnabled=");
        builder.append(this.isBucketEnabled);
        builder.append(", isExist=");
        builder.append(this.isExist);
        builder.append(")");
        return builder.toString();
    }
}
