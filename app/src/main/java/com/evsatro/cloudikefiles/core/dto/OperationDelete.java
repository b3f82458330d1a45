/*
 * Serializable operation that deletes the item at one non-null path, fixed at construction. Its
 * identity is that path alone; the mutable done flag and error play no part in it.
 */
package com.evsatro.cloudikefiles.core.dto;

import kotlin.jvm.internal.Intrinsics;

public final class OperationDelete extends Operation {
    private final String path;

    public String getPath() {
        return this.path;
    }

    public OperationDelete(String path) {
        super(null);
        Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof OperationDelete) {
                // Equal only to another delete on the same path; a create on that path is unequal,
                // because the class differs.
                if (Intrinsics.areEqual(getPath(), ((OperationDelete) obj).getPath())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String path = getPath();
        // The hash is just the path's String hash.
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public final String toString() {
        return "OperationDelete(path=" + getPath() + ")";
    }
}
