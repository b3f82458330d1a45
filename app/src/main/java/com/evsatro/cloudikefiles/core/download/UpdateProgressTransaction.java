/*
 * Writes one precomputed progress value onto a download task inside a Realm transaction, then logs
 * the updated task at verbose level.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.core.model.DownloadTask;

import io.realm.Realm;

/**
 * Stores the 0 to 1 progress fraction. The downloader calls it once per 512,000 bytes crossed.
 */
final class UpdateProgressTransaction implements Realm.Transaction {
    final DownloadTask downloadTask;
    final float progress;

    @Override
    public final void execute(Realm realm) {
        // The value is stored as given, with no range check here, so any bound on the fraction
        // rests with the code that builds this transaction.
        downloadTask.setProgress(progress);
        Logger2.getLogger().verbose(
                FileDownloadWorker.LOG_TAG,
                "File progress changed: " + downloadTask
        );
    }

    UpdateProgressTransaction(DownloadTask downloadTask, float progress) {
        this.downloadTask = downloadTask;
        this.progress = progress;
    }
}
