/*
 * Realm transaction that moves a task to DOWNLOADING and sets its progress to zero. The worker
 * runs it at the start of every attempt and copy, so each retry restarts progress at 0.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.core.model.DownloadTask;

import io.realm.Realm;

final class MarkDownloadingTransaction implements Realm.Transaction {
    final DownloadTask downloadTask;

    @Override
    public final void execute(Realm realm) {
        downloadTask.setStatus(DownloadTask.DownloadStatus.DOWNLOADING.name());
        downloadTask.setProgress(0.0f);
        Logger2.getLogger().verbose(
                FileDownloadWorker.LOG_TAG,
                "File status changed: " + downloadTask
        );
    }

    MarkDownloadingTransaction(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }
}
