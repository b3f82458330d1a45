/*
 * Serializable upload operation for one non-null path with a progress value, both fixed at
 * construction. Progress is part of its identity, so two snapshots of one upload at different
 * progress are distinct in sets and maps.
 */
package com.evsatro.cloudikefiles.core.dto;

import kotlin.jvm.internal.Intrinsics;

public final class OperationUpload extends Operation {
    private final String path;
    private final float progress;

    public String getPath() {
        return this.path;
    }

    public final float getProgress() {
        return this.progress;
    }

    public OperationUpload(String path, float progress) {
        super(null);
        Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
        this.progress = progress;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof OperationUpload) {
                OperationUpload operationUpload = (OperationUpload) obj;
                // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
                if (Intrinsics.areEqual(getPath(), operationUpload.getPath()) && Float.compare(this.progress, operationUpload.progress) == 0) {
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
        // Example: hash is path.hashCode() * 31 plus the raw float bits of progress, so 0.5 and
        // 0.25 on one path hash apart.
        return ((path != null ? path.hashCode() : 0) * 31) + Float.floatToIntBits(this.progress);
    }

    @Override
    public final String toString() {
        return "OperationUpload(path=" + getPath() + ", progress=" + this.progress + ")";
    }
}
