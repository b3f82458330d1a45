/*
 * Immutable response body for a batch delete. It holds the counts of successful and failed
 * deletions and a list of ApiFileEntry nodes, read from the Gson keys success, failed and nodes.
 * Kotlin-style constructors supply the defaults of zero counts and an empty list. Equality and
 * hashing cover all three fields.
 */
package com.evsatro.cloudikefiles.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MultiDeleteResult {
    @SerializedName("success")
    private final int numSuccessful;
    @SerializedName("failed")
    private final int numFailed;
    @SerializedName("nodes")
    private final List<ApiFileEntry> nodes;

    public MultiDeleteResult(int numSuccessful, int numFailed, List<ApiFileEntry> nodes) {
        Intrinsics.checkNotNullParameter(nodes, "nodes");
        this.numSuccessful = numSuccessful;
        this.numFailed = numFailed;
        this.nodes = nodes;
    }

    // Applies the default values for the arguments flagged in mask.
    public MultiDeleteResult(int numSuccessful, int numFailed, List nodes, int mask, DefaultConstructorMarker marker) {
        // Bit 1 defaults numSuccessful, bit 2 defaults numFailed and bit 4 defaults nodes. Mask 7
        // sets all three, giving 0, 0 and an empty list.
        this((mask & 1) != 0 ? 0 : numSuccessful, (mask & 2) != 0 ? 0 : numFailed, (mask & 4) != 0 ? kotlin.collections.CollectionsKt.emptyList() : nodes);
    }

    /**
     * Gson can build instances through this no-argument constructor, so any key missing from the
     * JSON keeps these defaults and nodes is not left null.
     */
    public MultiDeleteResult() {
        this(0, 0, null, 7, null);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof MultiDeleteResult) {
                MultiDeleteResult result = (MultiDeleteResult) other;
                if (this.numSuccessful == result.numSuccessful && this.numFailed == result.numFailed && Intrinsics.areEqual(this.nodes, result.nodes)) {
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
        int result = (this.numSuccessful * 31 + this.numFailed) * 31;
        List<ApiFileEntry> nodes = this.nodes;
        return result + (nodes != null ? nodes.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MultiDeleteResult(numSuccessful=" + this.numSuccessful + ", numFailed=" + this.numFailed + ", nodes=" + this.nodes + ")";
    }
}
