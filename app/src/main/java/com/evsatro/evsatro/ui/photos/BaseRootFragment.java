/*
 * Root container for a photos section. It shows a home child fragment chosen by the subclass under
 * the tag HOME, and when the view is recreated it reattaches the existing child unless a saved
 * state has to be handed over. Back presses go to the current child first and then pop the
 * container's stack. The selected tab index is persisted in SharedPreferences under a file name
 * and key the subclass provides.
 */
package com.evsatro.evsatro.ui.photos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evsatro.evsatro.RateFragment;
import com.evsatro.evsatro.ui.base.FragmentsContainerBase;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.telkomsel.cloudmax.R;

public abstract class BaseRootFragment extends FragmentsContainerBase {
    /**
     * Static, so it is opened once with the first caller's getPrefsName and then shared by every
     * root fragment instance and subclass.
     */
    protected static SharedPreferences preferences = null;
    /**
     * The last tab loaded or set, and the value saveTab writes.
     */
    protected int currentTab = 0;

    /**
     * Subclasses that use loadTab or saveTab override this and getTabKey to name their file and
     * key.
     */
    protected String getPrefsName() {
        return null;
    }

    protected String getTabKey() {
        return null;
    }

    public abstract PhotosHelper.OwnerType getOwnerType();

    public abstract BasePhotosFragment createHomeFragment();

    @Override
    public int getContainerId() {
        return R.id.fragment_container;
    }

    @Override
    public int getNavigationIconRes() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dashboard hands the screen's state (ViewPagerFragment.createArguments) as arguments.
        if (savedInstanceState == null) setSavedState(getArguments());
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_root, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        restoreFragment();
    }

    private void restoreFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("HOME");
        // showHomeFragment reads savedState before it is cleared, so the new child receives it
        // exactly once.
        if (fragment == null || this.savedState != null) {
            showHomeFragment();
            this.savedState = null;
            return;
        }
        this.currentFragment = (RateFragment) fragment;
        attachChildListeners();
    }

    @Override
    public boolean onBackPressed() {
        // The child handles back first, and only if it declines is the container's back stack
        // popped.
        return (this.currentFragment != null && this.currentFragment.onBackPressed()) || popFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void showHomeFragment() {
        BasePhotosFragment fragment = createHomeFragment();
        // The owner type is written into the child's arguments before it is shown, so its onCreate
        // reads the right type.
        fragment.saveAlbumType(getOwnerType());
        fragment.setSavedState(savedState);
        showFragment(fragment, false, "HOME");
    }

    /** Called by the dashboard when its side menu selects this screen. */
    public void onSelected() {
    }

    /** The tab stored by saveTab, 0 when none is. */
    public int loadTab() {
        FragmentActivity activity = getActivity();
        // When detached, the last cached value is returned without reading preferences.
        if (activity != null) {
            if (preferences == null) {
                preferences = activity.getSharedPreferences(getPrefsName(), 0);
            }
            currentTab = preferences.getInt(getTabKey(), 0);
        }
        return currentTab;
    }

    public void saveTab() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (preferences == null) {
                preferences = activity.getSharedPreferences(getPrefsName(), 0);
            }
            // A detached fragment saves nothing, and apply() writes asynchronously.
            preferences.edit().putInt(getTabKey(), currentTab).apply();
        }
    }
}
