/*
 * Lets the user pick deleted contacts to restore. It observes the shared ContactsViewModel's
 * contact list and error LiveData, puts the contacts, sorted by name, into a
 * ContactsSelectAdapter, and setState switches the visible views by LoadState. The restore button
 * follows the adapter's selection count. Once the user taps it and requestPermissionsThen calls
 * back, it opens ContactsRecoverFragment and passes the selected contacts to updateContacts.
 * onResume fetches the deleted contacts again and redraws the last state, and views are found
 * through the same id cache as the recover screen.
 */
package com.evsatro.evsatro.ui.contacts.recover;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.AdjustAnalytics;
import com.evsatro.evsatro.ui.contacts.ContactsBaseFragment;
import com.evsatro.evsatro.ui.contacts.ContactsViewModel;
import com.evsatro.evsatro.ui.photos.helper.LoadState;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.ui.view.FontButton;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.evsatro.cloudikecontacts.core.dto.ContactItem;
import com.telkomsel.cloudmax.R;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public final class ContactsSelectorFragment extends ContactsBaseFragment {
    /**
     * Resolved against the host fragment, so it is the same instance ContactsRecoverFragment reads
     * its recover state from.
     */
    private final Lazy viewModel;
    /**
     * Built once with the fragment, so the list and its selection outlive view recreation;
     * getSelectedItems is a map whose values are the chosen contacts.
     */
    private final ContactsSelectAdapter adapter;
    /**
     * Last LoadState passed to setState, starting at LOADING; the error observer and onResume read
     * it.
     */
    private LoadState state;
    /**
     * The layout returned from getLayoutId.
     */
    private final int layoutId;
    private HashMap viewCache;

    public ContactsSelectorFragment() {
        viewModel = LazyKt.lazy(LazyThreadSafetyMode.NONE, new Function0<ContactsViewModel>() {
            @Override
            public ContactsViewModel invoke() {
                return create();
            }

            public final ContactsViewModel create() {
                return new ViewModelProvider(ContactsSelectorFragment.this.getHostFragment())
                        .get(ContactsViewModel.class);
            }
        });
        adapter = new ContactsSelectAdapter();
        state = LoadState.LOADING;
        layoutId = R.layout.fragment_contacts_recover;
    }

    private final ContactsViewModel getViewModel() {
        return (ContactsViewModel) viewModel.getValue();
    }

    private final void setState(LoadState loadState) {
        AppUtils2.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                // Visibility by state: LOADING shows title, subtitle and loading; NOT_EMPTY shows
                // title, subtitle, list and select-all; ERROR shows only common_error; EMPTY shows
                // only empty. Each view is null-checked because findCachedView returns null when
                // no view exists.
                FontTextView title = (FontTextView) ContactsSelectorFragment.this.findCachedView(R.id.title);
                if (title != null)
                    ViewUtilsKt.setVisible((View) title, loadState == LoadState.LOADING || loadState == LoadState.NOT_EMPTY);
                FontTextView subtitle = (FontTextView) ContactsSelectorFragment.this.findCachedView(R.id.subtitle);
                if (subtitle != null)
                    ViewUtilsKt.setVisible((View) subtitle, loadState == LoadState.LOADING || loadState == LoadState.NOT_EMPTY);
                RecyclerView contacts_rv = (RecyclerView) ContactsSelectorFragment.this.findCachedView(R.id.contacts_rv);
                if (contacts_rv != null)
                    ViewUtilsKt.setVisible((View) contacts_rv, loadState == LoadState.NOT_EMPTY );
                RelativeLayout select_all_btn = (RelativeLayout) ContactsSelectorFragment.this.findCachedView(R.id.select_all_btn);
                if (select_all_btn != null)
                    ViewUtilsKt.setVisible((View) select_all_btn, loadState == LoadState.NOT_EMPTY);
                FrameLayout common_error = (FrameLayout) ContactsSelectorFragment.this.findCachedView(R.id.common_error);
                if (common_error != null)
                    ViewUtilsKt.setVisible((View) common_error, loadState == LoadState.ERROR);
                FrameLayout empty = (FrameLayout) ContactsSelectorFragment.this.findCachedView(R.id.empty);
                if (empty != null)
                    ViewUtilsKt.setVisible((View) empty, loadState == LoadState.EMPTY);
                FrameLayout loading = (FrameLayout) ContactsSelectorFragment.this.findCachedView(R.id.loading);
                if (loading != null)
                    ViewUtilsKt.setVisible((View) loading, loadState == LoadState.LOADING);
                // With nothing to restore, the button is enabled, relabelled with the back-button
                // title and made to call retryLoad.
                if (loadState == LoadState.EMPTY || loadState == LoadState.ERROR) {
                    FontButton restore_btn = (FontButton) ContactsSelectorFragment.this.findCachedView(R.id.restore_btn);
                    if (restore_btn != null)
                        restore_btn.setEnabled(true);
                    FontButton restore_btn2= (FontButton) ContactsSelectorFragment.this.findCachedView(R.id.restore_btn);
                    if (restore_btn2 != null)
                        restore_btn2.setText(R.string.contacts__backButton__title);
                    FontButton restore_btn3 = (FontButton) ContactsSelectorFragment.this.findCachedView(R.id.restore_btn);
                    if (restore_btn3 != null)
                        restore_btn3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                ContactsSelectorFragment.this.retryLoad();
                            }
                        });
                } else {
                    // LOADING and NOT_EMPTY take their enabled state and count label from the
                    // selection; only NOT_EMPTY sets the restore click, so during LOADING the
                    // listener from an earlier state is kept.
                    ContactsSelectorFragment.this.updateRestoreButton();
                    if (loadState == LoadState.NOT_EMPTY) {
                        FontButton restore_btn4 = (FontButton) ContactsSelectorFragment.this.findCachedView(R.id.restore_btn);
                        restore_btn4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                AdjustAnalytics.INSTANCE.logEvent("contacts_recover", null);
                                // The analytics event is logged on every tap; navigation and the
                                // update run only inside the callback given to
                                // requestPermissionsThen.
                                ContactsSelectorFragment.this.requestPermissionsThen((Function0) (new Function0() {
                                    @Override
                                    public Object invoke() {
                                        this.execute();
                                        return Unit.INSTANCE;
                                    }

                                    public final void execute() {
                                        ContactsRecoverFragment fragment = new ContactsRecoverFragment();
                                        ContactsSelectorFragment.this.navigateTo((ContactsBaseFragment) fragment, false, fragment.getClass().getSimpleName());
                                        ContactsViewModel contactsViewModel = ContactsSelectorFragment.this.getViewModel();
                                        // The selected contacts are copied into a new list by
                                        // toList, so later changes to the adapter's selection do
                                        // not alter what the view model received.
                                        Collection selected = ContactsSelectorFragment.this.adapter.getSelectedItems().values();
                                        Intrinsics.checkNotNullExpressionValue(selected, "adapter.selectedContacts.values");
                                        contactsViewModel.updateContacts(CollectionsKt.toList((Iterable) selected));
                                    }
                                }));
                            }
                        });
                    }
                }
            }
        });
        // The field is written on the calling thread once the Runnable has been handed to
        // runOnMainThread.
        state = loadState;
    }

    /**
     * The button is enabled only when at least one contact is selected, and the label formats the
     * count; with 3 selected, 3 is passed to the format string.
     */
    private final void updateRestoreButton() {
        FontButton restore_btn = (FontButton) findCachedView(R.id.restore_btn);
        if (restore_btn != null)
            restore_btn.setEnabled(!((Map) adapter.getSelectedItems()).isEmpty());
        FontButton restore_btn1 = (FontButton) findCachedView(R.id.restore_btn);
        if (restore_btn1 != null)
            restore_btn1.setText((CharSequence) getString(R.string.backup__restore__selectedButton__title__format,
                    new Object[]{Integer.valueOf(adapter.getSelectedItems().size())}));
    }

    @Override
    protected int getLayoutId() {
        return layoutId;
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        RecyclerView contacts_rv = (RecyclerView) findCachedView(R.id.contacts_rv);
        Intrinsics.checkNotNullExpressionValue(contacts_rv, "contacts_rv");
        // Layout manager and adapter are set each time a view is created, because the RecyclerView
        // is new while the adapter is reused.
        contacts_rv.setLayoutManager(new LinearLayoutManager((Context) getContext()));
        contacts_rv = (RecyclerView) findCachedView(R.id.contacts_rv);
        Intrinsics.checkNotNullExpressionValue(contacts_rv, "contacts_rv");
        contacts_rv.setAdapter((RecyclerView.Adapter) adapter);
        // The adapter reports whether every item is now selected; the select-all checkbox is
        // synced to that and the button count is refreshed.
        adapter.setOnSelectionChanged((Function1) (new Function1() {
            @Override
            public Object invoke(Object value) {
                // The value is unboxed to boolean, so a null would throw here.
                this.onSelectionChanged((Boolean) value);
                return Unit.INSTANCE;
            }

            public final void onSelectionChanged(boolean allSelected) {
                AppCompatCheckBox select_all_checkbox = (AppCompatCheckBox) ContactsSelectorFragment.this.findCachedView(R.id.select_all_checkbox);
                Intrinsics.checkNotNullExpressionValue(select_all_checkbox, "select_all_checkbox");
                select_all_checkbox.setChecked(allSelected);
                ContactsSelectorFragment.this.updateRestoreButton();
            }
        }));
        ((RelativeLayout) findCachedView(R.id.select_all_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                AppCompatCheckBox select_all_checkbox = (AppCompatCheckBox) ContactsSelectorFragment.this.findCachedView(R.id.select_all_checkbox);
                Intrinsics.checkNotNullExpressionValue(select_all_checkbox, "select_all_checkbox");
                AppCompatCheckBox checkbox = (AppCompatCheckBox) ContactsSelectorFragment.this.findCachedView(R.id.select_all_checkbox);
                Intrinsics.checkNotNullExpressionValue(checkbox, "select_all_checkbox");
                // The checkbox is flipped first and then read back to choose the action: unchecked
                // becomes checked and calls selectAll; checked becomes unchecked and calls
                // clearSelection.
                select_all_checkbox.setChecked(!checkbox.isChecked());
                checkbox = (AppCompatCheckBox) ContactsSelectorFragment.this.findCachedView(R.id.select_all_checkbox);
                Intrinsics.checkNotNullExpressionValue(checkbox, "select_all_checkbox");
                if (checkbox.isChecked()) {
                    ContactsSelectorFragment.this.adapter.selectAll();
                } else {
                    ContactsSelectorFragment.this.adapter.clearSelection();
                }
                ContactsSelectorFragment.this.updateRestoreButton();
            }
        });
        getViewModel().getContacts().observe(getViewLifecycleOwner(), (Observer) (new Observer() {
            @Override
            public void onChanged(Object value) {
                onContactsChanged((List) value);
            }

            public final void onContactsChanged(List<ContactItem> contactItems) {
                ContactsSelectorFragment contactsSelectorFragment = ContactsSelectorFragment.this;
                Intrinsics.checkNotNullExpressionValue(contactItems, "it");
                LoadState loadState;
                // An empty list moves to EMPTY without updating the adapter, which keeps its
                // previous items while the list is hidden.
                if (!((Collection) contactItems).isEmpty()) {
                    // sortedWith returns a new, stably sorted list, so contacts with the same
                    // display name keep their incoming order.
                    ContactsSelectorFragment.this.adapter.updateContacts(CollectionsKt.sortedWith((Iterable) contactItems, (Comparator) (new ContactNameComparator())));
                    loadState = LoadState.NOT_EMPTY;
                } else {
                    loadState = LoadState.EMPTY;
                }
                contactsSelectorFragment.setState(loadState);
            }
        }));
        getViewModel().getDeletedContactsErrorLiveData().observe(getViewLifecycleOwner(), (Observer) (new Observer<ContactsViewModel.Error>() {
            @Override
            public final void onChanged(final ContactsViewModel.Error error) {
                // Once the list is shown, errors change nothing on screen but are still marked
                // handled; every path through this method ends with setHandled(true).
                if (ContactsSelectorFragment.this.state != LoadState.NOT_EMPTY) {
                    ContactsSelectorFragment.this.setState(LoadState.ERROR);
                    // The error's content, or that content's cause, is checked for
                    // UnknownHostException. Only then is a reload queued through runWhenOnline,
                    // which sets LOADING and fetches the deleted contacts again.
                    if (error.getContent() instanceof UnknownHostException || error.getContent() != null && (error.getContent()).getCause() instanceof UnknownHostException) {
                        ContactsSelectorFragment.this.runWhenOnline((Function0) (new Function0() {
                            @Override
                            public Object invoke() {
                                this.execute();
                                return Unit.INSTANCE;
                            }

                            public final void execute() {
                                ContactsSelectorFragment.this.setState(LoadState.LOADING);
                                ContactsSelectorFragment.this.getViewModel().fetchDeletedContacts();
                            }
                        }));
                    } else {
                        // Any other error leaves the screen in ERROR with no automatic retry.
                        error.setHandled(true);
                        return;
                    }
                }
                error.setHandled(true);

            }
        }));
        // Run once the view is ready, so before any selection the button starts disabled with a
        // count of 0.
        updateRestoreButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Deleted contacts are fetched on every resume. The stored state is applied again so that
        // recreated views, with an empty cache, match the last known state.
        getViewModel().fetchDeletedContacts();
        setState(state);
    }

    @Override
    public ViewItem getActionBarState() {
        // The action bar shows the contacts title and a back button.
        ViewItem item = new ViewItem(null, false);
        item.title = getString(R.string.backup__contacts__title);
        item.previousPosition = 3;
        item.showBackButton = true;
        return item;
    }

    public void clearViewCache() {
        if (viewCache != null)
            viewCache.clear();
    }

    public View findCachedView(int viewId) {
        // Same lookup as in ContactsRecoverFragment: returns null while there is no view, and a
        // null result is not kept as a cache hit, so the lookup is retried.
        if (viewCache == null)
            viewCache = new HashMap();
        View view = (View) viewCache.get(viewId);
        if (view == null) {
            View root = this.getView();
            if (root == null)
                return null;
            view = root.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears cached views after the hierarchy is destroyed, so a recreated view is looked up
        // fresh.
        clearViewCache();
    }
}
