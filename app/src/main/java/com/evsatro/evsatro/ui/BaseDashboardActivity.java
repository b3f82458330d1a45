/*
 * Hosts the dashboard screens: a custom action bar plus a side navigation drawer, both kept in
 * step with the session, the storage quota and the logbook counter. onCreate reads launch extras
 * to pick the first screen. onPostCreate wires the drawer and then inflates the custom bar.
 * onResume and onPause attach and drop both the subscription-change receiver and the logbook
 * counter stream. Subclasses push toolbar state through onUiState and react to drawer choices by
 * overriding onNavItemRefresh, consumeDrawerToggleClick and onDrawerStateChanged. The chosen
 * drawer entry lives in a static field, so every instance in the process shares it.
 */
package com.evsatro.evsatro.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.AdjustAnalytics;
import com.evsatro.evsatro.BaseCloudActivity;
import com.evsatro.evsatro.subscriptions.SubscriptionsNavigator;
import com.evsatro.evsatro.tool.AppUtils;
import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.tool.ClientException;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.ServerException;
import com.evsatro.evsatro.tool.UiUtils;
import com.evsatro.evsatro.ui.cleaner.CleanerActivity;
import com.evsatro.evsatro.ui.sidemenu.NavDrawerItem;
import com.evsatro.evsatro.ui.sidemenu.SideMenuAdapter;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.SubscriptionInfo;
import com.evsatro.cloudikelogbook.manager.LogbookManager;
import com.AppFlags;
import com.google.android.material.appbar.AppBarLayout;
import com.telkomsel.cloudmax.R;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class BaseDashboardActivity extends BaseCloudActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private SideMenuAdapter navAdapter;
    /**
     * buildNavDrawerItems clears and refills this list in place, so repeated drawer setups never
     * stack duplicate entries. The same list object is handed to the adapter each time.
     */
    private ArrayList<NavDrawerItem> menuItems = new ArrayList<>();

    protected int navPosition = 0;

    private SubscriptionInfo.SubscriptionsChangedReceiver workListener;

    private View actionBarView;

    /**
     * Static, so the chosen drawer entry survives activity recreation and is seen by every
     * dashboard instance in the process. Its values are the ids given as the third NavDrawerItem
     * argument, such as 0 for logbook and 3 for contacts.
     */
    protected static int selectedItemId = 0;

    boolean pendingSync = false;

    /**
     * Set only between onResume and onPause. onPause disposes and nulls it so the counter stream
     * never updates a paused screen.
     */
    private Disposable logbookSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rebuilds the whole drawer whenever subscriptions change. It only receives while
        // registered, between onResume and onPause.
        workListener = new SubscriptionInfo.SubscriptionsChangedReceiver() {
            @Override
            public void onChanged(Context context) {
                setupNavDrawer();
            }
        };
        // The low-storage notification opens the cleaner over the dashboard.
        if (savedInstanceState == null && getIntent().getBooleanExtra("extra_memory_cleaner", false)) startActivity(new Intent(this, CleanerActivity.class));
        // The push, logbook, reminder notifications open the dashboard on their screen.
        if (savedInstanceState == null && getIntent().getBooleanExtra("extra_logbook", false)) selectedItemId = 0;
        // The extras are checked in sequence, so when both the logbook and contacts flags are set
        // the later one wins and selectedItemId ends as 3. The savedInstanceState check keeps a
        // recreated activity, such as after rotation, from applying them again.
        if (savedInstanceState == null && getIntent().getBooleanExtra("extra_contacts", false)) selectedItemId = 3;
        // Settings open on top without touching selectedItemId, so the dashboard underneath keeps
        // its previous screen.
        if (savedInstanceState == null && getIntent().getBooleanExtra("extra_settings", false)) openSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConnectionManager.dismissDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so drawer rebuilds only happen while the screen is in
        // the foreground.
        workListener.register(this);

        // Redraws the drawer's login name and storage line from cached values on every return to
        // the screen, with no network call.
        updateStorageStatus();

        // Each resume creates a fresh subscription. onCounterChanged updates both the action bar
        // badge and the drawer adapter's count.
        logbookSubscription = LogbookManager.getSharedInstance().observeNewEventCount()
                .subscribe(this::onCounterChanged);
    }

    private void onCounterChanged(Integer newValue) throws Exception {
        updateLogbookCounter(newValue);
        // navAdapter is null until setupNavDrawer runs, and it stays null when the layout has no
        // drawer.
        if (null != navAdapter) navAdapter.setCount(newValue);
    }

    @Override
    public void onPause() {
        super.onPause();
        workListener.unregister(this);

        if (logbookSubscription != null && !logbookSubscription.isDisposed()) logbookSubscription.dispose();
        logbookSubscription = null;
    }

    @Override
    public void onClick(View v) {
        // Resource ids are not constants in this build, so the ids are compared one by one.
        if (v.getId() == R.id.ab_back_button || v.getId() == R.id.ab_back_container) {
                // The back press is handled first, then the keyboard is hidden.
                onBackPressed();

                UiUtils.hideKeyboard(this);
        } else if (v.getId() == R.id.drawer_toggle) {
                // A subclass that returns true from consumeDrawerToggleClick takes over the tap,
                // and the drawer is then not opened.
                if (consumeDrawerToggleClick()) return;
                drawerLayout.openDrawer(drawerLayout.findViewById(R.id.navdrawer));
        } else {
                super.onClick(v);
        }
    }

    /**
     * Hook for subclasses. The default lets the drawer toggle open the drawer.
     */
    protected boolean consumeDrawerToggleClick() {
        return false;
    }

    @Override
    public void applyToolbar(ViewItem item, boolean showHomeAsUp) {
        // showHomeAsUp only forces the options menu to be rebuilt, because setupCustomActionBar
        // keeps the home-as-up arrow itself disabled.
        onUiState(item);

        if (showHomeAsUp) invalidateOptionsMenu();
    }

    @Override
    public void onUiState(ViewItem viewItem) {

        // The custom bar is inflated in setupCustomActionBar; until then UI state updates are dropped.
        if (null == actionBarView) return;
        if (null != viewItem) {
            TextView tvTitle = (TextView) actionBarView.findViewById(R.id.ab_title);
            // Selectable items write their title into the back container's title view instead. The
            // same tvTitle later receives the theme text color.
            if (viewItem.selectable) tvTitle = (TextView) actionBarView.findViewById(R.id.ab_back_title);

            AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
            CoordinatorLayout.LayoutParams layoutParams = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams());

            // Only a non-expanded item changes the app bar: it is collapsed, and both nested
            // scrolling and dragging are turned off. The casts require appBarLayout to sit in a
            // CoordinatorLayout with the custom AppBarLayoutBehavior.
            if (!viewItem.expanded) {
                appBarLayout.setExpanded(false);
                ((AppBarLayoutBehavior) layoutParams.getBehavior()).setScrollEnabled(false);

                ((AppBarLayoutBehavior) layoutParams.getBehavior()).setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(AppBarLayout appBarLayout) {
                        return false;
                    }
                });
            }

            // A positive titleRes is passed to setText(int), so it must be a string resource id.
            if (viewItem.titleRes > 0)
                tvTitle.setText(viewItem.titleRes);
            else if (!StringUtils.isEmpty(viewItem.title))
                tvTitle.setText(viewItem.title);
            else
                tvTitle.setText("");

            // Title shows when the item is hidden, or when it is neither selectable nor has an
            // anchor view. backContainerVisibility and customVisibility are mutually exclusive:
            // the back container needs selectable without an anchor, and the custom slot needs an
            // anchor without selectable.
            int titleVisibility = viewItem.forceTitle || (!viewItem.selectable && viewItem.anchorView == null) ? View.VISIBLE : View.GONE;
            int backContainerVisibility = viewItem.selectable && viewItem.anchorView == null ? View.VISIBLE : View.GONE;
            int customVisibility = !viewItem.selectable && viewItem.anchorView != null ? View.VISIBLE : View.GONE;

            boolean showBackContainer = viewItem.showBackButton;

            if (viewItem.anchorView != null) {
                ViewGroup routerAnchor = (ViewGroup) actionBarView.findViewById(R.id.ab_custom);
                // An anchor that is already the container's first child is left in place.
                // Otherwise the container is emptied and the anchor is added at full width,
                // centered vertically.
                if (!(routerAnchor.getChildCount() > 0 && routerAnchor.getChildAt(0).equals(viewItem.anchorView))) {
                    routerAnchor.removeAllViews();

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);

                    routerAnchor.addView(viewItem.anchorView, params);
                }
            }

            // showBackButton drives ab_back_button and also hides the drawer toggle. This is
            // independent of the back container, which follows selectable and anchorView.
            UiUtils.setViewVisibility(actionBarView.findViewById(R.id.drawer_toggle), !showBackContainer && viewItem.showDrawerToggle ? View.VISIBLE : View.GONE);
            UiUtils.setViewVisibility(actionBarView.findViewById(R.id.ab_back_button), showBackContainer ? View.VISIBLE : View.GONE);
            UiUtils.setViewVisibility(actionBarView.findViewById(R.id.ab_title), titleVisibility == View.VISIBLE ? View.VISIBLE : View.GONE);
            UiUtils.setViewVisibility(actionBarView.findViewById(R.id.ab_back_container), backContainerVisibility == View.VISIBLE ? View.VISIBLE : View.GONE);
            UiUtils.setViewVisibility(actionBarView.findViewById(R.id.ab_custom), customVisibility == View.VISIBLE ? View.VISIBLE : View.GONE);
            UiUtils.setViewVisibility(actionBarView.findViewById(R.id.ab_logo), viewItem.showLogo ? View.VISIBLE : View.GONE);
            UiUtils.setViewVisibility(actionBarView.findViewById(R.id.ab_family_cloud_logo), viewItem.showFamilyLogo ? View.VISIBLE : View.GONE);

            // With theming on, viewItem.toolbarColors must be non-null.
            if (AppFlags.TOOLBAR_THEMING && toolbar != null) {

                ImageView toolDrawerIcon = (ImageView) actionBarView.findViewById(R.id.drawer_icon);
                ImageView toolBackIcon = (ImageView) actionBarView.findViewById(R.id.ab_back_icon);
                ImageView toolBackButtonIcon = (ImageView) actionBarView.findViewById(R.id.ab_back_button_icon);

                toolbar.setBackgroundResource(viewItem.toolbarColors.backgroundRes);
                tvTitle.setTextColor(getResources().getColor(viewItem.toolbarColors.titleColorRes));
                toolDrawerIcon.setColorFilter(getResources().getColor(viewItem.toolbarColors.iconColorRes));
                toolBackIcon.setColorFilter(getResources().getColor(viewItem.toolbarColors.iconColorRes));
                toolBackButtonIcon.setColorFilter(getResources().getColor(viewItem.toolbarColors.iconColorRes));

                // mutate gives this drawable its own state, so the tint is not shared with other
                // users of the same overflow icon.
                Drawable drawableMenu = toolbar.getOverflowIcon();
                if (drawableMenu != null) {
                    drawableMenu.mutate();
                    drawableMenu.setColorFilter(getResources().getColor(viewItem.toolbarColors.iconColorRes), PorterDuff.Mode.SRC_ATOP);
                    toolbar.setOverflowIcon(drawableMenu);
                }
            }
        }
    }

    /**
     * Called with each emitted count. A count of 0 makes the badge invisible but keeps its space
     * in the layout; any other value is shown as text.
     */
    private void updateLogbookCounter(int unreadMessages) {
        if (null == actionBarView) return;
        actionBarView.findViewById(R.id.ab_layout_counter).setVisibility(unreadMessages == 0 ? View.INVISIBLE : View.VISIBLE);
        ((TextView) actionBarView.findViewById(R.id.ab_counter)).setText(String.valueOf(unreadMessages));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate and before the first onResume, so the custom bar exists before the
        // counter stream first emits. The drawer is set up before the bar is inflated; the storage
        // update that setupNavDrawer triggers touches only drawer views.
        super.onPostCreate(savedInstanceState);
        setupDrawer();
        setupCustomActionBar();
    }

    private void setupCustomActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // The bar view is inflated once and reused, so a later call keeps the same views and
        // listeners.
        if (actionBarView == null) {
            actionBarView = getLayoutInflater().inflate(R.layout.inc_action_bar_dashboard, null);
        }
        // -1 is MATCH_PARENT for both dimensions. setDisplayOptions(16) then replaces every
        // display option with only ActionBar.DISPLAY_SHOW_CUSTOM, overriding the flags set above.
        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(-1, -1));
        actionBar.setDisplayOptions(16);

        actionBarView.findViewById(R.id.drawer_toggle).setOnClickListener(this);
        ImageView drawerIcon = (ImageView) actionBarView.findViewById(R.id.drawer_icon);
        // Icon tints are applied only where the resource booleans allow it. The two back icons are
        // null-checked and skipped when absent.
        if (getResources().getBoolean(R.bool.canOverrideDashboardDrawerToggleIconColor)) {
            drawerIcon.setColorFilter(getResources().getColor(R.color.navdrawer_toggle_color));
        }

        actionBarView.findViewById(R.id.ab_back_container).setOnClickListener(this);
        ImageView backIcon = (ImageView) actionBarView.findViewById(R.id.ab_back_icon);
        if (null != backIcon && getResources().getBoolean(R.bool.canOverrideDashboardBackIconColor)) {
            backIcon.setColorFilter(getResources().getColor(R.color.action_bar_back_icon_color));
        }

        actionBarView.findViewById(R.id.ab_back_button).setOnClickListener(this);
        ImageView backButtonIcon = (ImageView) actionBarView.findViewById(R.id.ab_back_button_icon);
        if (null != backButtonIcon && getResources().getBoolean(R.bool.canOverrideDashboardBackButtonIconColor)) {
            backButtonIcon.setColorFilter(getResources().getColor(R.color.action_bar_back_button_icon_color));
        }
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Without a drawer layout the method stops here, leaving drawerToggle and navAdapter null.
        // isNavDrawerOpen and closeNavDrawer check for this, but setDrawerLocked needs the drawer
        // layout to be present.
        if (drawerLayout == null) return;

        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.statusbar_color));

        // Both accessibility strings are 0. Opening the drawer starts a network refresh of the
        // storage figures, and dragging or settling hides the keyboard.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                refreshStorageStatus();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);

                if (newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING)
                    UiUtils.hideKeyboard(BaseDashboardActivity.this);
            }
        };

        // A second listener forwards drawer events to overridable hooks. For state changes,
        // isAnimating is true for any state other than idle, for example dragging or settling.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                BaseDashboardActivity.this.onDrawerStateChanged(false, false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                BaseDashboardActivity.this.onDrawerStateChanged(true, false);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                BaseDashboardActivity.this.onDrawerStateChanged(isNavDrawerOpen(), newState != DrawerLayout.STATE_IDLE);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                BaseDashboardActivity.this.onDrawerSlide(slideOffset);
            }
        });
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // syncState is posted to the drawer's message queue, so it runs after the current setup
        // has finished rather than during it.
        drawerLayout.post(this::syncDrawerToggleState);

        drawerLayout.addDrawerListener(drawerToggle);

        setupNavDrawer();
    }

    private void syncDrawerToggleState() {
        drawerToggle.syncState();
    }

    private void setupNavDrawer() {
        RecyclerView rvMenu = (RecyclerView) findViewById(R.id.navdrawer_items_list);

        buildNavDrawerItems();

        if (navAdapter == null) {
            // The adapter and layout manager are created only on the first call. Later calls, such
            // as from the subscription receiver, only replace the items, so the highlight is set
            // from selectedItemId just once here.
            rvMenu.setAdapter(navAdapter = new SideMenuAdapter(this::onNavItemSelected));
            rvMenu.setLayoutManager(new LinearLayoutManager(this));

            navAdapter.setSelectedPosition(selectedItemId);
        }

        navAdapter.setItems(menuItems);

        updateStorageStatus();
    }

    /**
     * The position values match the ids passed to NavDrawerItem in buildNavDrawerItems: settings
     * is 7 and family photos is 5. Only photos, files, contacts and cleaner log an analytics
     * event, and they do so before the drawer closes.
     */
    protected void onNavItemSelected(final int position) {
        switch (position) {
            case 1: // photos
                AdjustAnalytics.INSTANCE.logEvent("sidemenu_photos_click", null);
                break;
            case 2: // files
                AdjustAnalytics.INSTANCE.logEvent("sidemenu_files_click", null);
                break;
            case 3: // contacts
                AdjustAnalytics.INSTANCE.logEvent("sidemenu_contacts_click", null);
                break;
            case 4: // cleaner
                AdjustAnalytics.INSTANCE.logEvent("sidemenu_cleaner_click", null);
                break;
        }
        closeNavDrawer();

        // settings
        if (position == 7) {
            openSettings();
            return;
        }
        // the cleaner is a screen of its own, as settings
        if (position == 4) {
            startActivity(new Intent(this, CleanerActivity.class));
            return;
        }

        // Reselecting the current screen only closes the drawer.
        if (position == selectedItemId) {
            return;
        }

        selectedItemId = position;

        // Each change starts a thread that waits 250 ms before refreshing. If several taps land in
        // that window, each pending refresh reads selectedItemId when it runs, so every one shows
        // the latest choice.
        new Thread(this::delayedNavRefresh).start();
    }

    private void delayedNavRefresh() {
        try {
            TimeUnit.MILLISECONDS.sleep(250);
            runOnUiThread(this::notifyNavItemChanged);
        } catch (InterruptedException e) {
            // An interrupted wait skips the refresh entirely.
            e.printStackTrace();
        }
    }

    private void notifyNavItemChanged() {
        onNavItemRefresh(selectedItemId);
    }

    /**
     * Hook for subclasses to show the content for the given id. It runs on the UI thread after the
     * delay.
     */
    protected void onNavItemRefresh(int position) {
    }

    private void buildNavDrawerItems() {
        final View getMoreStorageView = findViewById(R.id.get_more_storage);

        // The get-more-storage entry appears only when AppUtils.hasStoredValue() holds. A tap goes
        // through openSubscriptions, which logs the event and closes the drawer.
        if (AppUtils.hasStoredValue()) {
            getMoreStorageView.setVisibility(View.VISIBLE);
            getMoreStorageView.setOnClickListener(this::onGetMoreStorageClick);
        } else
            getMoreStorageView.setVisibility(View.GONE);

        menuItems.clear();
        menuItems.add(new NavDrawerItem(R.string.sidemenu__item__logbook, R.drawable.ic_sidemenu_notifications, 0));
        menuItems.add(new NavDrawerItem(R.string.sidemenu__item__photos, R.drawable.ic_sidemenu_photos, 1));
        // Family photos is third in the list but carries id 5, so display order and ids differ.
        menuItems.add(new NavDrawerItem(R.string.sidemenu__item__familyPhotos, R.drawable.ic_sidemenu_photos, 5));
        menuItems.add(new NavDrawerItem(R.string.sidemenu__item__files, R.drawable.ic_sidemenu_files, 2));
        menuItems.add(new NavDrawerItem(R.string.sidemenu__item__contacts, R.drawable.ic_sidemenu_contacts, 3));
        menuItems.add(new NavDrawerItem(R.string.sidemenu__item__cleaner, R.drawable.ic_sidemenu_cleaner, 4));
        menuItems.add(new NavDrawerItem(R.string.sidemenu__item__settings, R.drawable.ic_sidemenu_settings, 7));
    }

    private void onGetMoreStorageClick(View v) {
        openSubscriptions();
    }

    protected void openSubscriptions() {
        AdjustAnalytics.INSTANCE.logEvent("sidemenu_subscriptions_click", null);
        SubscriptionsNavigator.openSubscriptions(this);
        closeNavDrawer();
    }

    protected void onDrawerSlide(float slideOffset) {
        // Runs on every slide event, so the keyboard of whichever view has focus is dismissed as
        // soon as the drawer starts moving.
        LogUtils.logWarning("SearScroll", "navDrawerSlide");
        View focusedView = getWindow().getCurrentFocus();
        if (focusedView != null) {

            LogUtils.logWarning("SearScroll", "hide keyboard");
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    protected boolean isNavDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    }

    protected void closeNavDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    protected void onDrawerStateChanged(boolean isOpen, boolean isAnimating) {
    }

    protected void setDrawerLocked(boolean enabled) {
        // true unlocks the drawer; false locks it closed.
        drawerLayout.setDrawerLockMode(!enabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    protected void refreshNavAdapter() {
        // Applies the static selection again, for example after another instance changed
        // selectedItemId.
        if (null != navAdapter) navAdapter.setSelectedPosition(selectedItemId);
    }

    private void updateStorageStatus() {

        // The session may be null. In that case the login name is left unchanged and the figures
        // come from the stored profile preferences.
        final SubscriptionInfo subscription = ConnectionManager.getSession();
        if (subscription != null) {
            TextView tvLogin = (TextView) findViewById(R.id.login_info);
            if (tvLogin != null) {
                tvLogin.setText(subscription.getName());
            }
        }

        TextView storageStatus = (TextView) findViewById(R.id.storage_status);
        if (storageStatus == null) {
            return;
        }

        Long consumed = null;
        Long quota = null;

        if (subscription != null) {
            consumed = subscription.getStorageSize();
            quota = subscription.getQuotaSize();
        } else {
            consumed = ConnectionManager.getPrefs().getProfileStorageSize();
            quota = ConnectionManager.getPrefs().getProfileStorageQuota();
        }
        // Missing values count as 0 bytes. A negative quota takes the no-quota format, which shows
        // the consumed amount only.
        if (quota == null) {
            quota = 0L;
        }
        if (consumed == null) {
            consumed = 0L;
        }

        String sConsumed = AppUtils2.formatByteCount(consumed, false, getString(R.string.byteCountFormatter__format__integer));
        String status;

        if (quota >= 0)
            status = AppUtils2.formatByteCount(quota, false, getString(R.string.byteCountFormatter__format__integer));
        else
            status = null;

        if (status != null) {
            status = String.format(getString(R.string.sidemenu__storageUsage__format), sConsumed, status);
        } else {
            status = String.format(getString(R.string.sidemenu__storageUsage__format__noQuota), sConsumed);
        }

        // The percentage is added only with a live session and a positive quota, which also keeps
        // the division away from zero. Example: consumed 2147483648 and quota 8589934592 give 100
        // * consumed = 214748364800, computed in long, then 214748364800 / 8589934592 = 25.0 as a
        // float.
        if (subscription != null && quota != 0 && quota >= 0) {
            float usedPercent = 100 * consumed;
            usedPercent = usedPercent / ((Float) ((float) quota)).floatValue();

            status = getString(R.string.settings__storageUsage__spaceUsed__format, status, usedPercent);
        }

        storageStatus.setText(status);
    }

    private void refreshStorageStatus() {
        runTask(new RefreshTask(this), false);
    }

    /**
     * Non-static inner class that also keeps its own reference to the activity it refreshes.
     */
    class RefreshTask extends Step {

        final BaseDashboardActivity dashboard;

        RefreshTask(BaseDashboardActivity dashboard) {
            this.dashboard = dashboard;
        }

        @Override
        public boolean execute(int stepNumber) throws ServerException, ClientException {
            try {
                // A null session throws here and, like a failed refresh, leads to no UI update.
                ConnectionManager.getSession().refresh();
                // The storage line is redrawn on the UI thread with the refreshed session values.
                dashboard.runOnUiThread(this::refreshOnUiThread);
            } catch (Exception e) {
                // refresh failures are ignored
            }
            return false;
        }

        private void refreshOnUiThread() {
            dashboard.updateStorageStatus();
        }
    }
}
