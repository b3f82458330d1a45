/*
 * Ignores touches in strips of configurable width at the left and right edges, both when deciding
 * to intercept and in its own touch handling, so edge touches are left to the children.
 */
package com.evsatro.evsatro.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telkomsel.cloudmax.R;

/**
 * Swipe refresh layout that does not intercept swipe touches on edge.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    private float startEdgeWidth;
    private float endEdgeWidth;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !isInEdge(ev) && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !isInEdge(ev) && super.onInterceptTouchEvent(ev);
    }

    private boolean isInEdge(MotionEvent e) {
        final float x = e.getX();
        // For example, width 1080 with 48px edges treats x below 48 or above 1032 as edge; with
        // both edges 0, no x inside the view counts.
        return x < startEdgeWidth || x > getWidth() - endEdgeWidth;
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SwipeRefreshEdges, 0, 0);
        try {
            // Index 0 is the start edge and index 1 the end edge, both in pixels and defaulting to
            // 0.
            startEdgeWidth = a.getDimension(0, 0);
            endEdgeWidth = a.getDimension(1, 0);
        } finally {
            a.recycle();
        }
    }
}
