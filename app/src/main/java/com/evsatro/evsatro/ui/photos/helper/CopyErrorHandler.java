/*
 * Error callback for PhotosHelper.copyPhotos. It is built with the same dialog and onFinish as the
 * success action. The dialog is null when silent, because copyPhotos then shows no progress
 * dialog. invoke delegates to onCopyError.
 */
package com.evsatro.evsatro.ui.photos.helper;

import androidx.appcompat.app.AlertDialog;

import com.evsatro.evsatro.tool.AppUtils;
import com.telkomsel.cloudmax.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Failure path of copyPhotos: dismisses the dialog, shows a toast unless silent, and always
 * reports false.
 */
final class CopyErrorHandler implements Function1<Throwable, Unit> {
    final AlertDialog dialog;
    final Function1<? super Boolean, Unit> onFinish;
    final boolean silent;

    CopyErrorHandler(AlertDialog dialog, boolean silent, Function1<? super Boolean, Unit> onFinish) {
        this.dialog = dialog;
        this.silent = silent;
        this.onFinish = onFinish;
    }

    @Override
    public Unit invoke(Throwable error) {
        onCopyError(error);
        return Unit.INSTANCE;
    }

    public final void onCopyError(Throwable error) {
        AlertDialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        // A stream error shows the connection message. The FamilyNotFoundException branch in
        // copyPhotos shows the default error instead.
        if (!this.silent) {
            AppUtils.showToast(R.string.common__error__checkConnection__tryAgain);
        }
        // This runs on every error, silent or not, so the caller always gets exactly one result.
        this.onFinish.invoke(Boolean.valueOf(false));
    }
}
