/*
 * Realm transaction that records a finished download. It sets progress to 1.0, status to DONE,
 * downloadedAt to the current wall-clock time in milliseconds, and the size it was given. The
 * worker passes the size from the link response or from the offline copy.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.core.model.DownloadTask;

import io.realm.Realm;

final class MarkDoneTransaction implements Realm.Transaction {
    final DownloadTask downloadTask;
    final long size;

    @Override
    public final void execute(Realm realm) {
        downloadTask.setProgress(1.0f);
        downloadTask.setStatus(DownloadTask.DownloadStatus.DONE.name());
        downloadTask.setDownloadedAt(System.currentTimeMillis());
        downloadTask.setSize(size);
        Logger2.getLogger().verbose(
                FileDownloadWorker.LOG_TAG,
                "File status changed: " + downloadTask
        );
    }

    MarkDoneTransaction(DownloadTask downloadTask, long size) {
        this.downloadTask = downloadTask;
        this.size = size;
    }
}
