/*
 * Base for the photo screens. It inflates the subclass layout, wires an optional swipe-to-refresh
 * that is enabled only while resumed, and keeps the album owner type in the fragment arguments so
 * it survives recreation and passes to screens opened through openFragment. It also runs a
 * selection action mode: setActionMode starts or finishes it, and a lazily built callback hides
 * the inflated menu items and forwards prepare and click events to overridable hooks. The bar is
 * recolored with the theme tint, and a loading dialog can be shown that is dismissed when the view
 * is destroyed.
 */
package com.evsatro.evsatro.ui.photos;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.AppFlags;
import com.ApiConfig;
import com.evsatro.evsatro.BaseActivity;
import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.ui.DialogUtils;
import com.evsatro.evsatro.ui.base.FragmentChildBase;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout;
import com.telkomsel.cloudmax.R;

public abstract class BasePhotosFragment extends FragmentChildBase {
    /**
     * Found in the window decor after a mode starts and kept after the mode ends; both styling and
     * the overflow tint read it.
     */
    private View actionModeBar;
    private Runnable pendingRunnable;
    /**
     * Color resolved from the theme tint in onCreate; used for the close button, the overflow icon
     * and the title text.
     */
    private int selectionColor;
    protected TextView titleView;
    /**
     * Defaults to PERSONAL and is replaced in onCreate by a type stored in the arguments.
     */
    protected PhotosHelper.OwnerType albumType;
    private View actionModeTitleContainer;
    /**
     * Non-null from the moment a mode starts until the callback's onDestroyActionMode clears it;
     * isActionModeActive tests this.
     */
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * At most one dialog is referenced, because showLoadingDialog dismisses the previous one
     * first.
     */
    private AlertDialog loadingDialog;

    protected abstract int getLayoutRes();

    protected abstract void initViews(View view, Bundle savedInstanceState);

    public BasePhotosFragment() {
        albumType = PhotosHelper.OwnerType.PERSONAL;
        titleView = null;
        actionModeTitleContainer = null;
        actionMode = null;
        actionModeCallback = null;
        pendingRunnable = null;
        selectionColor = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getSerializable("extra_albums_instance_type") != null) {
            // If the arguments exist but lack the key, the PERSONAL default is kept.
            albumType = (PhotosHelper.OwnerType) bundle.getSerializable("extra_albums_instance_type");
        }
        selectionColor = getResources().getColor(ApiConfig.getThemeColors().tintColor);
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Refresh is wired only when the flag is on and the layout contains refreshLayout;
        // otherwise the field stays null and every later refresh step is skipped.
        if (AppFlags.swipeRefreshEnabled) {
            this.swipeRefreshLayout = v.findViewById(R.id.refreshLayout);
            SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setColorSchemeResources(R.color.refresh_indicator_color);
                this.swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
            }
        }
        initViews(v, savedInstanceState);
        getNavigator().updateToolbar(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
        }
        // A pending task is posted once to the main handler and then cleared, so a later resume
        // does not repeat it.
        Runnable runnable = this.pendingRunnable;
        if (runnable != null) {
            AppUtils2.getMainHandler().post(runnable);
            this.pendingRunnable = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;
        if (swipeRefreshLayout != null) {
            // Refresh stays disabled until onResume() turns it back on.
            swipeRefreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissLoadingDialog();
        SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            this.swipeRefreshLayout.destroyDrawingCache();
            this.swipeRefreshLayout.clearAnimation();
            this.swipeRefreshLayout.setOnRefreshListener(null);
            // Dropping the reference makes onResume and onPause skip refresh handling until
            // onViewCreated finds the layout again.
            this.swipeRefreshLayout = null;
        }
    }

    /**
     * Called by the refresh listener; it does nothing unless a subclass overrides it.
     */
    protected void onRefresh() {
    }

    public PhotosHelper.OwnerType getAlbumType() {
        return this.albumType;
    }

    /**
     * Returns null once the fragment is detached; the cast requires the host activity to be a
     * BaseActivity.
     */
    protected BaseActivity getBaseActivity() {
        if (getActivity() != null) {
            return (BaseActivity) getActivity();
        }
        return null;
    }

    /**
     * Only two cases act. Enabling with no mode active starts one, and disabling with a mode
     * active finishes it; enabling twice or disabling while idle does nothing. Finishing leaves
     * actionMode for onDestroyActionMode to clear.
     */
    protected void setActionMode(boolean enable) {
        if (!enable || this.actionMode == null) {
            if (enable || this.actionMode != null) {
                if (enable) {
                    BaseActivity activity = getBaseActivity();
                    ActionMode.Callback callback = getActionModeCallback();
                    if (activity != null && callback != null) {
                        this.actionMode = activity.startSupportActionMode(callback);
                        // The title layout is inflated once and reused by each later action mode,
                        // so titleView keeps pointing at the same view.
                        if (this.actionModeTitleContainer == null) {
                            LayoutInflater inflater = activity.getLayoutInflater();
                            this.actionModeTitleContainer = inflater.inflate(R.layout.inc_action_bar_title_action_mode, null);
                            this.titleView = this.actionModeTitleContainer.findViewById(R.id.ab_title);
                        }
                        this.actionMode.setCustomView(this.actionModeTitleContainer);
                        // The bar is looked up only after the mode starts, so that
                        // styleActionModeBar and tintOverflowButton can reach it.
                        this.actionModeBar = activity.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_mode_bar);
                        styleActionModeBar();
                    }
                } else {
                    this.actionMode.finish();
                }
            }
        }
    }

    protected boolean isActionModeActive() {
        return this.actionMode != null;
    }

    protected void finishActionMode() {
        ActionMode mode = this.actionMode;
        if (mode != null) {
            mode.finish();
        }
    }

    /**
     * Zero means no menu, which makes the callback return false and so refuse to create the mode.
     */
    protected int getActionModeMenuRes() {
        return 0;
    }

    /**
     * Called from the callback's onPrepareActionMode, not its onCreateActionMode. Subclasses
     * therefore decide item visibility at each prepare, after all items were hidden at creation,
     * and the return value becomes the prepare result.
     */
    protected boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    protected boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    protected void onActionModeDestroyed() {
    }

    protected int getActionBarButtonLayout() {
        return R.layout.inc_action_bar_button;
    }

    /**
     * Built once and reused, so every action mode this fragment starts shares the same callback.
     */
    private ActionMode.Callback getActionModeCallback() {
        if (this.actionModeCallback == null) {
            this.actionModeCallback = new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    int menuResId = BasePhotosFragment.this.getActionModeMenuRes();
                    if (menuResId != 0) {
                        BasePhotosFragment.this.getActivity().getMenuInflater().inflate(menuResId, menu);
                        // PhotosHelper gets false here and true again in onDestroyActionMode,
                        // bracketing the action mode.
                        PhotosHelper.updateViewPagerFragment(BasePhotosFragment.this, false);
                        for (int i = 0; i < menu.size(); i++) {
                            // Every item starts hidden; the subclass hook called on prepare can
                            // show the ones that apply.
                            menu.getItem(i).setVisible(false);
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // The overflow tint is scheduled on every prepare, before the subclass hook
                    // runs.
                    BasePhotosFragment.this.tintOverflowButton();
                    if (mode == null || menu == null) {
                        return false;
                    }
                    return BasePhotosFragment.this.onCreateActionMode(mode, menu);
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (mode == null || item == null) {
                        return false;
                    }
                    return BasePhotosFragment.this.onActionItemClicked(mode, item);
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    PhotosHelper.updateViewPagerFragment(BasePhotosFragment.this, true);
                    BasePhotosFragment.this.onActionModeDestroyed();
                    // Cleared last, so isActionModeActive still returns true while
                    // onActionModeDestroyed runs.
                    BasePhotosFragment.this.actionMode = null;
                }
            };
        }
        return this.actionModeCallback;
    }

    private void tintOverflowButton() {
        ViewTreeObserver observer;
        View view = this.actionModeBar;
        // Nothing is scheduled if no action mode bar has been found yet or if its tree observer is
        // no longer alive.
        if (!(view == null || (observer = view.getViewTreeObserver()) == null || !observer.isAlive())) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first layout pass, so the overflow icon
                    // is tinted once per prepare rather than on every layout.
                    BasePhotosFragment.this.actionModeBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ImageView overflow = BasePhotosFragment.this.actionModeBar.findViewById(R.id.action_mode_overflow);
                    if (overflow != null) {
                        overflow.setColorFilter(BasePhotosFragment.this.selectionColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            });
        }
    }

    private void styleActionModeBar() {
        View view = this.actionModeBar;
        if (view != null) {
            ImageView closeButton = view.findViewById(androidx.appcompat.R.id.action_mode_close_button);
            this.actionModeBar.setBackgroundColor(getResources().getColor(ApiConfig.getThemeColors().backgroundColor));
            closeButton.getDrawable().setColorFilter(this.selectionColor, PorterDuff.Mode.SRC_ATOP);
            if (this.titleView != null) {
                this.titleView.setTextColor(this.selectionColor);
            }
            // Each new action mode starts with the title for zero selected items.
            updateSelectionTitle(0);
        }
    }

    protected void updateSelectionTitle(int size) {
        if (this.titleView != null) {
            // getQuantityString both chooses the plural form for size and fills it in, so size 3
            // yields the form for 3 with the number 3 inserted.
            this.titleView.setText(getResources().getQuantityString(R.plurals.photos__selection__format, size, Integer.valueOf(size)));
        }
    }

    protected void showLoadingDialog(int messageResId) {
        dismissLoadingDialog();
        Activity activity = getActivity();
        // No dialog is created for a missing or finishing activity. runOnUiThread lets callers on
        // other threads show it, and on the UI thread it runs at once.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> createLoadingDialog(activity, messageResId));
        }
    }

    private void createLoadingDialog(Activity activity, int messageResId) {
        this.loadingDialog = DialogUtils.createSimpleDialog(activity, activity.getString(messageResId));
    }

    protected void dismissLoadingDialog() {
        if (this.loadingDialog != null) {
            // The dialog is dismissed only while getContext() is non-null, but the reference is cleared
            // either way.
            if (getContext() != null) {
                this.loadingDialog.dismiss();
            }
            this.loadingDialog = null;
        }
    }

    protected void openFragment(BasePhotosFragment fragment, boolean toBackStack, String tag) {
        // The new fragment gets this screen's album type unless its arguments already hold one.
        fragment.saveAlbumType(this.albumType);
        getNavigator().showFragment(fragment, toBackStack, tag);
    }

    protected Fragment getHostFragment() {
        // Requires the navigator to be a Fragment, since the cast throws otherwise.
        return (Fragment) getNavigator();
    }

    protected ViewItem createPickerConfig() {
        ViewItem config = new ViewItem(null, false);
        if (this.albumType == PhotosHelper.OwnerType.PERSONAL) {
            config.previousPosition = 1;
        } else {
            config.previousPosition = 5;
        }
        return config;
    }

    /**
     * Writes the type only when the arguments lack the key, so the first saved type wins and later
     * calls cannot overwrite it; onCreate reads it back.
     */
    public void saveAlbumType(PhotosHelper.OwnerType type) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!bundle.containsKey("extra_albums_instance_type")) {
            bundle.putSerializable("extra_albums_instance_type", type);
            setArguments(bundle);
        }
    }
}
