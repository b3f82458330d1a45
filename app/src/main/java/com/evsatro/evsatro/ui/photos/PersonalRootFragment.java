/*
 * Supplies the hooks BaseRootFragment needs for the personal photos screen: owner type PERSONAL, a
 * ViewPagerFragment as home child, the toolbar title and where the selected tab is saved. When the
 * dashboard selects it, 1 is recorded as the last opened screen.
 */
package com.evsatro.evsatro.ui.photos;

import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.work.PreferencesStore;
import com.telkomsel.cloudmax.R;

public class PersonalRootFragment extends BaseRootFragment {
    @Override
    protected String getPrefsName() {
        return "ALBUM_PREF";
    }

    @Override
    protected String getTabKey() {
        // This key differs from the family screen's, so both tabs live in the same ALBUM_PREF file
        // without overwriting each other.
        return "EXTRA_ALBUM_TAB";
    }

    @Override
    protected ViewItem getDefaultActionBarState() {
        ViewItem item = new ViewItem(null, false);
        item.titleRes = R.string.sidemenu__item__photos;
        return item;
    }

    @Override
    public int getNavigationIconRes() {
        // This overrides the base value of 0.
        return -1;
    }

    @Override
    public void onSelected() {
        super.onSelected();
        // 1 matches the PERSONAL previousPosition in createPickerConfig.
        PreferencesStore.getInstance(getContext()).setLastOpenedFragment(1);
    }

    @Override
    public PhotosHelper.OwnerType getOwnerType() {
        return PhotosHelper.OwnerType.PERSONAL;
    }

    @Override
    public BasePhotosFragment createHomeFragment() {
        // Personal albums always open the pager; no creation step is needed.
        return new ViewPagerFragment();
    }
}
