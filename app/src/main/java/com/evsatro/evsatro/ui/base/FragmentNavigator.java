/*
 * Contract for a host that swaps RateFragment screens in one container, unwinds its back stack and
 * refreshes the toolbar.
 */
package com.evsatro.evsatro.ui.base;

import com.evsatro.evsatro.RateFragment;

public interface FragmentNavigator {
    void showFragment(RateFragment fragment, boolean addToBackStack, String tag);

    int getContainerId();

    int getNavigationIconRes();

    boolean popFragment();

    boolean popToRoot(boolean immediate);

    void updateToolbar(boolean animate);
}
