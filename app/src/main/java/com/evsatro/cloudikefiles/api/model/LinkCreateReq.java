/*
 * Immutable request body that carries only the path to create a link for, serialized by Gson under
 * the key path. Equality and hashing depend on the path alone, so the hash equals the path
 * string's own hash code.
 */
package com.evsatro.cloudikefiles.api.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class LinkCreateReq {
    @SerializedName("path")
    private final String path;

    /**
     * A null path is refused with a Kotlin null-parameter exception, so a null never reaches the
     * field through this constructor.
     */
    public LinkCreateReq(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof LinkCreateReq) {
                LinkCreateReq req = (LinkCreateReq) other;
                if (Intrinsics.areEqual((Object) this.path, (Object) req.path)) {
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
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "LinkCreateReq(path=" + this.path + ")";
    }
}
