/*
 * Draws a copy of the current section header over the top of the list and pushes it upward as the
 * next section's header scrolls into it. On each onDrawOver pass it asks the HeaderProvider which
 * header owns the top visible row, inflates, binds and measures a fresh header view, then looks
 * for a row crossing the header's bottom edge; if that row is a header, the pinned copy is drawn
 * just above it. The measured height and chosen position are kept in fields that
 * StickyRecyclerView and performHeaderClick read.
 */
package com.evsatro.evsatro.ui.photos.timeline;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public final class TimelineHeaderDecoration extends RecyclerView.ItemDecoration {
    private final HeaderProvider headerListener;
    private int headerHeight;
    private int headerPosition;

    public TimelineHeaderDecoration(HeaderProvider headerListener) {
        super();
        this.headerListener = headerListener;
    }


    public final int getHeaderHeight() {
        return headerHeight;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        View topChild = parent.getChildAt(0);
        //Nothing to draw
        if (topChild != null) {
            int topChildAdapterPos = parent.getChildAdapterPosition(topChild);
            // -1 is RecyclerView.NO_POSITION; nothing is drawn for such a row.
            if (topChildAdapterPos != -1) {
                headerPosition = headerListener.getHeaderPosition(topChildAdapterPos);
                // A new view is inflated and bound on every pass, so the header reflects the
                // adapter's current data.
                View header = createHeaderView(headerPosition, parent);
                measureAndLayoutHeader((ViewGroup) parent, header);
                //Draw the header at the top of main view or under the header view
                View childInContact = findOverlappingChild(parent, header.getBottom(), headerPosition);
                if (childInContact != null && headerListener.isHeaderPosition(parent.getChildAdapterPosition(childInContact))) {
                    drawPinnedHeader(c, header, childInContact);
                } else {
                    drawHeader(c, header);
                }
            }
        }
    }

    private View createHeaderView(int position, RecyclerView parent) {
        //Get the header from the adapter who manage them
        int layoutResId = headerListener.getHeaderLayoutId(position);
        View header = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        // Initialize the header with the adapter. Bind the data view with the adapter
        headerListener.bindHeaderView(header, position);
        return header;
    }

    private void drawHeader(Canvas c, View header) {
        c.save();
        c.translate(0f, 0f);
        header.draw(c);
        c.restore();
    }

    private void drawPinnedHeader(Canvas c, View header, View childInContact) {
        c.save();
        // Puts the pinned header's bottom at the incoming header's top. Example: a 48-pixel header
        // with an incoming header at top 30 is drawn at -18, so 18 pixels are off screen.
        c.translate(0.0F, (float) (childInContact.getTop() - header.getHeight()));
        header.draw(c);
        c.restore();
    }

    private View findOverlappingChild(RecyclerView parent, int parentTop, int currentHeaderPosition) {
        View overlap = null;
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            //This will get the child currently in contact with the top of the main view
            int childBottomPosition;
            if (currentHeaderPosition != parent.getChildAdapterPosition(child)) {
                boolean isHeader = headerListener.isHeaderPosition(parent.getChildAdapterPosition(child));
                // A header row other than the pinned one is treated as headerHeight tall, so
                // contact is judged by the pinned header's size; other rows add nothing.
                childBottomPosition = isHeader
                        ? headerHeight - child.getHeight() : 0;
            } else {
                childBottomPosition = 0;
            }

            // The extension applies only to rows whose top is below the list top. Example: with
            // headerHeight 48, a 40-pixel header row spanning 20 to 60 is tested as ending at 68,
            // and since 20 <= 48 < 68 it is returned.
            childBottomPosition = (child.getTop() > 0) ?
                    child.getBottom() + childBottomPosition : child.getBottom();

            if (childBottomPosition > parentTop && child.getTop() <= parentTop) {
                overlap = child;
                break;
            }
        }
        return overlap;
    }

    private void measureAndLayoutHeader(ViewGroup parent, View header) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // Width is exact and height unspecified; getChildMeasureSpec then applies list padding and
        // the header's layout params, so a wrap-content header gets its natural height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft()
                + parent.getPaddingRight(), header.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop()
                + parent.getPaddingBottom(), header.getLayoutParams().height);
        header.measure(childWidth, childHeight);
        // Saved because the touch band and the overlap test both read this height.
        headerHeight = header.getMeasuredHeight();
        header.layout(0, 0, header.getMeasuredWidth(), headerHeight);
    }

    /**
     * Uses the position chosen in the latest draw pass, which is 0 before any draw.
     */
    public final void performHeaderClick() {
        headerListener.onHeaderClick(headerPosition);
    }

    public interface HeaderProvider {
        boolean onHeaderClick(int headerPos);

        boolean isHeaderPosition(int viewPosition);

        int getHeaderPosition(int itemPosition);

        int getHeaderLayoutId(int headerPosition);

        void bindHeaderView(View view, int headerPosition);
    }
}
