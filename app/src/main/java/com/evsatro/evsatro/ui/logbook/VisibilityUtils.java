/*
 * Shows or removes a view: true sets View.VISIBLE, and false sets View.GONE, which also frees its
 * layout space.
 */
package com.evsatro.evsatro.ui.logbook;

import android.view.View;

public final class VisibilityUtils {

    private static final void applyVisibility(View view, boolean visible) {
        view.setVisibility(visible ? 0 : 8);
    }

    public static final void setVisible(View view, boolean visible) {
        applyVisibility(view, visible);
    }
}
