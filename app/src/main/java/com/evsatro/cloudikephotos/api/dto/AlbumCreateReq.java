/*
 * Request body for creating an album: Gson writes the three fields under the keys description,
 * type and shared_edit. The object is immutable, and equals, hashCode and toString all work over
 * the same three fields.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class AlbumCreateReq {

    @SerializedName("description")
    private final String description;
    @SerializedName("type")
    private final String type;
    @SerializedName("shared_edit")
    private final boolean sharedEdit;

    /**
     * description and type are checked before they are assigned, so both are non-null in every
     * instance built here. sharedEdit is a primitive and needs no check.
     */
    public AlbumCreateReq(String description, String type, boolean sharedEdit) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(description, "description");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "type");
        this.description = description;
        this.type = type;
        this.sharedEdit = sharedEdit;
    }

    @Override
    public boolean equals(Object o1) {
        // The same reference returns true without comparing any field.
        if (this != o1) {
            if (o1 instanceof AlbumCreateReq) {
                AlbumCreateReq albumCreateReq = (AlbumCreateReq) o1;
                // areEqual compares without throwing when either side is null. sharedEdit is
                // compared only when both strings match.
                if (kotlin.jvm.internal.Intrinsics.areEqual((Object) this.description, (Object) albumCreateReq.description) && kotlin.jvm.internal.Intrinsics.areEqual((Object) this.type, (Object) albumCreateReq.type)) {
                    if (this.sharedEdit == albumCreateReq.sharedEdit) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            // Reached for null or for any other class, since instanceof is false for null.
            return false;
        }
        return true;
    }

    /**
     * Hashes the same three fields that equals compares. sharedEdit adds 1 when true and 0 when
     * false. E.g. description hash d, type hash t and true give (d*31 + t)*31 + 1.
     */
    @Override
    public int hashCode() {
        String description = this.description;
        int hashCode = ((description != null ? description.hashCode() : 0) * 31) + Objects.hashCode(this.type);
        boolean sharedEdit = this.sharedEdit;
        if (sharedEdit) {
            sharedEdit = true;
        }
        return ((hashCode * 31) + (sharedEdit ? 1 : 0));
    }

    @Override
    public String toString() {
        // isShareEdit is only a label in this text; the JSON key stays shared_edit.
        return "AlbumCreateReq(description=" + this.description + ", type=" + this.type + ", isShareEdit=" + this.sharedEdit + ")";
    }
}
