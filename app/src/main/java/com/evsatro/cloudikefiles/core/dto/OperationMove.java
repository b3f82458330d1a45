/*
 * Immutable value object pairing a source path with a destination for a move. Both strings are
 * required non-null, and equals, hashCode and toString are built from exactly these two fields and
 * nothing else.
 */
package com.evsatro.cloudikefiles.core.dto;

import kotlin.jvm.internal.Intrinsics;

/**
 * Move of path to destination. Only these two strings decide equality, so done and error are
 * ignored when comparing or hashing.
 */
public final class OperationMove extends Operation {
    private final String destination;
    private final String path;

    public String getPath() {
        return this.path;
    }

    /**
     * The null checks run after super(null) but before any field is assigned, so a rejected
     * argument throws before the object is usable.
     */
    public OperationMove(String path, String destination) {
        super(null);
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(destination, "destination");
        this.path = path;
        this.destination = destination;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof OperationMove) {
                OperationMove operationMove = (OperationMove) obj;
                // Direction matters: a move from a to b is not equal to one from b to a, and their
                // hashes 31*hash(a)+hash(b) and 31*hash(b)+hash(a) generally differ too.
                if (Intrinsics.areEqual(getPath(), operationMove.getPath()) && Intrinsics.areEqual(this.destination, operationMove.destination)) {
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
        // With both fields set, hash = 31 * path.hashCode() + destination.hashCode().
        int hashCode = (path != null ? path.hashCode() : 0) * 31;
        String str = this.destination;
        return hashCode + (str != null ? str.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "OperationMove(path=" + getPath() + ", destination=" + this.destination + ")";
    }
}
