/*
 * Immutable value object for one download request: a source path, a destination and a progress
 * float, all fixed at construction. The two strings are required non-null, and all three fields
 * feed equals, hashCode and toString, so updating progress means building a new object that no
 * longer matches the old one in a set or map.
 */
package com.evsatro.cloudikefiles.core.dto;

import kotlin.jvm.internal.Intrinsics;

/**
 * Download of path into destination. Progress is part of equality, so the same file at 0.5f and at
 * 0.75f gives two unequal objects with different hashes.
 */
public final class OperationDownload extends Operation {
    private final String destination;
    private final String path;
    private final float progress;

    public String getPath() {
        return this.path;
    }

    public final float getProgress() {
        return this.progress;
    }

    /**
     * The null checks throw on a null path or destination before any field is set; progress is
     * stored as given with no range check, so values outside 0..1 or NaN are kept.
     */
    public OperationDownload(String path, String destination, float progress) {
        super(null);
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(destination, "destination");
        this.path = path;
        this.destination = destination;
        this.progress = progress;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof OperationDownload) {
                OperationDownload operationDownload = (OperationDownload) obj;
                // Float.compare keeps NaN equal to itself, which matches floatToIntBits in
                // hashCode.
                if (Intrinsics.areEqual(getPath(), operationDownload.getPath()) && Intrinsics.areEqual(this.destination, operationDownload.destination) && Float.compare(this.progress, operationDownload.progress) == 0) {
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
        String str = this.destination;
        // With path hash p and destination hash d, a progress of 0.5f gives
        // 31*(31*p+d)+0x3F000000, the bit pattern of 0.5f; int arithmetic wraps silently on
        // overflow.
        return ((hashCode + (str != null ? str.hashCode() : 0)) * 31) + Float.floatToIntBits(this.progress);
    }

    @Override
    public final String toString() {
        return "OperationDownload(path=" + getPath() + ", destination=" + this.destination + ", progress=" + this.progress + ")";
    }
}
