/*
 * Handles a failed family-creation request: CreateFragment passes it to subscribeBy as the error
 * callback. It closes the progress dialog it was built with, shows a check-connection toast and
 * logs the throwable. invoke adapts the Kotlin Function1 call to onError and returns Unit.
 */
package com.evsatro.evsatro.ui.photos.family;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.evsatro.evsatro.tool.AppUtils;
import com.evsatro.logging.Logger2;
import com.telkomsel.cloudmax.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CreateErrorHandler extends Lambda<Unit> implements Function1<Throwable, Unit> {

    public final void onError(@NonNull Throwable it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // The dialog may be null, so it is dismissed only when present.
        if (dialog != null) {
            dialog.dismiss();
        }
        AppUtils.showToast(R.string.common__error__checkConnection__tryAgain);
        Logger2.getLogger().error("CreateFragment", "Family creation: failed", it);
    }

    @Override
    public Unit invoke(Throwable throwable) {
        onError(throwable);
        return Unit.INSTANCE;
    }

    CreateErrorHandler(AlertDialog dialog) {
        super(1);
        this.dialog = dialog;
    }

    final AlertDialog dialog;
}
