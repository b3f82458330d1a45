/*
 * Wraps cancelling a download as a Kotlin no-argument callback. invoke calls cancelOperation and
 * returns Unit. PhotosHelper passes it as the cancel action of its download progress dialogs.
 */
package com.evsatro.evsatro.ui.photos.helper;

import com.evsatro.cloudikephotos.core.timeline.OperationDownloadPhotos;
import com.evsatro.cloudikephotos.core.timeline.PhotoTimeline;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Cancels the download through the timeline source, using the operation's id.
 */
final class CancelOperationAction implements Function0<Unit> {
    final OperationDownloadPhotos operation;
    final PhotoTimeline timeline;

    CancelOperationAction(PhotoTimeline photoTimeline, OperationDownloadPhotos operationDownloadPhotos) {
        this.timeline = photoTimeline;
        this.operation = operationDownloadPhotos;
    }

    @Override
    public Unit invoke() {
        cancelOperation();
        return Unit.INSTANCE;
    }

    public final void cancelOperation() {
        // The operation id is read when the cancel runs, and the timeline's cache disposes that
        // operation.
        this.timeline.getCache().dispose(this.operation.getOperationId());
    }
}
