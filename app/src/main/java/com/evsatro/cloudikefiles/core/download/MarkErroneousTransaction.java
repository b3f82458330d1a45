/*
 * Realm transaction that sets a task's status to ERROR. This takes the task out of the pending
 * queue until ResetPendingTransaction returns it to PENDING when the next worker starts. Progress
 * is left as it was.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.core.model.DownloadTask;

import io.realm.Realm;

final class MarkErroneousTransaction implements Realm.Transaction {
    final DownloadTask downloadTask;

    @Override
    public final void execute(Realm realm) {
        downloadTask.setStatus(DownloadTask.DownloadStatus.ERROR.name());
        Logger2.getLogger().warning(
                FileDownloadWorker.LOG_TAG,
                "File status changed to erroneous: " + downloadTask
        );
    }

    MarkErroneousTransaction(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }
}
