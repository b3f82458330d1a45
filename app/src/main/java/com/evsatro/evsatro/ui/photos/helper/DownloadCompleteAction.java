/*
 * Completion callback for the single-photo download in PhotosHelper.downloadPhoto. It reads the
 * last status that DownloadStatusHandler stored in the shared statusRef, releases the helper's
 * download subscription and opens the downloaded file.
 */
package com.evsatro.evsatro.ui.photos.helper;

import androidx.appcompat.app.AlertDialog;

import com.evsatro.cloudikephotos.core.download.DownloadStatus;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

final class DownloadCompleteAction implements Function0<Unit> {
    final AlertDialog dialog;
    final OpenFileHandler openFileHandler;
    final Ref.ObjectRef<DownloadStatus> statusRef;

    DownloadCompleteAction(AlertDialog dialog, Ref.ObjectRef<DownloadStatus> statusRef, OpenFileHandler openFileHandler) {
        this.dialog = dialog;
        this.statusRef = statusRef;
        this.openFileHandler = openFileHandler;
    }

    @Override
    public Unit invoke() {
        onDownloadComplete();
        return Unit.INSTANCE;
    }

    public final void onDownloadComplete() {
        AlertDialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        // Clearing the stored subscription lets the next downloadPhoto call start without
        // disposing a finished stream.
        PhotosHelper.setDownloadSubscription(PhotosHelper.instance, null);
        // statusRef is still null when the stream completed without emitting any status. In that
        // case no file is opened.
        DownloadStatus downloadStatus = this.statusRef.element;
        if (downloadStatus != null) {
            List<String> photoPathList = downloadStatus.getPhotoPathList();
            if (photoPathList != null) {
                // Only the last path in the list is opened. downloadPhoto always requests exactly
                // one photo.
                this.openFileHandler.openFile(photoPathList.get(photoPathList.size() - 1));
            }
        }
    }
}
