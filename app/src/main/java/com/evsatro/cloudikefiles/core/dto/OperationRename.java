/*
 * Immutable value object for renaming one item: path names the item and newName the name it is to
 * take, both required non-null at construction. Because the fields are final and the class is
 * final, equal instances stay equal and can serve as set members or map keys.
 */
package com.evsatro.cloudikefiles.core.dto;

import kotlin.jvm.internal.Intrinsics;

/**
 * Rename of path to newName. Equality and hash use path and newName only. Done and error are
 * ignored.
 */
public final class OperationRename extends Operation {
    private final String newName;
    private final String path;

    public String getPath() {
        return this.path;
    }

    public OperationRename(String path, String newName) {
        super(null);
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(newName, "newName");
        this.path = path;
        this.newName = newName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof OperationRename) {
                OperationRename operationRename = (OperationRename) obj;
                // Both fields must match, so the same path renamed to two different names gives
                // two unequal objects.
                if (Intrinsics.areEqual(getPath(), operationRename.getPath()) && Intrinsics.areEqual(this.newName, operationRename.newName)) {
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
        int hashCode = (path != null ? path.hashCode() : 0) * 31;
        String str = this.newName;
        // The result is 31*path.hashCode()+newName.hashCode(); the null branches cannot be taken,
        // because the constructor rejects null for both fields.
        return hashCode + (str != null ? str.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "OperationRename(path=" + getPath() + ", newName=" + this.newName + ")";
    }
}
