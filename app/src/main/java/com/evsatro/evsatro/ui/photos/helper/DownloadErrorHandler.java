/*
 * Error callback for the multi-photo save in PhotosHelper.downloadPhotos. It is paired with
 * DismissDialogAction for completion and DownloadProgressHandler for progress. invoke delegates to
 * onDownloadError and returns Unit.
 */
package com.evsatro.evsatro.ui.photos.helper;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.evsatro.evsatro.ui.DialogUtils;
import com.evsatro.logging.Logger;
import com.telkomsel.cloudmax.R;

import java.net.UnknownHostException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * On failure, dismisses the progress dialog and logs the error. Only an UnknownHostException shows
 * a connection dialog. Other errors are not shown to the user.
 */
final class DownloadErrorHandler implements Function1<Throwable, Unit> {
    final Activity activity;
    final AlertDialog dialog;

    DownloadErrorHandler(AlertDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public Unit invoke(Throwable error) {
        onDownloadError(error);
        return Unit.INSTANCE;
    }

    public final void onDownloadError(Throwable error) {
        AlertDialog dialog = this.dialog;
        // The dialog is dismissed first, so the progress UI closes whatever the error type.
        if (dialog != null) {
            dialog.dismiss();
        }
        // Every error is logged under the PhotosHelper tag, including the one that also gets a
        // dialog.
        Logger.getLogger().error("PhotosHelper", "downloadPhotos error", error);
        if (error instanceof UnknownHostException) {
            DialogUtils.DialogFactory dialogFactory = DialogUtils.factory;
            Activity activity = this.activity;
            // The message text comes from the activity's resources and is shown with an OK button.
            dialogFactory.showMessageDialog(activity, activity.getString(R.string.common__error__checkConnection__tryAgain), null, R.string.common__action__ok);
        }
    }
}
