package com.evsatro.evsatro.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evsatro.evsatro.RateFragment;
import com.evsatro.evsatro.ui.files.fragments.FilesRootFrg;
import com.evsatro.evsatro.ui.contacts.ContactsRootFragment;
import com.evsatro.evsatro.ui.logbook.LogBookHomeFragment;
import com.evsatro.evsatro.ui.photos.BaseRootFragment;
import com.evsatro.evsatro.ui.photos.FamilyRootFragment;
import com.evsatro.evsatro.ui.photos.PersonalRootFragment;
import com.telkomsel.cloudmax.R;

/**
 * The signed-in home: the side menu and action bar of BaseDashboardActivity around the content
 * area where the selected item's screen is shown.
 */
public class DashboardActivity extends BaseDashboardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bar exists from here on; a new dashboard shows the selected item's screen.
        if (savedInstanceState == null) openScreen(selectedItemId, null);
    }

    @Override
    protected void onNavItemRefresh(int position) {
        openScreen(position, null);
    }

    /** Shows the screen of side-menu item id in the content area, with args as its state (the photos screens' album), and its bar. */
    public void openScreen(int id, Bundle args) {
        RateFragment screen = newScreen(id);
        if (screen == null) return;
        screen.setSavedState(args);
        selectedItemId = id;
        refreshNavAdapter();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, screen).commitNow();
        applyToolbar(screen.getActionBarState(), false);
        if (screen instanceof BaseRootFragment) ((BaseRootFragment) screen).onSelected();
    }

    /** The screen of a side-menu item, or null while that item has none here. */
    private RateFragment newScreen(int id) {
        switch (id) {
            case 0: return new LogBookHomeFragment();
            case 1: return new PersonalRootFragment();
            case 2: return new FilesRootFrg();
            case 3: return new ContactsRootFragment();
            case 5: return new FamilyRootFragment();
            default: return null;
        }
    }

    /** Back goes to the shown screen first (selection, search, folders, inner screens), then leaves as BaseActivity does. */
    @Override
    public void onBackPressed() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        if (screen instanceof RateFragment && ((RateFragment) screen).onBackPressed()) return;
        super.onBackPressed();
    }

    /** Goes to side-menu item id as a tap on it does; the logbook's family rows ask for tab 6, the family cloud (item 5). */
    public void selectTab(int id) {
        onNavItemSelected(id == 6 ? 5 : id);
    }
}
