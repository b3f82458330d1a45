/*
 * Serves as the one-argument error callback for a content-fetch subscription: invoke forwards the
 * throwable to onContentError, which also logs it under the adapter's tag and returns Unit to
 * satisfy Function1.
 */
package com.evsatro.evsatro.ui.photos.preview;

import com.evsatro.evsatro.tool.AppUtils;
import com.evsatro.logging.Logger2;
import com.telkomsel.cloudmax.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Error handler for the video content fetch. It closes the progress dialog and shows a
 * check-connection toast.
 */
final class ContentErrorAction extends Lambda<Unit> implements Function1<Throwable, Unit> {
    final androidx.appcompat.app.AlertDialog dialog;

    @Override
    public Unit invoke(Throwable it) {
        onContentError(it);
        return Unit.INSTANCE;
    }

    public final void onContentError(Throwable it) {
        // A null dialog skips only the dismissal.
        if (dialog != null)
            dialog.dismiss();
        AppUtils.showToast(R.string.common__error__checkConnection__tryAgain);
        Logger2.getLogger().info("PreviewItemAdapter", "Error receiving PhotoItemContent", it);
    }

    ContentErrorAction(androidx.appcompat.app.AlertDialog dialog) {
        // The arity of 1 passed to Lambda matches the single Throwable argument of Function1.
        super(1);
        this.dialog = dialog;
    }
}
