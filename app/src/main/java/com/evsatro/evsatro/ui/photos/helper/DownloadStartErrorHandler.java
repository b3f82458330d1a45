/*
 * Error callback for the single-photo download stream in PhotosHelper.downloadPhoto. It runs for
 * any error on that stream, not only at start. It shows a check-your-connection toast, closes the
 * progress dialog and releases the helper's download subscription so that a later download can
 * start.
 */
package com.evsatro.evsatro.ui.photos.helper;

import androidx.appcompat.app.AlertDialog;

import com.evsatro.evsatro.tool.AppUtils;
import com.telkomsel.cloudmax.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class DownloadStartErrorHandler implements Function1<Throwable, Unit> {
    final AlertDialog dialog;

    DownloadStartErrorHandler(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Unit invoke(Throwable error) {
        onDownloadStartError(error);
        return Unit.INSTANCE;
    }

    public final void onDownloadStartError(Throwable error) {
        AppUtils.showToast(R.string.common__error__checkConnection__tryAgain);
        AlertDialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        PhotosHelper.setDownloadSubscription(PhotosHelper.instance, null);
    }
}
