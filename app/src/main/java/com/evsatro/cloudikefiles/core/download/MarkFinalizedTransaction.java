package com.evsatro.cloudikefiles.core.download;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.core.model.DownloadTask;

import io.realm.au;

/**
 * Sets status to FINALIZED, the step after DONE. markErroneous leaves such tasks alone unless told
 * to ignore that.
 */
final class MarkFinalizedTransaction implements au.a_2 {
    final DownloadTask downloadTask;

    @Override
    public final void a(au realm) {
        downloadTask.setStatus(DownloadTask.DownloadStatus.FINALIZED.name());
        Logger2.getLogger().verbose(
                FileDownloader2.LOG_TAG,
                "File status changed: " + downloadTask
        );
    }

    MarkFinalizedTransaction(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }
}
