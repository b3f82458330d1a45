/*
 * Gates nested scrolling behind one flag; setScrollEnabled changes it at runtime, and the override
 * below consults it each time a nested scroll would start.
 */
package com.evsatro.evsatro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/** The dashboard app bar's behaviour: scrolling content can collapse it unless scrolling is turned off. */
public class AppBarLayoutBehavior extends AppBarLayout.Behavior {
    private boolean scrollEnabled = true;

    /**
     * This constructor lets a layout attach the behavior from XML.
     */
    public AppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // With the flag false, the superclass is not asked and false is returned.
        return scrollEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }
}
