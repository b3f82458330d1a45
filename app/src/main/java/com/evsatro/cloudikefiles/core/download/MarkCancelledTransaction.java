/*
 * Realm transaction that sets a task's cancelled flag, which removes it from the worker's pending
 * query. It must run inside executeTransaction on the realm that owns the task.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.core.model.DownloadTask;

import io.realm.Realm;

final class MarkCancelledTransaction implements Realm.Transaction {
    final DownloadTask downloadTask;

    @Override
    public final void execute(Realm realm) {
        downloadTask.setCancelled(true);
        Logger2.getLogger().verbose(
                FileDownloadWorker.LOG_TAG,
                "File marked as cancelled: " + downloadTask
        );
    }

    MarkCancelledTransaction(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }
}
