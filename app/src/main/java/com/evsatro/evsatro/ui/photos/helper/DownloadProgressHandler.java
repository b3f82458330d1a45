/*
 * Progress callback for the multi-photo download in PhotosHelper.downloadPhotos that turns
 * per-photo progress into one overall value on a 0 to 100 scale. The three IntRef holders are
 * created by the caller and shared across calls: the count of finished photos last seen, the last
 * scaled progress of the current photo, and the running total. Each call adds only the change
 * since the previous call, so the total grows as photos finish.
 */
package com.evsatro.evsatro.ui.photos.helper;

import android.widget.ProgressBar;

import com.evsatro.cloudikephotos.core.download.DownloadStatus;
import com.evsatro.logging.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

final class DownloadProgressHandler implements Function1<DownloadStatus, Unit> {
    final Ref.IntRef lastDownloadedCount;
    final Ref.IntRef lastPhotoProgress;
    final float photoWeight;
    final ProgressBar progressBar;
    final Ref.IntRef totalProgress;

    DownloadProgressHandler(Ref.IntRef lastDownloadedCount, Ref.IntRef lastPhotoProgress, float photoWeight, Ref.IntRef totalProgress, ProgressBar progressBar) {
        this.lastDownloadedCount = lastDownloadedCount;
        this.lastPhotoProgress = lastPhotoProgress;
        this.photoWeight = photoWeight;
        this.totalProgress = totalProgress;
        this.progressBar = progressBar;
    }

    @Override
    public Unit invoke(DownloadStatus downloadStatus) {
        onProgress(downloadStatus);
        return Unit.INSTANCE;
    }

    public final void onProgress(DownloadStatus downloadStatus) {
        // A changed finished-photo count means a new photo has started. Resetting its last
        // progress to 0 keeps the delta below from subtracting the previous photo's share.
        if (downloadStatus.getDownloadedPhotoCount() != this.lastDownloadedCount.element) {
            this.lastDownloadedCount.element = downloadStatus.getDownloadedPhotoCount();
            this.lastPhotoProgress.element = 0;
        }
        // progress of the current photo, scaled to its share of the whole batch
        int progress = (int) (100 * this.photoWeight * downloadStatus.getCurrentPhotoProgress());
        // Example with 4 photos (weight 0.25) and current progress 0.5: progress is (int)(100 *
        // 0.25 * 0.5) = 12. If the last value was 8, the total rises by 4. The int cast truncates,
        // so the total can end slightly below 100.
        this.totalProgress.element += progress - this.lastPhotoProgress.element;
        this.lastPhotoProgress.element = progress;
        ProgressBar progressBar = this.progressBar;
        // The progress bar is null when the dialog or its progressBar view was not found. The
        // total is still tracked.
        if (progressBar != null) {
            progressBar.setProgress(this.totalProgress.element);
        }
        Logger.getLogger().debug("PhotosHelper", "downloading " + downloadStatus.getDownloadedPhotoCount() + "/" + downloadStatus.getTotalPhotoCount() + " progress=" + downloadStatus.getCurrentPhotoProgress());
    }
}
