package com.evsatro.cloudikefiles.core.download;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.core.model.DownloadTask;

import io.realm.au;

/**
 * Sets status to DOWNLOADING and resets progress to 0. A retried task therefore does not show
 * progress from an earlier attempt.
 */
final class MarkDownloadingTransaction implements au.a_2 {
    final DownloadTask downloadTask;

    @Override
    public final void a(au realm) {
        downloadTask.setStatus(DownloadTask.DownloadStatus.DOWNLOADING.name());
        downloadTask.setProgress(0.0f);
        Logger2.getLogger().verbose(
                FileDownloader2.LOG_TAG,
                "File status changed: " + downloadTask
        );
    }

    MarkDownloadingTransaction(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }
}
