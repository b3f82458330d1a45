/*
 * Hosts a stack of child RateFragment screens in one container and keeps the toolbar in step with
 * whichever child is on top. showFragment replaces the container content and names back stack
 * entries, and popFragment and popToRoot unwind them. After every change, the back-stack listener
 * registered in onCreate resets currentFragment and calls updateToolbar. currentFragment is the
 * shared state that back presses, options menus and toolbar state are routed to. The controller
 * that draws the toolbar is looked up lazily from the activity, so updateToolbar does nothing
 * until an activity is present.
 */
package com.evsatro.evsatro.ui.base;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ApiConfig;
import com.evsatro.evsatro.RateFragment;
import com.evsatro.evsatro.ui.utils.ViewItem;

import java.util.List;

public abstract class FragmentsContainerBase extends RateFragment implements FragmentManager.OnBackStackChangedListener,
        RateFragment.Listener, FragmentNavigator {

    /**
     * Set from getBaseActivity once an activity exists and null until then; requireController
     * throws if it is still null when an activity is present.
     */
    private FragmentsContainerController controller;
    /**
     * The child currently shown, which receives back presses, menus and toolbar queries; it is
     * null until a child is shown or attaches.
     */
    protected RateFragment currentFragment;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // getActivity() may still be null here. requireController retries the lookup later.
        initController();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This is paired with the removal in onDestroy() so the listener is registered only once per
        // cycle.
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void showFragment(RateFragment fragment, boolean addToBackStack, String tag) {
        // Non-root entries are named by their future stack size, so with two entries already
        // stacked the new one is named "3", while every root entry is named ROOT. currentFragment
        // is set right after commit, before the asynchronous transaction has actually run.
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(getContainerId(), fragment, tag);
        if (addToBackStack) {
            // Root fragments get a named entry so popToRoot can find them
            String backStackName = null;
            if (fragment.isRootFragment()) {
                backStackName = "ROOT";
            }
            transaction.addToBackStack(backStackName == null ? String.valueOf(manager.getBackStackEntryCount() + 1) : backStackName);
        }
        transaction.commit();
        currentFragment = fragment;
    }

    /**
     * Returns false on an empty stack so onBackPressed reports the press as unhandled; otherwise
     * it schedules a pop and also removes currentFragment in a separate transaction.
     */
    public boolean popFragment() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() < 1) {
            return false;
        }
        manager.popBackStack();
        manager.beginTransaction().remove(currentFragment).commit();
        return true;
    }

    /**
     * With a ROOT entry, it pops everything above that entry and keeps the root (flag 0); without
     * one, a null name with the inclusive flag 1 clears the whole stack. The immediate form runs
     * the pop synchronously and returns its result, while the scheduled form always reports true.
     */
    public boolean popToRoot(boolean immediate) {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() < 1) {
            return false;
        }
        int findRootIndex = findRootIndex();
        if (findRootIndex >= 0) {
            if (immediate) {
                return manager.popBackStackImmediate(findRootIndex, 0);
            }
            manager.popBackStack(findRootIndex, 0);
            return true;
        } else if (immediate) {
            return manager.popBackStackImmediate(null, 1);
        } else {
            manager.popBackStack(null, 1);
            return true;
        }
    }

    /**
     * Scans from the top down, so the most recent ROOT entry wins. It returns the entry's id
     * rather than its position, because popToRoot passes it to the id-based popBackStack
     * overloads, and -1 means no root entry.
     */
    private int findRootIndex() {
        FragmentManager manager = getChildFragmentManager();
        for (int i = manager.getBackStackEntryCount() - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(i);
            if (entry.getName().equalsIgnoreCase("ROOT")) {
                return entry.getId();
            }
        }
        return -1;
    }

    @Override // com.evsatro.evsatro.ui.base.FragmentNavigator
    public void updateToolbar(boolean animate) {
        // Without getActivity() there is nothing to update and no controller can be found.
        if (getActivity() == null) {
            return;
        }
        requireController();
        this.controller.applyToolbar(getActionBarState(), animate);
    }

    /**
     * Also mutates the chosen ViewItem: previousPosition gets the navigation icon resource, and
     * applyToolbarConfig fills toolbarColors before the item is returned. Both base hooks return
     * null, so without overrides the result is null and updateToolbar hands null to the
     * controller.
     */
    @Override
    public ViewItem getActionBarState() {
        ViewItem viewItem;
        ViewItem viewItem2 = null;
        if (this.currentFragment != null) {
            // An empty stack takes its state from getRootActionBarState, and a deeper stack takes
            // it from the top fragment. A null result falls back to getDefaultActionBarState.
            if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                viewItem = getRootActionBarState();
            } else {
                viewItem = this.currentFragment.getActionBarState();
            }
        } else {
            viewItem = null;
        }
        if (viewItem == null) {
            viewItem2 = getDefaultActionBarState();
        } else {
            viewItem2 = viewItem;
        }
        if (viewItem2 != null) {
            viewItem2.previousPosition = getNavigationIconRes();
            applyToolbarConfig(viewItem2);
        }
        return viewItem2;
    }

    /**
     * The child gets the first chance, and only when there is no child or it declines does the
     * container pop its own stack.
     */
    @Override
    public boolean onBackPressed() {
        RateFragment rateFragment = this.currentFragment;
        if (rateFragment == null || !rateFragment.onBackPressed()) {
            return popFragment();
        }
        return true;
    }

    /**
     * Forwards menu creation only to a child that is currently added.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        RateFragment rateFragment = this.currentFragment;
        if (rateFragment != null && rateFragment.isAdded()) {
            this.currentFragment.onCreateOptionsMenu(menu, menuInflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        RateFragment rateFragment = this.currentFragment;
        if (rateFragment != null) {
            return rateFragment.onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Runs after every child stack change, so the toolbar follows the fragment now on top.
     */
    @Override
    public void onBackStackChanged() {
        this.currentFragment = getTopFragment();
        updateToolbar(true);
    }

    private void initController() {
        if (this.controller == null && getActivity() != null) {
            this.controller = getBaseActivity();
        }
    }

    /**
     * Retries the lookup first, since onActivityCreated may have run without an activity, and
     * throws if the controller still cannot be found.
     */
    private void requireController() {
        initController();
        if (this.controller == null) {
            throw new RuntimeException("IFragmentsContainerController not found!");
        }
    }

    /**
     * Subclass hook used when no child state is available; getRootActionBarState below is used
     * instead when the stack is empty.
     */
    protected ViewItem getDefaultActionBarState() {
        return null;
    }

    protected ViewItem getRootActionBarState() {
        return null;
    }

    /**
     * Children report attachment here, which makes the attaching child current and refreshes the
     * toolbar with animation.
     */
    @Override
    public void onAttach(RateFragment fragment) {
        this.currentFragment = fragment;
        updateToolbar(true);
    }

    @Override
    public void onDetach(RateFragment fragment) {

    }

    /**
     * Treats the last fragment in the child manager's list as the top one.
     */
    private RateFragment getTopFragment() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        return (RateFragment) fragments.get(fragments.size() - 1);
    }

    /**
     * Makes this container the listener of every non-null child, so every child must be a
     * RateFragment or the cast throws ClassCastException.
     */
    protected void attachChildListeners() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    ((RateFragment) fragment).setListener((RateFragment.Listener) this);
                }
            }
        }
    }

    private void applyToolbarConfig(ViewItem viewItem) {
        if (viewItem != null) {
            // customToolbarColors takes precedence, and the default icon is used only when it is null.
            if (viewItem.customToolbarColors != null) {
                viewItem.toolbarColors = viewItem.customToolbarColors;
            } else {
                viewItem.toolbarColors = ApiConfig.getDefaultIcon();
            }
        }
    }

}
