/*
 * A value holder for one previously deleted photo. It is identified by local path, file name and
 * byte size, and carries its server-side id. Equality and hashing cover all four fields, so two
 * rows with identical columns compare equal.
 */
package com.evsatro.cloudikephotos.core.data.deletedphotos;

import kotlin.jvm.internal.Intrinsics;

// Row of mgr_34_35_deleted_photo: a photo that was marked deleted in the old photo table.
public final class DeletedPhoto {

    private String localPath;

    private String fileName;

    private long fileSize;

    private String backendId;

    public DeletedPhoto(String localPath, String fileName, long fileSize, String backendId) {
        this.localPath = localPath;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.backendId = backendId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof DeletedPhoto) {
            DeletedPhoto otherPhoto = (DeletedPhoto) other;
            // Strings compare with null-safe equality, so two null paths count as equal, while the
            // file size compares by value.
            return Intrinsics.areEqual(localPath, otherPhoto.localPath) &&
                    Intrinsics.areEqual(fileName, otherPhoto.fileName) &&
                    fileSize == otherPhoto.fileSize &&
                    Intrinsics.areEqual(backendId, otherPhoto.backendId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = localPath != null ? localPath.hashCode() : 0;
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        // The long size is folded into an int by XOR of its high and low 32-bit halves, e.g.
        // 4294967301 (high 1, low 5) contributes 4.
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        return 31 * result + (backendId != null ? backendId.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "DeletedPhoto_Mgr_34_35(localPath=" + localPath + ", fileName=" + fileName +
                ", fileSize=" + fileSize + ", backendId=" + backendId + ")";
    }
}
