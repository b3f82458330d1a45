/*
 * RxJava success callback for the upload status Single in FsOfflineUpdater.uploadFile, run on the
 * updater's HandlerThread. It records the reported UploadResult in the shared holder, logs it and
 * releases the latch so the blocked updater thread can judge it.
 */
package com.evsatro.cloudikefiles.core.offline;

import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.evsatro.logging.Logger2;

import io.reactivex.functions.Consumer;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

final class UploadResultConsumer<T> implements Consumer {
    @Override
    public final void accept(Object value) {
        this.onResult((UploadStatusSource.UploadResult) value);
    }

    public final void onResult(UploadStatusSource.UploadResult result) {
        // Stored before countDown; the waiting thread reads the holder only after await returns.
        this.resultRef.element = result;
        Logger2.getLogger().i("FsOfflineUpdater", "Upload " + result + " for: remPath: " + this.item.getRemotePath() + "; localPath: " + this.item.getLocalPath());
        this.latch.countDown();
    }

    final Ref.ObjectRef resultRef;
    final SyncItem item;
    final CountDownLatch latch;

    UploadResultConsumer(Ref.ObjectRef resultRef, SyncItem item, CountDownLatch latch) {
        this.resultRef = resultRef;
        this.item = item;
        this.latch = latch;
    }
}
