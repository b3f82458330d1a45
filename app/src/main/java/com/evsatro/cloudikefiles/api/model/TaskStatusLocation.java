/*
 * Immutable response body holding a single location string, read from the Gson key location, with
 * a getter and an empty-string default. Equality and hashing depend on the location alone.
 */
package com.evsatro.cloudikefiles.api.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TaskStatusLocation {
    @SerializedName("location")
    private final String location;

    /**
     * A null location is rejected by Kotlin's parameter check.
     */
    public TaskStatusLocation(String location) {
        Intrinsics.checkNotNullParameter(location, "location");
        this.location = location;
    }

    // Applies the default values for the arguments flagged in mask.
    public TaskStatusLocation(String location, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : location);
    }

    public final String getLocation() {
        return this.location;
    }

    /**
     * Mask 1 selects the default, so this constructor yields an empty location. Gson can use it,
     * and that value then remains when the key is absent.
     */
    public TaskStatusLocation() {
        this(null, 1, null);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof TaskStatusLocation) {
                TaskStatusLocation status = (TaskStatusLocation) other;
                if (Intrinsics.areEqual((Object) this.location, (Object) status.location)) {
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
        String location = this.location;
        return location != null ? location.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "TaskStatusLocation(location=" + this.location + ")";
    }

}
