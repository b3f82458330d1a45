package com.evsatro.evsatro.ui.contacts.recover;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.lifecycle.ah;
import androidx.lifecycle.aj;
import androidx.lifecycle.y;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.ViewIds;
import com.evsatro.evsatro.tool.ThreadUtils;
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

import kotlin.e.a.a_2;
import kotlin.e.a.b_2;
import kotlin.e.b.k;
import kotlin.e_2;
import kotlin.f_2;
import kotlin.j_2;
import kotlin.s;

/**
 * Lists deleted contacts so the user can choose which to restore, then hands the choice to
 * ContactsRecoverFragment.
 */
public final class ContactsSelectorFragment extends ContactsBaseFragment {
    private final e_2 viewModel;
    private final ContactsSelectAdapter adapter;
    private LoadState state;
    private final int layoutId;
    private HashMap viewCache;

    public ContactsSelectorFragment() {
        viewModel = f_2.a(j_2.NONE, (a_2) new a_2<ContactsViewModel>() {
            @Override
            public ContactsViewModel a() {
                return create();
            }

            public final ContactsViewModel create() {
                return new ah((aj) ContactsSelectorFragment.this.getHostFragment())
                        .a(ContactsViewModel.class);
            }
        });
        adapter = new ContactsSelectAdapter();
        // Starts in LOADING until the deleted-contacts list or an error arrives.
        state = LoadState.LOADING;
        layoutId = R.layout.fragment_contacts_recover;
    }

    private final ContactsViewModel getViewModel() {
        return (ContactsViewModel) viewModel.a();
    }

    /**
     * Applies the visibility rules for a LoadState to the screen and records it as the current
     * state.
     */
    private final void setState(LoadState loadState) {
        // Runs on the main thread. Views may not exist yet when it runs, hence the null checks.
        ThreadUtils.runOnMainThread((Runnable) new Runnable() {
            @Override
            public final void run() {
                FontTextView title = (FontTextView) ContactsSelectorFragment.this.findCachedView(ViewIds.id.title);
                // Title and subtitle show while loading and with a list. The list and the
                // select-all row show only with a list. Error, empty and loading panels each show
                // only for their own state.
                if (title != null)
                    ViewUtilsKt.setVisible((View) title, loadState == LoadState.LOADING || loadState == LoadState.NOT_EMPTY);
                FontTextView subtitle = (FontTextView) ContactsSelectorFragment.this.findCachedView(ViewIds.id.subtitle);
                if (subtitle != null)
                    ViewUtilsKt.setVisible((View) subtitle, loadState == LoadState.LOADING || loadState == LoadState.NOT_EMPTY);
                RecyclerView contacts_rv = (RecyclerView) ContactsSelectorFragment.this.findCachedView(ViewIds.id.contacts_rv);
                if (contacts_rv != null)
                    ViewUtilsKt.setVisible((View) contacts_rv, loadState == LoadState.NOT_EMPTY );
                RelativeLayout select_all_btn = (RelativeLayout) ContactsSelectorFragment.this.findCachedView(ViewIds.id.select_all_btn);
                if (select_all_btn != null)
                    ViewUtilsKt.setVisible((View) select_all_btn, loadState == LoadState.NOT_EMPTY);
                FrameLayout common_error = (FrameLayout) ContactsSelectorFragment.this.findCachedView(ViewIds.id.common_error);
                if (common_error != null)
                    ViewUtilsKt.setVisible((View) common_error, loadState == LoadState.ERROR);
                FrameLayout empty = (FrameLayout) ContactsSelectorFragment.this.findCachedView(ViewIds.id.empty);
                if (empty != null)
                    ViewUtilsKt.setVisible((View) empty, loadState == LoadState.EMPTY);
                FrameLayout loading = (FrameLayout) ContactsSelectorFragment.this.findCachedView(ViewIds.id.loading);
                if (loading != null)
                    ViewUtilsKt.setVisible((View) loading, loadState == LoadState.LOADING);
                // With nothing to restore, the restore button becomes an enabled back button.
                if (loadState == LoadState.EMPTY || loadState == LoadState.ERROR) {
                    FontButton restore_btn = (FontButton) ContactsSelectorFragment.this.findCachedView(ViewIds.id.restore_btn);
                    if (restore_btn != null)
                        restore_btn.setEnabled(true);
                    FontButton restore_btn2= (FontButton) ContactsSelectorFragment.this.findCachedView(ViewIds.id.restore_btn);
                    if (restore_btn2 != null)
                        restore_btn2.setText(R.string.contacts__backButton__title);
                    FontButton restore_btn3 = (FontButton) ContactsSelectorFragment.this.findCachedView(ViewIds.id.restore_btn);
                    if (restore_btn3 != null)
                        restore_btn3.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                ContactsSelectorFragment.this.goBack();
                            }
                        });
                } else {
                    // LOADING only refreshes the button's enabled state and label. NOT_EMPTY also
                    // wires the restore action.
                    ContactsSelectorFragment.this.updateRestoreButton();
                    if (loadState == LoadState.NOT_EMPTY) {
                        FontButton restore_btn4 = (FontButton) ContactsSelectorFragment.this.findCachedView(ViewIds.id.restore_btn);
                        restore_btn4.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                AdjustAnalytics.INSTANCE.logEvent("contacts_recover", (Bundle) null);
                                ContactsSelectorFragment.this.runDeferred((a_2) (new a_2() {
                                    @Override
                                    public Object a() {
                                        this.execute();
                                        return s.a;
                                    }

                                    public final void execute() {
                                        ContactsRecoverFragment fragment = new ContactsRecoverFragment();
                                        // The progress screen is opened before the recovery
                                        // starts. The selected contacts go to the view model as
                                        // their map values.
                                        ContactsSelectorFragment.this.openFragment((ContactsBaseFragment) fragment, false, fragment.getClass().getSimpleName());
                                        ContactsViewModel contactsViewModel = ContactsSelectorFragment.this.getViewModel();
                                        Collection selected = ContactsSelectorFragment.this.adapter.getSelectedContacts().values();
                                        k.b(selected, "adapter.selectedContacts.values");
                                        contactsViewModel.recoverContacts(kotlin.a.l.e((Iterable) selected));
                                    }
                                }));
                            }
                        });
                    }
                }
            }
        });
        // Set when setState is called, not when the runnable runs. The error observer and the next
        // refresh read this value.
        state = loadState;
    }

    /**
     * The restore button is enabled only while at least one contact is selected. Its label carries
     * the count, so 3 selected fills the format with 3.
     */
    private final void updateRestoreButton() {
        FontButton restore_btn = (FontButton) findCachedView(ViewIds.id.restore_btn);
        if (restore_btn != null)
            restore_btn.setEnabled(!((Map) adapter.getSelectedContacts()).isEmpty());
        FontButton restore_btn1 = (FontButton) findCachedView(ViewIds.id.restore_btn);
        if (restore_btn1 != null)
            restore_btn1.setText((CharSequence) a(R.string.backup__restore__selectedButton__title__format,
                    new Object[]{Integer.valueOf(adapter.getSelectedContacts().size())}));
    }

    @Override
    protected int getLayoutId() {
        return layoutId;
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        k.d(view, "view");
        RecyclerView contacts_rv = (RecyclerView) findCachedView(ViewIds.id.contacts_rv);
        k.b(contacts_rv, "contacts_rv");
        contacts_rv.setLayoutManager((RecyclerView.i) new LinearLayoutManager((Context) y()));
        contacts_rv = (RecyclerView) findCachedView(ViewIds.id.contacts_rv);
        k.b(contacts_rv, "contacts_rv");
        contacts_rv.setAdapter((RecyclerView.a_2) adapter);
        // The adapter reports whether every contact is selected. The checkbox follows that value,
        // and the button count is refreshed.
        adapter.setOnSelectionChanged((b_2) (new b_2() {
            @Override
            public Object invoke(Object value) {
                this.onSelectionChanged((Boolean) value);
                return s.a;
            }

            public final void onSelectionChanged(boolean allSelected) {
                AppCompatCheckBox select_all_checkbox = (AppCompatCheckBox) ContactsSelectorFragment.this.findCachedView(ViewIds.id.select_all_checkbox);
                k.b(select_all_checkbox, "select_all_checkbox");
                select_all_checkbox.setChecked(allSelected);
                ContactsSelectorFragment.this.updateRestoreButton();
            }
        }));
        ((RelativeLayout) findCachedView(ViewIds.id.select_all_btn)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                AppCompatCheckBox select_all_checkbox = (AppCompatCheckBox) ContactsSelectorFragment.this.findCachedView(ViewIds.id.select_all_checkbox);
                k.b(select_all_checkbox, "select_all_checkbox");
                AppCompatCheckBox checkbox = (AppCompatCheckBox) ContactsSelectorFragment.this.findCachedView(ViewIds.id.select_all_checkbox);
                k.b(checkbox, "select_all_checkbox");
                // Flips the checkbox first, then selects all or clears according to its new state.
                select_all_checkbox.setChecked(!checkbox.isChecked());
                checkbox = (AppCompatCheckBox) ContactsSelectorFragment.this.findCachedView(ViewIds.id.select_all_checkbox);
                k.b(checkbox, "select_all_checkbox");
                if (checkbox.isChecked()) {
                    ContactsSelectorFragment.this.adapter.selectAll();
                } else {
                    ContactsSelectorFragment.this.adapter.clearSelection();
                }
                ContactsSelectorFragment.this.updateRestoreButton();
            }
        });
        getViewModel().getDeletedContacts().a(p(), (y) (new y() {
            @Override
            public void a(Object value) {
                onContactsChanged((List) value);
            }

            public final void onContactsChanged(List<ContactItem> contactItems) {
                ContactsSelectorFragment contactsSelectorFragment = ContactsSelectorFragment.this;
                k.b(contactItems, "it");
                LoadState loadState;
                // A non-empty list is sorted by display name before it reaches the adapter. An
                // empty list only switches to EMPTY and leaves the adapter contents as they were,
                // hidden.
                if (!((Collection) contactItems).isEmpty()) {
                    ContactsSelectorFragment.this.adapter.updateContacts(kotlin.a.l.a((Iterable) contactItems, (Comparator) (new ContactNameComparator())));
                    loadState = LoadState.NOT_EMPTY;
                } else {
                    loadState = LoadState.EMPTY;
                }
                contactsSelectorFragment.setState(loadState);
            }
        }));
        getViewModel().getErrors().a(p(), (y) (new y<ContactsViewModel.Error>() {
            @Override
            public final void a(final ContactsViewModel.Error error) {
                // Once a list is shown, errors are only marked handled and the list stays visible.
                if (ContactsSelectorFragment.this.state != LoadState.NOT_EMPTY) {
                    ContactsSelectorFragment.this.setState(LoadState.ERROR);
                    // A host lookup failure, either directly or as the cause, offers a retry. The
                    // retry goes back to LOADING and fetches again.
                    if (error.getThrowable() instanceof UnknownHostException || error.getThrowable() != null && (error.getThrowable()).getCause() instanceof UnknownHostException) {
                        ContactsSelectorFragment.this.showNetworkError((a_2) (new a_2() {
                            @Override
                            public Object a() {
                                this.execute();
                                return s.a;
                            }

                            public final void execute() {
                                ContactsSelectorFragment.this.setState(LoadState.LOADING);
                                ContactsSelectorFragment.this.getViewModel().fetchDeletedContacts();
                            }
                        }));
                    } else {
                        // Other errors keep the ERROR panel and are marked handled at once.
                        error.setHandled(true);
                        return;
                    }
                }
                error.setHandled(true);

            }
        }));
        // Sets the button to its initial label and enabled state before any selection exists.
        updateRestoreButton();
    }

    @Override
    public void m() {
        super.m();
        // Every call fetches the list again and re-applies the last recorded state to the current
        // views.
        getViewModel().fetchDeletedContacts();
        setState(state);
    }

    @Override
    public ViewItem getToolbarConfig() {
        ViewItem item = new ViewItem(null, false);
        item.title = c(R.string.backup__contacts__title);
        item.previousPosition = 3;
        item.pressed = true;
        return item;
    }

    @Override
    public void clearViewCache() {
        if (viewCache != null)
            viewCache.clear();
    }

    @Override
    public View findCachedView(int viewId) {
        if (viewCache == null)
            viewCache = new HashMap();
        View view = (View) viewCache.get(viewId);
        if (view == null) {
            View root = this.N();
            if (root == null)
                return null;
            view = root.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return view;
    }

    @Override
    public void o() {
        super.o();
        clearViewCache();
    }
}
