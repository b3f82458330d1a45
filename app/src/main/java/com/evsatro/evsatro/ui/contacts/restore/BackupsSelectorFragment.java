/*
 * Lets the user pick contact backups to restore and hands the picked ones to the shared
 * ContactsViewModel. onViewReady sets up the list and observes both the backups list and the
 * backup errors. onResume fetches the backups and re-applies the last state. setState switches the
 * title, list, empty, error and loading views and reconfigures the restore button. With backups
 * present, the button asks for permissions, navigates to BackupsRestoreFragment and passes the
 * selected books to updateBackups. When the list is empty or loading failed, the button instead
 * calls retryLoad. The state field is shared by setState, onResume and the error observer.
 */
package com.evsatro.evsatro.ui.contacts.restore;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.AdjustAnalytics;
import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.ui.contacts.ContactsBaseFragment;
import com.evsatro.evsatro.ui.contacts.ContactsViewModel;
import com.evsatro.evsatro.ui.photos.helper.LoadState;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.evsatro.ui.view.FontButton;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.evsatro.cloudikecontacts.core.dto.BookItem;
import com.telkomsel.cloudmax.R;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class BackupsSelectorFragment extends ContactsBaseFragment {
    private HashMap viewCache;
    /**
     * The layout handed to the base class through getLayoutId.
     */
    private final int layoutId = R.layout.fragment_contacts_restore;
    private final Lazy<ContactsViewModel> viewModel$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE,
            new Function0<ContactsViewModel>() {
                @Override
                public ContactsViewModel invoke() {
                    return getViewModel();
                }

                public final ContactsViewModel getViewModel() {
                    // The view model is shared with the hosting fragment
                    return new ViewModelProvider(BackupsSelectorFragment.this
                            .getHostFragment()).get(ContactsViewModel.class);
                }
            });
    
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if(cache != null) {
            cache.clear();
        }
    }

    public View getCachedView(int viewId) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(viewId));
        if(view == null) {
            View root = this.getView();
            if(root == null) {
                view = null;
            } else {
                view = root.findViewById(viewId);
                this.viewCache.put(Integer.valueOf(viewId), view);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }
    /**
     * Holds the list rows and the current selection. The values of the selection map become the
     * books that are restored.
     */
    private final BackupContactsAdapter adapter = new BackupContactsAdapter();
    /**
     * Starts as LOADING, so the first setState from onResume() shows the loading view. The error observer
     * also reads this field.
     */
    private LoadState state = LoadState.LOADING;
    
    private final ContactsViewModel getViewModel() {
        return this.viewModel$delegate.getValue();
    }
    
    /**
     * Visibility by state: LOADING shows the title, subtitle and loading views; NOT_EMPTY shows
     * the title, subtitle and list; EMPTY shows only the empty view; ERROR shows only the error
     * view. The view work is posted to the main thread, but the state field is assigned at once.
     */
    private final void setState(LoadState newState) {
        // Shows the views that belong to the new state on the main thread
        AppUtils2.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                // Every lookup is null-checked because getCachedView returns null while the
                // fragment has no view root.
                FontTextView title = (FontTextView) BackupsSelectorFragment.this.getCachedView(R.id.title);
                boolean visible;
                if(title != null) {
                    if(newState == LoadState.LOADING) {
                        visible = true;
                    } else {
                        if(newState == LoadState.NOT_EMPTY) {
                            visible = true;
                        } else {
                            visible = false;
                        }
                    }
                    ViewUtilsKt.setVisible(title, visible);
                }

                FontTextView subtitle = (FontTextView) BackupsSelectorFragment.this.getCachedView(R.id.subtitle);
                if(subtitle != null) {
                    if(newState == LoadState.LOADING) {
                        visible = true;
                    } else {
                        if(newState == LoadState.NOT_EMPTY) {
                            visible = true;
                        } else {
                            visible = false;
                        }
                    }
                    ViewUtilsKt.setVisible(subtitle, visible);
                }

                RecyclerView contactsList = (RecyclerView) BackupsSelectorFragment.this.getCachedView(R.id.contacts_rv);
                if(contactsList != null) {
                    if(newState == LoadState.NOT_EMPTY) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                    ViewUtilsKt.setVisible(contactsList, visible);
                }

                FrameLayout emptyView = (FrameLayout) BackupsSelectorFragment.this.getCachedView(R.id.empty);
                if(emptyView != null) {
                    if(newState == LoadState.EMPTY) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                    ViewUtilsKt.setVisible(emptyView, visible);
                }

                FrameLayout errorView = (FrameLayout) BackupsSelectorFragment.this.getCachedView(R.id.common_error);
                if(errorView != null) {
                    if(newState == LoadState.ERROR) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                    ViewUtilsKt.setVisible(errorView, visible);
                }

                FrameLayout loadingView = (FrameLayout) BackupsSelectorFragment.this.getCachedView(R.id.loading);
                if(loadingView != null) {
                    if(newState == LoadState.LOADING) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                    ViewUtilsKt.setVisible(loadingView, visible);
                }

                // LOADING and NOT_EMPTY refresh the button from the selection. Only NOT_EMPTY
                // installs the restore listener.
                if(newState != LoadState.EMPTY && newState != LoadState.ERROR) {
                    BackupsSelectorFragment.this.updateRestoreButton();
                    if(newState == LoadState.NOT_EMPTY) {
                        ((FontButton) BackupsSelectorFragment.this.getCachedView(R.id.restore_btn))
                                .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View clicked) {
                                // The analytics event is logged on every tap, before permissions
                                // are requested.
                                AdjustAnalytics.INSTANCE.logEvent("contacts_restore", null);
                                // The restore runs only when requestPermissionsThen invokes this
                                // callback.
                                BackupsSelectorFragment.this.requestPermissionsThen(new Function0<Unit>() {
                                    @Override
                                    public Unit invoke() {
                                        this.restore();
                                        return Unit.INSTANCE;
                                    }

                                    public final void restore() {
                                        // Navigates to the progress screen first, tagged with its
                                        // class's simple name, and only then starts the restore
                                        // with the selected books.
                                        BackupsRestoreFragment restoreFragment = new BackupsRestoreFragment();
                                        BackupsSelectorFragment selector = BackupsSelectorFragment.this;
                                        String tag = restoreFragment.getClass().getSimpleName();
                                        selector.navigateTo(restoreFragment, false, tag);
                                        ContactsViewModel viewModel = BackupsSelectorFragment.this.getViewModel();
                                        Collection<BookItem> selectedBooks = BackupsSelectorFragment.this.adapter.getSelectedItems()
                                                .values();
                                        // The selected map's values are turned into a List for
                                        // updateBackups.
                                        viewModel.updateBackups(CollectionsKt.toList(selectedBooks));
                                    }
                                });
                            }
                        });
                    }
                } else {
                    // Nothing to restore: the button only leads back
                    FontButton restoreButton = (FontButton) BackupsSelectorFragment.this.getCachedView(R.id.restore_btn);
                    if(restoreButton != null) {
                        // The button is enabled outright here, because updateRestoreButton is not
                        // run on this branch and the button could still be disabled from an empty
                        // selection.
                        restoreButton.setEnabled(true);
                    }

                    restoreButton = (FontButton) BackupsSelectorFragment.this.getCachedView(R.id.restore_btn);
                    if(restoreButton != null) {
                        restoreButton.setText(R.string.contacts__backButton__title);
                    }

                    restoreButton = (FontButton) BackupsSelectorFragment.this.getCachedView(R.id.restore_btn);
                    if(restoreButton != null) {
                        restoreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View clicked) {
                                BackupsSelectorFragment.this.retryLoad();
                            }
                        });
                    }
                }

            }
        });
        // Assigned synchronously, so the error observer and onResume see the new state even before
        // the posted view update has run.
        this.state = newState;
    }
    
    /**
     * Enabled only when at least one item is selected (x ^ true is !x). With 3 items selected, the
     * label is the format string filled with 3.
     */
    private final void updateRestoreButton() {
        FontButton restoreButton = (FontButton) this.getCachedView(R.id.restore_btn);
        if(restoreButton != null) {
            // The label is formatted with the current selection count.
            restoreButton.setEnabled(this.adapter.getSelectedItems().isEmpty() ^ true);
        }

        restoreButton = (FontButton) this.getCachedView(R.id.restore_btn);
        if(restoreButton != null) {
            restoreButton.setText(this.getString(R.string
                    .backup__restore__selectedButton__title__format, new Object[]{
                            Integer.valueOf(this.adapter.getSelectedItems().size())}));
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Backups are fetched again on every resume.
        this.getViewModel().fetchBackups();
        // Re-applying the stored state keeps the views consistent after the view is recreated. On
        // first resume this is LOADING.
        this.setState(this.state);
    }

    @Override
    public ViewItem getActionBarState() {
        // Builds the action bar setup for this screen: its title, a back button and a fixed
        // previous position.
        ViewItem config = new ViewItem(null, false);
        config.title = this.getString(R.string.backup__contacts__title);
        config.previousPosition = 3;
        config.showBackButton = true;
        return config;
    }

    @Override
    protected int getLayoutId() {
        return this.layoutId;
    }
    
    @Override
    protected void onViewReady(View view, Bundle bundle) {
        RecyclerView recyclerView = (RecyclerView) this.getCachedView(R.id.contacts_rv);
        // The layout manager and the adapter are attached before any data is observed.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView = (RecyclerView) this.getCachedView(R.id.contacts_rv);
        recyclerView.setAdapter(this.adapter);
        // Every selection change refreshes the restore button's enabled state and count.
        this.adapter.setOnSelectionChanged(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                this.update();
                return Unit.INSTANCE;
            }

            public final void update() {
                BackupsSelectorFragment.this.updateRestoreButton();
            }
        });
        // A non-empty list is sorted by sort key before it reaches the adapter and yields
        // NOT_EMPTY. An empty list yields EMPTY, and the adapter is only given items when the list
        // is non-empty.
        this.getViewModel().getBackups().observe(this.getViewLifecycleOwner(), new Observer<List<BookItem>>() {
            @Override
            public final void onChanged(List<BookItem> books) {
                BackupsSelectorFragment fragment = BackupsSelectorFragment.this;
                LoadState newState;
                if(!books.isEmpty()) {
                    BackupsSelectorFragment.this.adapter.setItems(
                            CollectionsKt.sortedWith(books, new BookItemComparator<BookItem>()));
                    newState = LoadState.NOT_EMPTY;
                } else {
                    newState = LoadState.EMPTY;
                }

                fragment.setState(newState);
            }
        });
        this.getViewModel().getBackupsErrorLiveData().observe(this.getViewLifecycleOwner(),
                new Observer<ContactsViewModel.Error>() {
            @Override
            public final void onChanged(ContactsViewModel.Error error) {
                // Once backups are on screen (NOT_EMPTY), errors leave the view unchanged and are
                // only marked handled.
                if(BackupsSelectorFragment.this.state != LoadState.NOT_EMPTY) {
                    BackupsSelectorFragment.this.setState(LoadState.ERROR);
                    // Only a missing network schedules a new attempt
                    if(!(error.getContent() instanceof UnknownHostException)) {
                        Throwable throwable = error.getContent();
                        if(!((throwable != null ? throwable.getCause() : null) instanceof UnknownHostException)) {
                            error.setHandled(true);
                            return;
                        }
                    }

                    // When the device is online again, the screen goes back to LOADING and the
                    // backups are fetched again.
                    BackupsSelectorFragment.this.runWhenOnline(
                            new Function0<Unit>()
                            {
                                @Override
                                public Unit invoke()
                                {
                                    this.retry();
                                    return Unit.INSTANCE;
                                }

                                public final void retry()
                                {
                                    BackupsSelectorFragment.this
                                            .setState(LoadState.LOADING);
                                    BackupsSelectorFragment.this
                                            .getViewModel().fetchBackups();
                                }
                            }
                    );
                }

                // Reached on the NOT_EMPTY path and after scheduling a retry, so the error is
                // marked handled on every path.
                error.setHandled(true);
            }
        });
        // Sets the initial button state: with nothing selected it is disabled and shows a count of
        // 0.
        this.updateRestoreButton();
    }
}
