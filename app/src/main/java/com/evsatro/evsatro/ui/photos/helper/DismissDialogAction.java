/*
 * Completion callback for PhotosHelper.downloadPhotos that closes the progress dialog when one was
 * shown, and does nothing when the dialog is null.
 */
package com.evsatro.evsatro.ui.photos.helper;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class DismissDialogAction implements Function0<Unit> {
    final AlertDialog dialog;

    DismissDialogAction(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Unit invoke() {
        dismiss();
        return Unit.INSTANCE;
    }

    public final void dismiss() {
        AlertDialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
