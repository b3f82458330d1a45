package com.evsatro.evsatro.ui.photos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.d;

import com.evsatro.evsatro.RateFragment;
import com.evsatro.evsatro.ui.base.FragmentsContainerBase;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.telkomsel.cloudmax.R;

public abstract class BaseRootFragment extends FragmentsContainerBase {
    /**
     * This is static, so every root fragment shares the file opened by the first caller. Both
     * subclasses return "ALBUM_PREF".
     */
    protected static SharedPreferences preferences = null;
    protected int currentTab = 0;

    protected String findRootIndex() {
        return null;
    }

    protected String getTabKey() {
        return null;
    }

    public abstract PhotosHelper.OwnerType markRatedAndHide();

    public abstract BasePhotosFragment shouldShowRate();

    @Override
    public int getContainerId() {
        return R.id.fragment_container;
    }

    @Override
    public int getNavigationIconRes() {
        return 0;
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    @Override
    public final View b(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_root, null);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        restoreFragment();
    }

    private void restoreFragment() {
        Fragment fragment = D().b("HOME");
        // requireController reads pendingState before it is cleared, so the new child receives it
        // exactly once.
        if (fragment == null || this.pendingState != null) {
            requireController();
            this.pendingState = null;
            return;
        }
        // A surviving child tagged "HOME" is reused instead of being recreated.
        this.currentFragment = (RateFragment) fragment;
        showStep3();
    }

    @Override
    public boolean isFullscreen() {
        return (this.currentFragment != null && this.currentFragment.isFullscreen()) || popFragment();
    }

    @Override
    public void Q() {
        super.Q();
    }

    public void requireController() {
        BasePhotosFragment fragment = shouldShowRate();
        fragment.saveAlbumType(markRatedAndHide());
        fragment.setPendingState(pendingState);
        // The "HOME" tag is the one restoreFragment searches for. Because the child is not added
        // to the back stack, it cannot be popped off.
        showFragment(fragment, false, "HOME");
    }

    public void saveTab() {
        d activity = x();
        if (activity != null) {
            if (preferences == null) {
                // Mode 0 is MODE_PRIVATE.
                preferences = activity.getSharedPreferences(findRootIndex(), 0);
            }
            preferences.edit().putInt(getTabKey(), currentTab).apply();
        }
    }
}
