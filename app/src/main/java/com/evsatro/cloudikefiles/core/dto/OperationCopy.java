/*
 * Serializable operation copying the item at path to destination. Both strings are fixed at
 * construction and must be non-null, while the done flag and error inherited from Operation stay
 * mutable. Equality and hashing use only the two paths, never done or error.
 */
package com.evsatro.cloudikefiles.core.dto;

import kotlin.jvm.internal.Intrinsics;

public final class OperationCopy extends Operation {
    private final String destination;
    private final String path;

    public String getPath() {
        return this.path;
    }

    public OperationCopy(String path, String destination) {
        super(null);
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(destination, "destination");
        this.path = path;
        this.destination = destination;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof OperationCopy) {
                OperationCopy operationCopy = (OperationCopy) obj;
                // Compares path first, then destination, so two copies of one source to different
                // targets are unequal.
                if (Intrinsics.areEqual(getPath(), operationCopy.getPath()) && Intrinsics.areEqual(this.destination, operationCopy.destination)) {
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
        // Example: hash is path.hashCode() * 31 + destination.hashCode(); the null branches add 0.
        int hashCode = (path != null ? path.hashCode() : 0) * 31;
        String str = this.destination;
        return hashCode + (str != null ? str.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "OperationCopy(path=" + getPath() + ", destination=" + this.destination + ")";
    }
}
