/*
 * Holds one bucket's id, path, name, enabled flag and existence flag, with getters and no setters.
 * The main constructor rejects null for any of the three strings. The mask constructor substitutes
 * defaults before delegating, and the no-argument constructor sets all five mask bits.
 * toBucketItem converts the entity into a BucketItem, and equals, hashCode and toString cover all
 * five fields.
 */
package com.evsatro.cloudikephotos.core.data.entity;

import com.evsatro.cloudikephotos.core.data.dto.BucketItem;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BucketEntity {
    private String bucketId;
    private String path;
    private String name;
    private boolean isEnabled;
    private boolean isExist;

    /**
     * bucketId, path and name are all passed to Intrinsics.d before assignment.
     */
    public BucketEntity(String bucketId, String path, String name, boolean isEnabled, boolean isExist) {
        Intrinsics.checkNotNullParameter(bucketId, "bucketId");
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(name, "name");
        this.bucketId = bucketId;
        this.path = path;
        this.name = name;
        this.isEnabled = isEnabled;
        this.isExist = isExist;
    }

    public final String getBucketId() {
        return this.bucketId;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isEnabled() {
        return this.isEnabled;
    }

    // Replaces each argument whose bit is set in mask with its default value.
    public BucketEntity(String bucketId, String path, String name, boolean isEnabled, boolean isExist,
                        int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // With mask 31 (binary 11111), all three strings become "", isEnabled becomes false and
        // isExist becomes true. With mask 16, only isExist is forced to true.
        this((mask & 1) != 0 ? "" : bucketId, (mask & 2) != 0 ? "" : path, (mask & 4) != 0 ? "" : name,
                (mask & 8) != 0 ? false : isEnabled, (mask & 16) != 0 ? true : isExist);
    }

    public final boolean isExist() {
        return this.isExist;
    }

    /**
     * isExist is not carried into the BucketItem. The other four fields go across in declaration
     * order.
     */
    public final BucketItem toBucketItem() {
        return new BucketItem(this.bucketId, this.path, this.name, this.isEnabled);
    }

    public BucketEntity() {
        // The null strings never reach the null checks, because mask 31 replaces them with ""
        // first; isExist ends up true despite the false argument.
        this(null, null, null, false, false, 31, null);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is checked first. The three strings then go through Intrinsics.areEqual and the
        // two flags through ==.
        if (this != o) {
            if (o instanceof BucketEntity) {
                BucketEntity other = (BucketEntity) o;
                if (Intrinsics.areEqual(this.bucketId, other.bucketId) && Intrinsics.areEqual(this.path, other.path) && Intrinsics.areEqual(this.name, other.name) && this.isEnabled == other.isEnabled && this.isExist == other.isExist) {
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
        // The same 31-based fold as the other entities, with a null string counting as 0 and each
        // boolean as 1 or 0.
        int result = (this.bucketId != null ? this.bucketId.hashCode() : 0) * 31;
        result = (result + (this.path != null ? this.path.hashCode() : 0)) * 31;
        result = (result + (this.name != null ? this.name.hashCode() : 0)) * 31;
        result = (result + (this.isEnabled ? 1 : 0)) * 31;
        return result + (this.isExist ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BucketEntity(bucketId=");
        builder.append(this.bucketId);
        builder.append(", path=");
        builder.append(this.path);
        builder.append(", name=");
        builder.append(this.name);
        builder.append(", isEnabled=");
        builder.append(this.isEnabled);
        builder.append(", isExist=");
        builder.append(this.isExist);
        builder.append(")");
        return builder.toString();
    }
}
