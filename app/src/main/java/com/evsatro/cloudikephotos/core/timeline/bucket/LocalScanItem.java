/*
 * Carries the data read for one local media file during a scan, and is what each step of
 * PhotoLocalScanHelper reads to build or refresh local-file, photo-attr and photo-master rows.
 * Identity fields (localId, path, bucketId, width, height, mimeType, mediaType) are fixed at
 * construction. Timestamps, location, size, the content-modified flag and the checksum can be
 * changed through setters. Equality, hashing and the text form cover all fifteen fields, so two
 * items match only when every field matches.
 */
package com.evsatro.cloudikephotos.core.timeline.bucket;

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;

import kotlin.jvm.internal.Intrinsics;

public final class LocalScanItem {

    /**
     * Copied into each new or refreshed local-file row by PhotoLocalScanHelper.newLocalFile.
     */
    private final long localId;

    /**
     * Key used to look up an existing local-file row. Its last name part, together with size, is
     * also matched against deleted-photo records.
     */
    private final String path;

    /**
     * Checked against the item dao to decide whether rows created for this item are marked
     * bucket-enabled.
     */
    private final String bucketId;

    /**
     * Stored on the local-file row and also written as the photo-master's original creation time.
     */
    private long takenAt;

    private long addedAt;

    private long modifiedAt;

    private double longitude;

    private double latitude;

    private final int width;

    private final int height;

    /**
     * Stored on the photo-attr and used, with path and file name, to find a matching deleted-photo
     * record.
     */
    private long size;

    private final String mimeType;

    /**
     * Its name() is stored on the photo-attr, so it must be non-null whenever an attr is built
     * from this item.
     */
    private final PhotoAttrEntity.MediaType mediaType;

    private boolean isFileContentModified;

    /**
     * May be null. A file not yet in the database whose checksum is null is skipped by the scan; a
     * non-null value is what links the item to an existing photo-attr.
     */
    private String checksum;

    public LocalScanItem(long localId, String path, String bucketId, long takenAt, long addedAt,
            long modifiedAt, double longitude, double latitude,
            int width, int height, long size, String mimeType,
            PhotoAttrEntity.MediaType mediaType, boolean isFileContentModified,
            String checksum) {
        this.localId = localId;
        this.path = path;
        this.bucketId = bucketId;
        this.takenAt = takenAt;
        this.addedAt = addedAt;
        this.modifiedAt = modifiedAt;
        this.longitude = longitude;
        this.latitude = latitude;
        this.width = width;
        this.height = height;
        this.size = size;
        this.mimeType = mimeType;
        this.mediaType = mediaType;
        this.isFileContentModified = isFileContentModified;
        this.checksum = checksum;
    }

    public final long getLocalId() {
        return localId;
    }

    public final String getPath() {
        return path;
    }

    public final String getBucketId() {
        return bucketId;
    }

    public final void setTakenAt(long takenAt) {
        this.takenAt = takenAt;
    }

    public final long getTakenAt() {
        return takenAt;
    }

    public final void setAddedAt(long addedAt) {
        this.addedAt = addedAt;
    }

    public final long getAddedAt() {
        return addedAt;
    }

    public final void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public final long getModifiedAt() {
        return modifiedAt;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final long getSize() {
        return size;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final PhotoAttrEntity.MediaType getMediaType() {
        return mediaType;
    }

    public final void setFileContentModified(boolean value) {
        isFileContentModified = value;
    }

    public final boolean isFileContentModified() {
        return this.isFileContentModified;
    }

    public final void setChecksum(String value) {
        this.checksum = value;
    }

    public final String getChecksum() {
        return this.checksum;
    }

    /**
     * Reference equality short-circuits to true; otherwise other must be a LocalScanItem with
     * every field equal. Strings and the enum use null-safe comparison. Doubles use
     * Double.compare, so two NaN coordinates count as equal while 0.0 and -0.0 do not.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof LocalScanItem) {
                LocalScanItem item = (LocalScanItem) other;
                if (this.localId == item.localId && Intrinsics.areEqual(this.path, item.path) && Intrinsics.areEqual(this.bucketId, item.bucketId) && this.takenAt == item.takenAt && this.addedAt == item.addedAt && this.modifiedAt == item.modifiedAt && Double.compare(this.longitude, item.longitude) == 0 && Double.compare(this.latitude, item.latitude) == 0 && this.width == item.width && this.height == item.height && this.size == item.size && Intrinsics.areEqual(this.mimeType, item.mimeType) && Intrinsics.areEqual(this.mediaType, item.mediaType) && this.isFileContentModified == item.isFileContentModified && Intrinsics.areEqual(this.checksum, item.checksum)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Combines the fields in the order equals compares them, multiplying by 31 between each step.
     * Nulls add 0, the boolean adds 1 or 0, and each long or double bit pattern is folded to an
     * int by xor-ing its high 32 bits into its low ones, e.g. localId 0x100000002 gives
     * 0x100000003, cast to 3. Setters change fields that feed this value, so an item mutated while
     * stored in a hash-based set or as a map key is no longer found there.
     */
    @Override
    public int hashCode() {
        long longValue = this.localId;
        int fieldHash = (int) (longValue ^ longValue >>> 32);
        String text = this.path;
        int result = (fieldHash * 31 + (text != null ? text.hashCode() : 0)) * 31;
        text = this.bucketId;
        result = (result + (text != null ? text.hashCode() : 0)) * 31;
        longValue = this.takenAt;
        int takenAtHash = (int) (longValue ^ longValue >>> 32);
        longValue = this.addedAt;
        int addedAtHash = (int) (longValue ^ longValue >>> 32);
        longValue = this.modifiedAt;
        int modifiedAtHash = (int) (longValue ^ longValue >>> 32);
        long bits = Double.doubleToLongBits(this.longitude);
        int longitudeHash = (int) (bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(this.latitude);
        result = (((((((result + takenAtHash) * 31 + addedAtHash) * 31 + modifiedAtHash) * 31 + longitudeHash) * 31 + (int) (bits ^ bits >>> 32)) * 31 + this.width) * 31 + this.height) * 31;
        longValue = this.size;
        result = (result + (int) (longValue ^ longValue >>> 32)) * 31;
        text = this.mimeType;
        result = (result + (text != null ? text.hashCode() : 0)) * 31;
        PhotoAttrEntity.MediaType type = this.mediaType;
        result = (result + (type != null ? type.hashCode() : 0)) * 31;
        result = (result + (this.isFileContentModified ? 1 : 0)) * 31;
        text = this.checksum;

        return result + (text != null ? text.hashCode() : 0);
    }

    /**
     * Lists every field in declaration order, e.g. "LocalScanItem(localId=5, path=...", with null
     * fields printed as null.
     */
    @Override
    public String toString() {
        return "LocalScanItem(localId=" +
                this.localId +
                ", path=" +
                this.path +
                ", bucketId=" +
                this.bucketId +
                ", takenAt=" +
                this.takenAt +
                ", addedAt=" +
                this.addedAt +
                ", modifiedAt=" +
                this.modifiedAt +
                ", longitude=" +
                this.longitude +
                ", latitude=" +
                this.latitude +
                ", width=" +
                this.width +
                ", height=" +
                this.height +
                ", size=" +
                this.size +
                ", mimeType=" +
                this.mimeType +
                ", mediaType=" +
                this.mediaType +
                ", isFileContentModified=" +
                this.isFileContentModified +
                ", checksum=" +
                this.checksum +
                ")";
    }
}
