/*
 * Immutable snapshot of a multi-photo download: how many photos there are, how many have finished,
 * the fractional progress of the photo in flight, and the paths collected so far. New states are
 * built through copy or copy$default rather than by mutation. equals and hashCode compare all four
 * values, so two snapshots with the same numbers and the same path list are interchangeable.
 */
package com.evsatro.cloudikephotos.core.download;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class DownloadStatus {
    private final int totalPhotoCount;
    private final int downloadedPhotoCount;
    private final float currentPhotoProgress;
    /**
     * Holds the list reference exactly as passed to the constructor, so getPhotoPathList returns
     * the caller's own list.
     */
    private final List<String> photoPathList;

    public final int getTotalPhotoCount() {
        return this.totalPhotoCount;
    }

    public final int getDownloadedPhotoCount() {
        return this.downloadedPhotoCount;
    }

    public final float getCurrentPhotoProgress() {
        return this.currentPhotoProgress;
    }

    @NotNull
    public final List<String> getPhotoPathList() {
        return this.photoPathList;
    }

    public DownloadStatus(int totalPhotoCount, int downloadedPhotoCount, float currentPhotoProgress, @NotNull List<String> photoPathList) {
        super();
        // A null list fails here with an exception naming the parameter, so later methods can read
        // the field without null handling.
        Intrinsics.checkNotNullParameter((Object) photoPathList, "photoPathList");
        this.totalPhotoCount = totalPhotoCount;
        this.downloadedPhotoCount = downloadedPhotoCount;
        this.currentPhotoProgress = currentPhotoProgress;
        this.photoPathList = photoPathList;
    }

    @NotNull
    public final DownloadStatus copy(int totalPhotoCount, int downloadedPhotoCount, float currentPhotoProgress, @NotNull List<String> photoPathList) {
        Intrinsics.checkNotNullParameter((Object) photoPathList, "photoPathList");
        return new DownloadStatus(totalPhotoCount, downloadedPhotoCount, currentPhotoProgress, photoPathList);
    }

    /**
     * Each set bit in mask discards the matching argument and keeps this instance's value instead:
     * 1 for totalPhotoCount, 2 for downloadedPhotoCount, 4 for currentPhotoProgress and 8 for
     * photoPathList. For example, mask 13 (1+4+8) keeps everything except downloadedPhotoCount,
     * which is taken from the argument. The trailing obj argument is never read.
     */
    public static DownloadStatus copy$default(DownloadStatus status, int totalPhotoCount, int downloadedPhotoCount, float currentPhotoProgress, List photoPathList, int mask, Object obj) {
        if ((mask & 1) != 0) {
            totalPhotoCount = status.totalPhotoCount;
        }

        if ((mask & 2) != 0) {
            downloadedPhotoCount = status.downloadedPhotoCount;
        }

        if ((mask & 4) != 0) {
            currentPhotoProgress = status.currentPhotoProgress;
        }

        if ((mask & 8) != 0) {
            photoPathList = status.photoPathList;
        }

        return status.copy(totalPhotoCount, downloadedPhotoCount, currentPhotoProgress, photoPathList);
    }

    @NotNull
    @Override
    public String toString() {
        return "DownloadStatus(totalPhotoCount=" + this.totalPhotoCount + ", downloadedPhotoCount=" + this.downloadedPhotoCount + ", currentPhotoProgress=" + this.currentPhotoProgress + ", photoPathList=" + this.photoPathList + ")";
    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier fold in field order. Example: counts 10 and 3, progress 0.0f and an
        // empty list give ((10*31+3)*31+0)*31+1 = 300794, since an empty List hashes to 1.
        return ((this.totalPhotoCount * 31 + this.downloadedPhotoCount) * 31 + Float.floatToIntBits(this.currentPhotoProgress)) * 31 + (this.photoPathList != null ? this.photoPathList.hashCode() : 0);
    }

    @Override
    public boolean equals(@org.jetbrains.annotations.Nullable Object other) {
        if (this != other) {
            if (other instanceof DownloadStatus) {
                DownloadStatus that = (DownloadStatus) other;
                // Float.compare makes NaN progress equal to NaN and 0.0f different from -0.0f,
                // which matches the floatToIntBits hash.
                if (this.totalPhotoCount == that.totalPhotoCount && this.downloadedPhotoCount == that.downloadedPhotoCount && Float.compare(this.currentPhotoProgress, that.currentPhotoProgress) == 0 && Intrinsics.areEqual(this.photoPathList, that.photoPathList)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
