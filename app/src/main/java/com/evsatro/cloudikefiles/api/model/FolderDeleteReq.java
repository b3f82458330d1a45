/*
 * Immutable request body asking for a folder path to be deleted, with two flags that Gson
 * serializes as only_empty and without_trash. Equality compares the path and both flags, and the
 * hash mixes them in that order with factor 31.
 */
package com.evsatro.cloudikefiles.api.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class FolderDeleteReq {
    @SerializedName("path")
    private final String path;
    @SerializedName("only_empty")
    private final boolean onlyEmpty;
    @SerializedName("without_trash")
    private final boolean withoutTrash;

    /**
     * A null path throws before any field is set. Neither flag has a default, so the caller must
     * choose both.
     */
    public FolderDeleteReq(String path, boolean onlyEmpty, boolean withoutTrash) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
        this.onlyEmpty = onlyEmpty;
        this.withoutTrash = withoutTrash;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof FolderDeleteReq) {
                FolderDeleteReq req = (FolderDeleteReq) other;
                if (Intrinsics.areEqual((Object) this.path, (Object) req.path) && this.onlyEmpty == req.onlyEmpty && this.withoutTrash == req.withoutTrash) {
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
        boolean onlyEmpty = this.onlyEmpty;
        // lastTerm starts at 1 and is set to 0 below only when withoutTrash is false, so the final
        // term is 1 for true and 0 for false.
        int lastTerm = 1;
        if (onlyEmpty) {
            onlyEmpty = true;
        }

        // onlyEmpty adds 1 or 0: with path hash h and onlyEmpty true this gives (h*31 + 1)*31
        // before the last term is added.
        result = (result + (onlyEmpty ? 1 : 0)) * 31;
        boolean withoutTrash = this.withoutTrash;
        if (!withoutTrash) {
            lastTerm = withoutTrash ? 1 : 0;
        }

        return result + lastTerm;
    }

    @Override
    public String toString() {
        return "FolderDeleteReq(path=" + this.path + ", onlyEmpty=" + this.onlyEmpty + ", withoutTrash=" + this.withoutTrash + ")";
    }
}
