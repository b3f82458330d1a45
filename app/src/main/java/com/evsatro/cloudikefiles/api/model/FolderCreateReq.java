/*
 * Immutable request body naming a folder path plus creation and modification times as longs, which
 * Gson serializes under the keys path, created and modified. Equality, hashing and toString cover
 * all three fields, so two requests for the same path and timestamps compare equal.
 */
package com.evsatro.cloudikefiles.api.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class FolderCreateReq {
    @SerializedName("path")
    private final String path;
    @SerializedName("created")
    private final long createdAt;
    @SerializedName("modified")
    private final long modifiedAt;

    /**
     * A null path is rejected at once by Kotlin's parameter check. Both timestamps are stored
     * unchanged, in whatever unit the caller passes.
     */
    public FolderCreateReq(String path, long createdAt, long modifiedAt) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof FolderCreateReq) {
                FolderCreateReq req = (FolderCreateReq) other;
                if (Intrinsics.areEqual((Object) this.path, (Object) req.path) && this.createdAt == req.createdAt && this.modifiedAt == req.modifiedAt) {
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
        String path = this.path;
        int result = (path != null ? path.hashCode() : 0) * 31;
        long createdAt = this.createdAt;
        long modifiedAt = this.modifiedAt;
        // Each long is folded to an int by XOR-ing its high and low halves, as Long.hashCode does,
        // so a createdAt of 5 folds to 5. With path hash h the result is (h*31 +
        // fold(createdAt))*31 + fold(modifiedAt).
        return (result + (int) (createdAt ^ createdAt >>> 32)) * 31 + (int) (modifiedAt ^ modifiedAt >>> 32);
    }

    @Override
    public String toString() {
        return "FolderCreateReq(path=" + this.path + ", createdAt=" + this.createdAt + ", modifiedAt=" + this.modifiedAt + ")";
    }
}
