/*
 * Immutable value object describing one progress report for a download from a source path to a
 * destination path. It holds the progress fraction, done and cancelled flags, an optional error
 * and the count of files still left. Its equals, hashCode and toString compare, hash and print all
 * seven fields, so two events with equal field values are interchangeable as map keys or in
 * de-duplication.
 */
package com.evsatro.cloudikefiles.core.download.event;

import kotlin.jvm.internal.Intrinsics;

public final class DownloaderEvent {
    private final String destPath;
    private final String sourcePath;
    private final float progress;
    private final boolean done;
    private final boolean cancelled;
    private final Throwable error;
    private final int filesLeft;

    /**
     * Both paths must be non-null and the check throws before any field is set; error may be null.
     */
    public DownloaderEvent(String destPath, String sourcePath, float progress, boolean isDone, boolean isCancelled, Throwable error, int filesLeft) {
        Intrinsics.checkNotNullParameter(destPath, "destPath");
        Intrinsics.checkNotNullParameter(sourcePath, "sourcePath");
        this.destPath = destPath;
        this.sourcePath = sourcePath;
        this.progress = progress;
        this.done = isDone;
        this.cancelled = isCancelled;
        this.error = error;
        this.filesLeft = filesLeft;
    }

    @Override
    public final boolean equals(Object obj) {
        // Progress is compared with Float.compare, so NaN equals NaN but 0.0 and -0.0 differ.
        if (this != obj) {
            if (obj instanceof DownloaderEvent) {
                DownloaderEvent downloaderEvent = (DownloaderEvent) obj;
                if (Intrinsics.areEqual(this.destPath, downloaderEvent.destPath) && Intrinsics.areEqual(this.sourcePath, downloaderEvent.sourcePath) && Float.compare(this.progress, downloaderEvent.progress) == 0 && this.done == downloaderEvent.done && this.cancelled == downloaderEvent.cancelled && Intrinsics.areEqual(this.error, downloaderEvent.error) && this.filesLeft == downloaderEvent.filesLeft) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String str = this.destPath;
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.sourcePath;
        // Each field is folded in as hash * 31 + fieldHash; a null path adds 0 and progress adds
        // its raw float bits.
        hashCode = (((hashCode + (str2 != null ? str2.hashCode() : 0)) * 31) + Float.floatToIntBits(this.progress)) * 31;
        boolean z = this.done;
        // Each flag adds 1 when true and 0 when false: done=true, cancelled=false adds 1 at its
        // step and then 0 at the next.
        boolean z2 = true;
        if (z) {
            z = true;
        }
        hashCode = (hashCode + (z ? 1 : 0)) * 31;
        z = this.cancelled;
        if (!z) {
            z2 = z;
        }
        hashCode = (hashCode + (z2 ? 1 : 0)) * 31;
        Throwable th = this.error;
        return ((hashCode + (th != null ? th.hashCode() : 0)) * 31) + this.filesLeft;
    }

    @Override
    public final String toString() {
        // Prints the flags under the names isDone and isCancelled, as the constructor parameters
        // are named.
        return "DownloaderEvent(destPath=" + this.destPath + ", sourcePath=" + this.sourcePath + ", progress=" + this.progress + ", isDone=" + this.done + ", isCancelled=" + this.cancelled + ", error=" + this.error + ", filesLeft=" + this.filesLeft + ")";
    }
}
