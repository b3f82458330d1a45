/*
 * RxJava success callback for the download status Single in FsOfflineUpdater.resolveConflict, run
 * on the updater's HandlerThread. It records the reported DownloadState in the shared holder, logs
 * it and releases the latch so the blocked updater thread can judge the result.
 */
package com.evsatro.cloudikefiles.core.offline;

import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.evsatro.logging.Logger2;

import io.reactivex.functions.Consumer;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

final class RetryDownloadResultConsumer<T> implements Consumer {
    @Override
    public final void accept(Object value) {
        this.onResult((OfflineFileDownload.DownloadState) value);
    }

    public final void onResult(OfflineFileDownload.DownloadState result) {
        // Stored before countDown; the waiting thread reads the holder only after await returns.
        this.resultRef.element = result;
        Logger2.getLogger().i("FsOfflineUpdater", "Download " + result + " for: remPath: " + this.item.getRemotePath() + "; localPath: " + this.item.getLocalPath());
        this.latch.countDown();
    }

    final Ref.ObjectRef resultRef;
    final SyncItem item;
    final CountDownLatch latch;

    RetryDownloadResultConsumer(Ref.ObjectRef resultRef, SyncItem item, CountDownLatch latch) {
        this.resultRef = resultRef;
        this.item = item;
        this.latch = latch;
    }
}
