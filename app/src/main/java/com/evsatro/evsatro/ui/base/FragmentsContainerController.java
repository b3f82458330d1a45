/*
 * Applies a ViewItem toolbar configuration, with or without animation.
 */
package com.evsatro.evsatro.ui.base;

import com.evsatro.evsatro.ui.utils.ViewItem;

public interface FragmentsContainerController {
    void applyToolbar(ViewItem viewToolbarConfig, boolean animated);
}
