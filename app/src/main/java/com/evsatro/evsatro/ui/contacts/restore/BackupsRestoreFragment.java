/*
 * Shows the progress of restoring contacts from a backup, driven by the restore-state LiveData of
 * a ContactsViewModel shared with the host fragment. onViewReady wires the cancel and retry
 * buttons and then observes that state, and each change goes through renderState. renderState maps
 * the state to a ProgressState on the base class and fills the title, subtitle and progress
 * widgets. Views are found through a per-fragment id cache that onDestroyView empties. A back
 * press clears the view model's backups before the base class handles it.
 */
package com.evsatro.evsatro.ui.contacts.restore;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.evsatro.logging.Logger;
import com.evsatro.logging.Logger2;
import com.evsatro.evsatro.ui.contacts.ContactsViewModel;
import com.evsatro.evsatro.ui.contacts.ProgressBaseFragment;
import com.evsatro.evsatro.ui.contacts.common.ProgressState;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.evsatro.ui.view.FontButton;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.evsatro.cloudikecontacts.core.bookfetch.ContactsRestorer;
import com.emredavarci.circleprogressbar.CircleProgressBar;
import com.hmomeni.progresscircula.ProgressCircula;
import com.telkomsel.cloudmax.R;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;

public final class BackupsRestoreFragment extends ProgressBaseFragment {
    /**
     * Maps a view id (boxed Integer) to the View found under the current root. It is created
     * lazily by getCachedView and emptied in onDestroyView, so views of a destroyed layout are not
     * handed out.
     */
    private HashMap viewCache;
    /**
     * The view model is resolved on first use only, with no locking (NONE mode). getHostFragment
     * must therefore be usable by the time getViewModel is first called.
     */
    private final Lazy<ContactsViewModel> viewModel$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE,
            new Function0<ContactsViewModel>() {
                @Override
                public ContactsViewModel invoke() {
                    return getViewModel();
                }

                public final ContactsViewModel getViewModel() {
                    // The view model is shared with the hosting fragment
                    return new ViewModelProvider(BackupsRestoreFragment.this
                            .getHostFragment()).get(ContactsViewModel.class);
                }
            });
    
    /**
     * Tolerates a cache that was never created.
     */
    @Override public void clearViewCache() {
        HashMap cache = this.viewCache;
        if(cache != null) {
            cache.clear();
        }
    }

    /**
     * Looks in the cache first and falls back to findViewById on the current root. With no root it
     * returns null and stores nothing. A null lookup result is stored, but because get returns
     * null for it, the lookup is simply repeated on the next call.
     */
    @Override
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
        // Cleared after super so the next view hierarchy gets fresh lookups instead of views from
        // the old layout.
        this.clearViewCache();
    }
    
    private final ContactsViewModel getViewModel() {
        return this.viewModel$delegate.getValue();
    }
    
    /**
     * For Processing with step ADDING and progress 0.427, the ring is shown, the scan spinner is
     * hidden, the subtitle reads "please wait" and the ring shows "42%". For any other step, the
     * spinner shows with the "collecting" subtitle.
     */
    private final void renderState(ContactsRestorer.RestoreState state) {
        if(state instanceof ContactsRestorer.RestoreState.Processing) {
            this.setState(ProgressState.PROCESSING);
            ((FontTextView) this.getCachedView(R.id.title)).setText(R.string.restore__title__progress);
            CircleProgressBar restoreProgress = (CircleProgressBar) this.getCachedView(R.id.progress_restore);
            ContactsRestorer.RestoreState.Processing processing = (ContactsRestorer.RestoreState.Processing) state;
            // The percentage ring is only shown while contacts are being added
            ViewUtilsKt.setVisible(restoreProgress, processing.getRestoreStep() == ContactsRestorer.RestoreStep.ADDING);
            ProgressCircula scanProgress = (ProgressCircula) this.getCachedView(R.id.progress_scan);
            // The spinner's visibility is derived by reading back the ring's, so exactly one of
            // the two is shown.
            ViewUtilsKt.setVisible(scanProgress,
                    !ViewUtilsKt.isVisible((CircleProgressBar) this.getCachedView(R.id.progress_restore)));
            FontTextView subtitle = (FontTextView) this.getCachedView(R.id.subtitle);
            // The subtitle follows whichever indicator ended up visible.
            subtitle.setText(ViewUtilsKt.isVisible((ProgressCircula) this.getCachedView(R.id.progress_scan))
                    ? R.string.backup__recover__collecting
                    : R.string.common__progress__pleaseWait);
            if(ViewUtilsKt.isVisible((CircleProgressBar) this.getCachedView(R.id.progress_restore))) {
                CircleProgressBar progressBar = (CircleProgressBar) this.getCachedView(R.id.progress_restore);
                float percent = 100;
                // The int cast truncates the text (0.427 → "42%"), while setProgress below
                // receives the unrounded 42.7.
                progressBar.setText(String.valueOf((int) (processing.getProgress() * percent)) + "%");
                progressBar = (CircleProgressBar) this.getCachedView(R.id.progress_restore);
                progressBar.setProgress(processing.getProgress() * percent);
            }
        } else if(state instanceof ContactsRestorer.RestoreState.None) {
                // A None state is rendered as a cancelled restore.
                this.setState(ProgressState.CANCELLED);
        } else if(state instanceof ContactsRestorer.RestoreState.Completed) {
                this.setState(ProgressState.SUCCEED);
                ((FontTextView) this.getCachedView(R.id.title)).setText(R.string.restore__title__completed);
        } else if(state instanceof ContactsRestorer.RestoreState.Failed) {
                Logger logger = Logger2.getLogger();
                String tag = this.getClass().getSimpleName();
                // The throwable is logged under the class's simple name before the screen switches
                // to FAILED.
                logger.error(tag, "Restore failed>", ((ContactsRestorer.RestoreState.Failed) state).getThrowable());
                this.setState(ProgressState.FAILED);
        }
    }
    
    @Override
    public boolean onBackPressed() {
        // The backups are cleared before the base class decides how the back press is consumed.
        this.getViewModel().clearBackups();
        return super.onBackPressed();
    }
    
    @Override
    protected void onViewReady(View view, Bundle bundle) {
        super.onViewReady(view, bundle);
        ((FontButton) this.getCachedView(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                // Cancel first calls retryLoad and then clears the backups in the view model.
                BackupsRestoreFragment.this.retryLoad();
                BackupsRestoreFragment.this.getViewModel().clearBackups();
            }
        });
        ((FrameLayout) this.getCachedView(R.id.button_retry)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View clicked) {
                        // Retry calls the argument-less updateBackups, unlike the selector screen,
                        // which passes the chosen books.
                        BackupsRestoreFragment.this.getViewModel().updateBackups();
                    }
                });
        // Bound to the view lifecycle, so the observer is removed with the view. Each emitted
        // state is rendered in full.
        this.getViewModel().getRestoreState().observe(this.getViewLifecycleOwner(),
                new Observer<ContactsRestorer.RestoreState>() {
            @Override
            public final void onChanged(ContactsRestorer.RestoreState state) {
                BackupsRestoreFragment fragment = BackupsRestoreFragment.this;
                fragment.renderState(state);
            }
        });
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public BackupsRestoreFragment() {
    }
}
