/*
 * Completion callback for the copy in PhotosHelper.copyPhotosToFamily. invoke runs
 * onFamilyCopyDone and returns Unit, as the Kotlin Function0 type requires.
 */
package com.evsatro.evsatro.ui.photos.helper;

import androidx.appcompat.app.AlertDialog;

import com.evsatro.evsatro.tool.AppUtils;
import com.telkomsel.cloudmax.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Success path of copyPhotosToFamily: dismisses the dialog and shows a done toast.
 */
final class CopyDoneAction implements Function0<Unit> {
    final AlertDialog dialog;

    CopyDoneAction(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Unit invoke() {
        onFamilyCopyDone();
        return Unit.INSTANCE;
    }

    public final void onFamilyCopyDone() {
        AlertDialog dialog = this.dialog;
        // A null dialog is skipped, and the done toast is still shown.
        if (dialog != null) {
            dialog.dismiss();
        }
        AppUtils.showToast(R.string.common__action__done);
    }
}
