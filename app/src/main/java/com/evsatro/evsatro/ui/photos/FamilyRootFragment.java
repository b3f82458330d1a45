/*
 * Family-photos root. It shows ViewPagerFragment when a family id exists and CreateFragment
 * otherwise, and a custom toolbar config can override the default title until a family exists.
 */
package com.evsatro.evsatro.ui.photos;

import android.os.Handler;
import android.os.Looper;

import com.evsatro.evsatro.ui.photos.family.CreateFragment;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.work.PreferencesStore;
import com.telkomsel.cloudmax.R;

import kotlin.Unit;

public class FamilyRootFragment extends BaseRootFragment {
    private ViewItem customConfig = null;

    @Override
    protected ViewItem getRootActionBarState() {
        // A custom toolbar config applies until createHomeFragment finds a family id and clears it.
        if (customConfig != null) {
            return customConfig;
        }
        return super.getRootActionBarState();
    }

    @Override
    protected ViewItem getDefaultActionBarState() {
        ViewItem item = new ViewItem(null, false);
        item.titleRes = R.string.sidemenu__item__familyPhotos;
        return item;
    }

    public void applyToolbarConfig(ViewItem config) {
        customConfig = config;
    }

    @Override
    protected String getPrefsName() {
        return "ALBUM_PREF";
    }

    @Override
    protected String getTabKey() {
        return "EXTRA_FAMILY_ALBUM_TAB";
    }

    @Override
    public void onSelected() {
        super.onSelected();
        // Records 5 as the last opened fragment.
        PreferencesStore.getInstance(getContext()).setLastOpenedFragment(5);
        // The family left, revoked or deleted (live events): the screen shows the creation screen again
        PhotosHelper.instance.setOnReset(() -> {
            // Posting runs showHomeFragment on the main thread, where createHomeFragment evaluates
            // hasFamilyId again.
            new Handler(Looper.getMainLooper()).post(this::showHomeFragment);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops the shared PhotosHelper from calling back into a destroyed
        // fragment.
        PhotosHelper.instance.setOnReset(null);
        super.onDestroy();
    }

    @Override
    public PhotosHelper.OwnerType getOwnerType() {
        return PhotosHelper.OwnerType.FAMILY;
    }

    @Override
    public BasePhotosFragment createHomeFragment() {
        if (PhotosHelper.hasFamilyId()) {
            // Once a family exists the custom config is dropped, so getRootActionBarState falls
            // back to the superclass state.
            customConfig = null;
            return new ViewPagerFragment();
        }
        return new CreateFragment();
    }
}
