package com.evsatro.evsatro.ui.base;

import com.evsatro.evsatro.RateFragment;

/**
 * Navigation a container offers its children. For popToRoot, true means pop immediately and return
 * whether anything was popped.
 */
public interface FragmentNavigator {
    void showFragment(RateFragment rateFragment, boolean z, String str);

    int getContainerId();

    int getNavigationIconRes();

    boolean popFragment();

    boolean popToRoot(boolean z);

    void updateToolbar(boolean z);
}
