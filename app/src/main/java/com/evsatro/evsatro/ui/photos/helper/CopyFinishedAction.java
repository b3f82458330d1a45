/*
 * Runs when a copy of photos into the personal timeline completes. It closes the optional progress
 * dialog and then reports success to the caller's callback.
 */
package com.evsatro.evsatro.ui.photos.helper;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

final class CopyFinishedAction implements Function0<Unit> {
    final AlertDialog dialog;
    final Function1<? super Boolean, Unit> onFinish;

    CopyFinishedAction(AlertDialog dialog, Function1<? super Boolean, Unit> onFinish) {
        this.dialog = dialog;
        this.onFinish = onFinish;
    }

    @Override
    public Unit invoke() {
        onCopyDone();
        return Unit.INSTANCE;
    }

    public final void onCopyDone() {
        AlertDialog dialog = this.dialog;
        // The dialog is null when PhotosHelper.copyPhotos runs in silent mode.
        if (dialog != null) {
            dialog.dismiss();
        }
        // This path always reports true. The failure path goes through a separate error handler.
        this.onFinish.invoke(Boolean.valueOf(true));
    }
}
