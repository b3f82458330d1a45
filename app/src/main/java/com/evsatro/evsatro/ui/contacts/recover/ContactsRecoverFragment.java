/*
 * Shows the progress of restoring the selected contacts. It observes the recover state of the
 * ContactsViewModel shared through the host fragment, and renderState maps each state to a
 * ProgressState, a title and the value and percentage text of a progress circle. Views are found
 * through findCachedView, an id-to-view map that is emptied when the view is destroyed. Cancel and
 * back both empty the view model's contact list, while retry asks the view model to run the update
 * again.
 */
package com.evsatro.evsatro.ui.contacts.recover;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.evsatro.logging.LoggerProvider;
import com.evsatro.evsatro.ui.contacts.ContactsViewModel;
import com.evsatro.evsatro.ui.contacts.ProgressBaseFragment;
import com.evsatro.evsatro.ui.contacts.common.ProgressState;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.evsatro.ui.view.FontButton;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.evsatro.cloudikecontacts.core.recover.ContactRecoverer;
import com.emredavarci.circleprogressbar.CircleProgressBar;
import com.hmomeni.progresscircula.ProgressCircula;
import com.telkomsel.cloudmax.R;

import java.util.HashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public final class ContactsRecoverFragment extends ProgressBaseFragment {
    /**
     * Created on the first getViewModel call with no thread safety, so it is only meant to be read
     * from the main thread.
     */
    private final Lazy viewModel;
    /**
     * Maps view ids to views already found; created on first lookup and cleared in onDestroyView.
     */
    private HashMap viewCache;

    public ContactsRecoverFragment() {
        viewModel = LazyKt.lazy(LazyThreadSafetyMode.NONE, new Function0<ContactsViewModel>() {
            @Override
            public ContactsViewModel invoke() {
                return create();
            }

            public final ContactsViewModel create() {
                // Keying the provider on the host fragment makes this the same ContactsViewModel
                // instance that ContactsSelectorFragment uses, so the contacts it passes in are
                // the ones restored here.
                return new ViewModelProvider(ContactsRecoverFragment.this.getHostFragment())
                        .get(ContactsViewModel.class);
            }
        });
    }

    private final ContactsViewModel getViewModel() {
        return (ContactsViewModel) viewModel.getValue();
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewReady(view, savedInstanceState);
        ((FontButton) findCachedView(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ContactsRecoverFragment.this.retryLoad();
                ContactsRecoverFragment.this.getViewModel().clearContacts();
            }
        });
        ((FrameLayout) findCachedView(R.id.button_retry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Calls updateContacts with no argument, unlike the selector, which hands over the
                // chosen contacts.
                ContactsRecoverFragment.this.getViewModel().updateContacts();
            }
        });
        // Observed with the view lifecycle as owner, and every emitted state is drawn through renderState.
        getViewModel().getRecoverState().observe(getViewLifecycleOwner(), new Observer<ContactRecoverer.RecoverState>() {
            @Override
            public final void onChanged(ContactRecoverer.RecoverState it) {
                ContactsRecoverFragment contactsRecoverFragment = ContactsRecoverFragment.this;
                // A null value emitted by the LiveData would throw here before reaching
                // renderState.
                Intrinsics.checkNotNullExpressionValue(it, "it");
                contactsRecoverFragment.renderState(it);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // The contact list is emptied before the base class handles the back press.
        this.getViewModel().clearContacts();
        return super.onBackPressed();
    }

    /**
     * A state that matches none of the four branches leaves the screen unchanged.
     */
    private final void renderState(ContactRecoverer.RecoverState state) {
        if (state instanceof ContactRecoverer.RecoverState.Processing) {
            setState(ProgressState.PROCESSING);
            ((FontTextView) findCachedView(R.id.title)).setText(R.string.backup__progress__statusRecoverWorking);
            ((FontTextView) findCachedView(R.id.subtitle)).setText(R.string.backup__restore__adding);
            ProgressCircula progress_scan = (ProgressCircula) findCachedView(R.id.progress_scan);
            Intrinsics.checkNotNullExpressionValue(progress_scan, "progress_scan");
            ViewUtilsKt.setVisible((View) progress_scan, false);
            CircleProgressBar progress_restore = (CircleProgressBar) findCachedView(R.id.progress_restore);
            Intrinsics.checkNotNullExpressionValue(progress_restore, "progress_restore");
            ViewUtilsKt.setVisible((View) progress_restore, true);
            ContactRecoverer.RecoverState.Processing processing = (ContactRecoverer.RecoverState.Processing) state;
            // With a progress value p, ADDING shows p*10 and COLLECTING shows 10+p*90; for p = 0
            // they give 0 and 10, for p = 1 they give 10 and 100. Any other step keeps the bar's
            // previous value.
            if (processing.getRecoverStep() == ContactRecoverer.RecoverStep.ADDING) {
                CircleProgressBar progress_restore2 = (CircleProgressBar) findCachedView(R.id.progress_restore);
                Intrinsics.checkNotNullExpressionValue(progress_restore2, "progress_restore");
                progress_restore2.setProgress(processing.getProgress() * 10);
            } else if (processing.getRecoverStep() == ContactRecoverer.RecoverStep.COLLECTING) {
                CircleProgressBar progress_restore3 = (CircleProgressBar) findCachedView(R.id.progress_restore);
                Intrinsics.checkNotNullExpressionValue(progress_restore3, "progress_restore");
                progress_restore3.setProgress(10 + processing.getProgress() * 90);
            }
            CircleProgressBar progress_restore4 = (CircleProgressBar) findCachedView(R.id.progress_restore);
            Intrinsics.checkNotNullExpressionValue(progress_restore4, "progress_restore");
            CircleProgressBar progress_restore5 = (CircleProgressBar) findCachedView(R.id.progress_restore);
            Intrinsics.checkNotNullExpressionValue(progress_restore5, "progress_restore");
            // The label reads the bar's own value back and truncates it with the int cast, so 55.9
            // shows as "55%" and a step that set nothing repeats the last figure.
            progress_restore4.setText(String.valueOf((int) progress_restore5.getProgress()) + "%");
        } else if (state instanceof ContactRecoverer.RecoverState.None) {
            setState(ProgressState.CANCELLED);
        } else if (state instanceof ContactRecoverer.RecoverState.Completed) {
            CircleProgressBar progress_restore6 = (CircleProgressBar) findCachedView(R.id.progress_restore);
            Intrinsics.checkNotNullExpressionValue(progress_restore6, "progress_restore");
            // Completed forces the bar to 100 before switching state, whatever the last Processing
            // value was.
            progress_restore6.setProgress(100.0F);
            setState(ProgressState.SUCCEED);
            ((FontTextView) findCachedView(R.id.title)).setText(R.string.restore__deleted__contacts__title__completed);
        } else if (state instanceof ContactRecoverer.RecoverState.Failed) {
            // Failed logs the throwable under this class's simple name as the tag; no text is
            // changed here.
            LoggerProvider.getLogger().error(this.getClass().getSimpleName(), "Restore failed>", ((ContactRecoverer.RecoverState.Failed) state).getThrowable());
            setState(ProgressState.FAILED);
        }
    }

    @Override
    public void clearViewCache() {
        if (viewCache != null)
            viewCache.clear();
    }

    public View findCachedView(int viewId) {
        // The map is created lazily. Without a view hierarchy the method returns null and caches
        // nothing. A failed findViewById stores null, which reads back as missing, so the lookup
        // is tried again next time.
        if (this.viewCache == null)
            this.viewCache = new HashMap();
        View view = (View) this.viewCache.get(viewId);
        if (view == null) {
            View root = this.getView();
            if (root == null)
                return null;
            view = root.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after the view is destroyed keeps views from the old hierarchy from being
        // returned once the view is created again.
        clearViewCache();
    }
}
