/*
 * Realm transaction, used as one shared instance, that returns every task whose status is ERROR or
 * DOWNLOADING to PENDING and logs the old status. The worker runs it once at start, so work that
 * an earlier run left mid-download or failed is picked up again.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.core.model.DownloadTask;

import io.realm.Realm;
import io.realm.RealmResults;

final class ResetPendingTransaction implements Realm.Transaction {
    public static final ResetPendingTransaction INSTANCE = new ResetPendingTransaction();

    @Override
    public final void execute(Realm realm) {
        RealmResults<DownloadTask> interrupted = realm.where(DownloadTask.class)
                .in("status",
                        new String[] {DownloadTask.DownloadStatus.ERROR.name(), DownloadTask.DownloadStatus.DOWNLOADING.name()}
                ).findAll();
        // Cancelled flags are not touched here, so cancelled tasks that are reset still stay out
        // of the worker's pending query.
        for (DownloadTask task: interrupted) {
            String prevStatus = task.getStatus();
            task.setStatus(DownloadTask.DownloadStatus.PENDING.name());
            Logger2.getLogger().debug(
                    FileDownloadWorker.LOG_TAG,
                    "FileDownloadModel status was reset from " + prevStatus + " to pending: " + task
            );
        }
    }
}
