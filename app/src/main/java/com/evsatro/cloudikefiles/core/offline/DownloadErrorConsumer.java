/*
 * RxJava error callback for the download status Single in FsOfflineUpdater.downloadFile. It runs
 * on the updater's HandlerThread, logs the failing item's paths, stores the throwable in the
 * shared reference and then releases the latch the updater thread is blocked on.
 */
package com.evsatro.cloudikefiles.core.offline;

import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.evsatro.logging.Logger2;

import io.reactivex.functions.Consumer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

final class DownloadErrorConsumer<T> implements Consumer {
    @Override
    public final void accept(Object value) {
        this.onError((Throwable) value);
    }

    public final void onError(Throwable error) {
        Logger2.getLogger().i("FsOfflineUpdater", "Download error detected for: remPath: " + this.item.getRemotePath() + "; localPath: " + this.item.getLocalPath(), error);
        // Set before countDown, so the thread woken by the latch already sees the error when it
        // checks the reference.
        this.errorRef.set(error);
        this.latch.countDown();
    }

    final SyncItem item;
    final AtomicReference errorRef;
    final CountDownLatch latch;

    DownloadErrorConsumer(SyncItem item, AtomicReference errorRef, CountDownLatch latch) {
        this.item = item;
        this.errorRef = errorRef;
        this.latch = latch;
    }
}
