/*
 * Abstract base for screens that show the progress of a contacts operation in the
 * fragment_restore_progress layout. Subclasses move the screen between phases by calling setState,
 * which shows or hides the check icon, the progress widgets and the cancel, back and retry
 * controls for each ProgressState. Every view is fetched through getCachedView, which keeps each
 * findViewById result in a map. onDestroyView clears that map, so a recreated view is looked up
 * again and not served views of the old layout.
 */
package com.evsatro.evsatro.ui.contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.evsatro.evsatro.ui.contacts.common.ProgressState;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.evsatro.ui.view.FontButton;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.emredavarci.circleprogressbar.CircleProgressBar;
import com.hmomeni.progresscircula.ProgressCircula;
import com.telkomsel.cloudmax.R;

import java.util.HashMap;

public abstract class ProgressBaseFragment extends ContactsBaseFragment {
    private HashMap viewCache4;
    private final int layoutId = R.layout.fragment_restore_progress;
    /**
     * Only the field is set at construction; the views keep their layout defaults until setState
     * is first called.
     */
    private ProgressState state = ProgressState.PROCESSING;

    /**
     * The fragment's view must exist when this runs, because getCachedView returns null without it
     * and the setText calls below would then fail.
     */
    protected final void setState(ProgressState value) {
        boolean z;
        this.state = value;
        switch (value) {
            // Processing shows only the cancel button, and the title, subtitle and progress
            // widgets stay as they were.
            case PROCESSING:
                AppCompatImageView appCompatImageView = (AppCompatImageView) getCachedView(R.id.restore_check);
                ViewUtilsKt.setVisible(appCompatImageView, false);
                FontButton fontButton = (FontButton) getCachedView(R.id.button_back);
                ViewUtilsKt.setVisible(fontButton, false);
                FontButton fontButton2 = (FontButton) getCachedView(R.id.button_cancel);
                ViewUtilsKt.setVisible(fontButton2, true);
                FrameLayout frameLayout = (FrameLayout) getCachedView(R.id.button_retry);
                ViewUtilsKt.setVisible(frameLayout, false);
                return;
            case SUCCEED:
            case FAILED:
                // z is true for SUCCEED and false for FAILED, and the rest of this shared branch
                // uses it to pick the texts, the icon and which button to show.
                if (value == ProgressState.SUCCEED) {
                    z = true;
                } else {
                    z = false;
                }
                // On success the title keeps whatever text it had before.
                if (!z) {
                    ((FontTextView) getCachedView(R.id.title)).setText(R.string.restore__title__failed);
                }
                FontTextView fontTextView = (FontTextView) getCachedView(R.id.subtitle);
                // A success clears the subtitle, and a failure shows the
                // check-connection-and-try-again hint.
                fontTextView.setText(z ? "" : getString(R.string.common__error__checkConnection__tryAgain));
                ((AppCompatImageView) getCachedView(R.id.restore_check)).setImageResource(z ? R.drawable.ic_restore_completed : R.drawable.ic_restore_failed);
                ProgressCircula progressCircula = (ProgressCircula) getCachedView(R.id.progress_scan);
                ViewUtilsKt.setVisible(progressCircula, false);
                // The scan spinner is swapped for the restore ring, which is filled to 100 with
                // its text cleared, so a finished run always shows a full ring.
                CircleProgressBar circleProgressBar = (CircleProgressBar) getCachedView(R.id.progress_restore);
                ViewUtilsKt.setVisible(circleProgressBar, true);
                CircleProgressBar circleProgressBar2 = (CircleProgressBar) getCachedView(R.id.progress_restore);
                circleProgressBar2.setProgress(100.0f);
                CircleProgressBar circleProgressBar3 = (CircleProgressBar) getCachedView(R.id.progress_restore);
                circleProgressBar3.setText("");
                AppCompatImageView appCompatImageView2 = (AppCompatImageView) getCachedView(R.id.restore_check);
                ViewUtilsKt.setVisible(appCompatImageView2, true);
                FontButton fontButton3 = (FontButton) getCachedView(R.id.button_cancel);
                ViewUtilsKt.setVisible(fontButton3, false);
                // Exactly one of the two is visible: back on success, and the retry frame on
                // failure.
                FontButton fontButton4 = (FontButton) getCachedView(R.id.button_back);
                ViewUtilsKt.setVisible(fontButton4, z);
                FrameLayout frameLayout2 = (FrameLayout) getCachedView(R.id.button_retry);
                ViewUtilsKt.setVisible(frameLayout2, !z);
                return;
            // Cancelling clears both texts and hides every progress widget and the icon, leaving
            // the back button as the only control.
            case CANCELLED:
                FontTextView fontTextView2 = (FontTextView) getCachedView(R.id.title);
                fontTextView2.setText("");
                FontTextView fontTextView3 = (FontTextView) getCachedView(R.id.subtitle);
                fontTextView3.setText("");
                ProgressCircula progressCircula2 = (ProgressCircula) getCachedView(R.id.progress_scan);
                ViewUtilsKt.setVisible(progressCircula2, false);
                AppCompatImageView appCompatImageView3 = (AppCompatImageView) getCachedView(R.id.restore_check);
                ViewUtilsKt.setVisible(appCompatImageView3, false);
                CircleProgressBar circleProgressBar4 = (CircleProgressBar) getCachedView(R.id.progress_restore);
                ViewUtilsKt.setVisible(circleProgressBar4, false);
                FontButton fontButton5 = (FontButton) getCachedView(R.id.button_cancel);
                ViewUtilsKt.setVisible(fontButton5, false);
                FontButton fontButton6 = (FontButton) getCachedView(R.id.button_back);
                ViewUtilsKt.setVisible(fontButton6, true);
                FrameLayout frameLayout3 = (FrameLayout) getCachedView(R.id.button_retry);
                ViewUtilsKt.setVisible(frameLayout3, false);
                return;
            default:
                return;
        }
    }

    @Override
    protected int getLayoutId() {
        return this.layoutId;
    }

    /**
     * Runs on each new view, so the back button's listener is attached to the current layout's
     * button.
     */
    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        ((FontButton) getCachedView(R.id.button_back)).setOnClickListener(v -> retryLoad());
    }

    @Override
    public ViewItem getActionBarState() {
        ViewItem conf = new ViewItem(null, false);
        // This 3 is the same value ContactsRootFragment uses for its own previousPosition.
        conf.previousPosition = 3;
        conf.showBackButton = true;
        return conf;
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache4;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    // Looks up a view of the current layout once and keeps it for later calls
    public View getCachedView(int i) {
        // The map is created lazily on the first lookup.
        if (this.viewCache4 == null) {
            this.viewCache4 = new HashMap();
        }
        // A stored view is returned at once; a missing or null entry falls through to a fresh
        // lookup.
        View view = (View) this.viewCache4.get(i);
        if (view != null) {
            return view;
        }
        View view2 = getView();
        // Nothing is cached when there is no view, so a later call made after the view exists
        // still finds the real view.
        if (view2 == null) {
            return null;
        }
        View findViewById = view2.findViewById(i);
        // An id that is not in the layout is stored as null, so it is searched again on the next
        // call.
        this.viewCache4.put(i, findViewById);
        return findViewById;
    }

    @Override
    public void onDestroyView() {
        // The base class tears down first, and then the cache is emptied.
        super.onDestroyView();
        clearViewCache();
    }
}
