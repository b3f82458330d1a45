/*
 * Status callback for PhotosHelper.downloadPhoto that logs each DownloadStatus and stores the
 * latest one in a shared ObjectRef. DownloadCompleteAction later reads that ref to find the path
 * of the downloaded file.
 */
package com.evsatro.evsatro.ui.photos.helper;

import com.evsatro.cloudikephotos.core.download.DownloadStatus;
import com.evsatro.logging.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

final class DownloadStatusHandler implements Function1<DownloadStatus, Unit> {
    final Ref.ObjectRef<DownloadStatus> statusRef;

    DownloadStatusHandler(Ref.ObjectRef<DownloadStatus> statusRef) {
        this.statusRef = statusRef;
    }

    @Override
    public Unit invoke(DownloadStatus downloadStatus) {
        onDownloadStatus(downloadStatus);
        return Unit.INSTANCE;
    }

    public final void onDownloadStatus(DownloadStatus downloadStatus) {
        // Each status replaces the previous one, so only the last emitted status is available when
        // the stream completes.
        this.statusRef.element = downloadStatus;
        Logger.getLogger().info("PhotosHelper", downloadStatus.toString());
    }
}
