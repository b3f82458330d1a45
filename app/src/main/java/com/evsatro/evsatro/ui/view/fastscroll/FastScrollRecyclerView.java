/*
 * Hands drawing and touch events to a FastScroller that it creates and owns.
 */
package com.evsatro.evsatro.ui.view.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with a FastScroller thumb at its right edge.
 */
public class FastScrollRecyclerView extends RecyclerView {
    private final FastScroller fastScroller;

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fastScroller = new FastScroller(this);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after the list so the thumb and label sit on top of the items.
        fastScroller.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The scroller sees each event first; while it claims a touch on the thumb, the list
        // neither scrolls with it nor passes it to its children.
        return fastScroller.onTouchEvent(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return fastScroller.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
