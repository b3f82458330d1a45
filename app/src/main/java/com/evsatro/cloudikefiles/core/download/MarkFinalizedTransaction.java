/*
 * Realm transaction that sets status FINALIZED. The worker runs it only after copying an offline
 * file, about half a second after marking the task DONE. Progress and other fields are left
 * untouched.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.core.model.DownloadTask;

import io.realm.Realm;

final class MarkFinalizedTransaction implements Realm.Transaction {
    final DownloadTask downloadTask;

    @Override
    public final void execute(Realm realm) {
        downloadTask.setStatus(DownloadTask.DownloadStatus.FINALIZED.name());
        Logger2.getLogger().verbose(
                FileDownloadWorker.LOG_TAG,
                "File status changed: " + downloadTask
        );
    }

    MarkFinalizedTransaction(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }
}
