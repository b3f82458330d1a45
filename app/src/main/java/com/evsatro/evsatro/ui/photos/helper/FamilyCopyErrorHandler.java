/*
 * Error callback for PhotosHelper.copyPhotosToFamily. It handles stream errors, and it is also
 * invoked directly for a FamilyNotFoundException thrown while the copy is set up.
 */
package com.evsatro.evsatro.ui.photos.helper;

import androidx.appcompat.app.AlertDialog;

import com.evsatro.evsatro.tool.AppUtils;
import com.telkomsel.cloudmax.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Failure path of copyPhotosToFamily: dismisses the dialog and shows a connection error toast.
 */
final class FamilyCopyErrorHandler implements Function1<Throwable, Unit> {
    final AlertDialog dialog;

    FamilyCopyErrorHandler(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Unit invoke(Throwable error) {
        onFamilyCopyError(error);
        return Unit.INSTANCE;
    }

    public final void onFamilyCopyError(Throwable error) {
        AlertDialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        // Both failure kinds show the same connection message. Unlike copyPhotos, no result is
        // reported.
        AppUtils.showToast(R.string.common__error__checkConnection__tryAgain);
    }
}
