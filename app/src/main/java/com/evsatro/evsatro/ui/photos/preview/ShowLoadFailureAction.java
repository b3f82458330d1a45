/*
 * Switches a page into its load-failed state by hiding the spinner and showing the failure text.
 * Missing items, null requests and Glide errors all use it.
 */
package com.evsatro.evsatro.ui.photos.preview;

import com.telkomsel.cloudmax.R;
import android.view.View;

import com.evsatro.evsatro.ui.utils.SpinnerImageView;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.evsatro.ui.view.FontTextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ShowLoadFailureAction extends Lambda<Unit> implements Function0<Unit> {
    final View view;

    @Override
    public final Unit invoke() {
        View root = view;
        // A root that is null, detached or hidden is left unchanged.
        if (root != null && root.isShown()) {
            SpinnerImageView progressBar = root.findViewById(R.id.progress_bar);
            ViewUtilsKt.setVisible(progressBar, false);

            FontTextView failedToLoad = root.findViewById(R.id.img_failed_to_load);
            ViewUtilsKt.setVisible(failedToLoad, true);
        }
        return Unit.INSTANCE;
    }

    ShowLoadFailureAction(View view) {
        super(0);
        this.view = view;
    }
}
