/*
 * A fast-scrolling list that works with a sticky header decoration: once a decoration is
 * registered, touches in the band the pinned header covers are taken by the list instead of
 * reaching the rows, and a press there fires the decoration's header click.
 */
package com.evsatro.evsatro.ui.photos.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.ui.view.fastscroll.FastScrollRecyclerView;

public final class StickyRecyclerView extends FastScrollRecyclerView {
    private TimelineHeaderDecoration headerDecoration;

    public StickyRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    /**
     * Use this instead of plain addItemDecoration for header taps to work, since it keeps the
     * reference that onInterceptTouchEvent reads.
     */
    public final void addHeaderDecoration(TimelineHeaderDecoration decoration) {
        headerDecoration = decoration;
        addItemDecoration((RecyclerView.ItemDecoration) decoration);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        if (headerDecoration != null) {

            float startHeaderClickArea = 0;
            // The band is the header height last measured while drawing, so it is 0 before the
            // first draw pass.
            float endHeaderClickArea =
                    (headerDecoration != null ? headerDecoration.getHeaderHeight() : 0);

            boolean isClickInHeaderArea = (event != null ? event.getY() : 0.0f) >= startHeaderClickArea &&
                    (event != null ? event.getY() : 0.0f) <= endHeaderClickArea;

            if (event != null && event.getAction() == MotionEvent.ACTION_DOWN &&
                    isClickInHeaderArea) {
                if (headerDecoration != null) headerDecoration.performHeaderClick();

            }
            // Every event inside the band is intercepted, not only the down, so rows under the
            // pinned header never get the gesture.
            if (isClickInHeaderArea) {
                result = true;
            } else {
                return super.onInterceptTouchEvent(event);
            }
        } else return super.onInterceptTouchEvent(event);

        return result;
    }
}
