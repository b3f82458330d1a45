/*
 * Container screen for the logbook. It inflates its layout and keeps a single logbook child
 * fragment in fragment_container under the tag logbook. Each time the view is created it either
 * creates that child or reuses the one the child fragment manager still holds. On resume it
 * records 0 as the last opened fragment in PreferencesStore.
 */
package com.evsatro.evsatro.ui.logbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evsatro.evsatro.RateFragment;
import com.evsatro.evsatro.ui.base.FragmentsContainerBase;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.work.PreferencesStore;
import com.telkomsel.cloudmax.R;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LogBookHomeFragment extends FragmentsContainerBase {

    public static final Companion Companion = new Companion(null);
    private HashMap viewCache;

    @Override
    public int getNavigationIconRes() {
        return 0;
    }

    @Override
    protected ViewItem getDefaultActionBarState() {
        // Starts from an empty ViewItem and sets only the title resource.
        ViewItem item = new ViewItem(null, false);
        item.titleRes = R.string.logbook__title;
        return item;
    }

    @Override
    public int getContainerId() {
        return R.id.fragment_container;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View root = inflater.inflate(R.layout.fragment_logbook_home, container, false);
        // After recreation the child manager can still hold the earlier child. Reusing it keeps a
        // second logbook fragment from being added.
        Fragment existing = this.getChildFragmentManager().findFragmentByTag("logbook");
        if (existing == null) {
            this.showFragment((RateFragment) LogBookFragment.Factory.newInstance(), false, "logbook");
        } else {
            // Adopts the found child as currentFragment before attachChildListeners runs.
            this.currentFragment = (RateFragment) existing;
            this.attachChildListeners();
        }

        Intrinsics.checkNotNullExpressionValue(root, "root");
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferencesStore prefs = PreferencesStore.getInstance(this.getContext());
        Intrinsics.checkNotNullExpressionValue(prefs, "Prefs.getInstance(context)");
        // Recorded on every resume, not only on the first showing.
        prefs.setLastOpenedFragment(0);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
