package com.evsatro.evsatro.ui.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evsatro.evsatro.RateFragment;
import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.ui.base.FragmentsContainerBase;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.telkomsel.cloudmax.R;

import java.util.HashMap;

public final class ContactsRootFragment extends FragmentsContainerBase {
    private HashMap viewCache;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils2.ensureLocale();
        return inflater.inflate(R.layout.fragment_root, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        restoreHomeFragment();
    }

    // Reuses the home fragment kept by the child fragment manager, otherwise adds a new one
    private final void restoreHomeFragment() {
        // This tag must match the one showHomeFragment passes to showFragment, or a recreated
        // view never finds the kept fragment and adds a second home fragment.
        Fragment homeFragment = getChildFragmentManager().findFragmentByTag("BACKUP_HOME");
        if (homeFragment != null) {
            // Whatever fragment is kept under this tag must be a RateFragment, otherwise this cast
            // throws ClassCastException.
            this.currentFragment = (RateFragment) homeFragment;
            attachChildListeners();
            return;
        }
        showHomeFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferencesStore prefs = ConnectionManager.getPrefs();
        // The same 3 is used as previousPosition in getDefaultActionBarState and in the
        // ProgressBaseFragment toolbar config.
        prefs.setLastOpenedFragment(3);
    }

    @Override
    protected ViewItem getDefaultActionBarState() {
        ViewItem conf = new ViewItem(null, false);
        conf.titleRes = R.string.sidemenu__item__contacts;
        conf.previousPosition = 3;
        return conf;
    }

    private final void showHomeFragment() {
        showFragment(new ContactsHomeFragment(), false, "BACKUP_HOME");
    }

    @Override
    public boolean onBackPressed() {
        if (this.currentFragment == null || !this.currentFragment.onBackPressed()) {
            return popFragment();
        }
        return true;
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public int getContainerId() {
        return R.id.fragment_container;
    }

    @Override
    public int getNavigationIconRes() {
        return -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
