/*
 * Immutable snapshot of an upload: destination path, progress, done and cancelled flags, an
 * optional error and the count of files left. All six fields take part in equals, hashCode and
 * toString, so two snapshots with the same values compare equal.
 */
package com.evsatro.cloudikefiles.core.upload.events;

import java.util.Objects;

public final class UploaderEvent {
    private final String destPath;
    private final float progress;
    private final boolean isDone;
    private final boolean isCancelled;
    private final Throwable error;
    private final int filesLeft;
    
    public UploaderEvent(String destPath, float progress, boolean isDone, boolean isCancelled, Throwable error, int filesLeft) {
        super();
        this.destPath = destPath;
        this.progress = progress;
        this.isDone = isDone;
        this.isCancelled = isCancelled;
        this.error = error;
        this.filesLeft = filesLeft;
    }
    
    @java.lang.Override()
    public boolean equals(@org.jetbrains.annotations.Nullable()
    java.lang.Object other) {
        if (this != other) {
            if (other instanceof UploaderEvent) {
                UploaderEvent event = (UploaderEvent) other;
                // Progress uses Float.compare, so NaN matches NaN while 0.0f and -0.0f differ. The
                // error matches only if Throwable.equals does, which is instance identity unless a
                // subclass overrides it.
                if (Objects.equals(destPath, event.destPath) && Float.compare(progress, event.progress) == 0
                        && isDone == event.isDone && isCancelled == event.isCancelled
                        && Objects.equals(error, event.error) && filesLeft == event.filesLeft) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    @java.lang.Override()
    public int hashCode() {
        // Folds the fields with multiplier 31, and floatToIntBits agrees with Float.compare in
        // equals. Example: null path, progress 0, done, not cancelled, no error and 2 files left
        // give 0, 1, 31, 961, then 29793.
        int result = (destPath != null ? destPath.hashCode() : 0) * 31 + Float.floatToIntBits(progress);
        result = result * 31 + (isDone ? 1 : 0);
        result = result * 31 + (isCancelled ? 1 : 0);
        result = result * 31 + (error != null ? error.hashCode() : 0);
        return result * 31 + filesLeft;
    }
    
    @java.lang.Override()
    public java.lang.String toString() {
        return "UploaderEvent(destPath=" + destPath + ", progress=" + progress + ", isDone=" + isDone + ", isCancelled="
                + isCancelled + ", error=" + error + ", filesLeft=" + filesLeft + ")";
    }
}
