/*
 * The list view calls draw after its own drawing and routes every touch through onTouchEvent. A
 * press near the thumb sets dragging, and each move maps the finger's height to an adapter
 * position, scrolls there and fetches that position's label. draw reads the same dragging flag and
 * label, but places the thumb from the list's own scroll offset.
 */
package com.evsatro.evsatro.ui.view.fastscroll;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The fast-scroll thumb of a FastScrollRecyclerView: drawn at the right edge where the list stands,
 * dragged to jump through the list, with the section label of the position reached beside it.
 */
public final class FastScroller {

    /** Names the section (a month of the timeline) an adapter position belongs to. */
    public interface SectionLabelProvider {
        CharSequence getHeaderLabel(int position);
    }

    private final RecyclerView recyclerView;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes in pixels from dp: at density 3 the thumb is 24 by 144.
     */
    private final int thumbWidth;
    private final int thumbHeight;
    private boolean dragging;
    private CharSequence label;

    FastScroller(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        float density = recyclerView.getResources().getDisplayMetrics().density;
        thumbWidth = (int) (8 * density);
        thumbHeight = (int) (48 * density);
        thumbPaint.setColor(0x99000000);
        labelPaint.setColor(0xFF000000);
        labelPaint.setTextSize(16 * density);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
    }

    private float thumbTop() {
        // Maps the scroll offset onto 0 to height minus thumbHeight. Example: height 1000, thumb
        // 144, range 5000 and extent 1000 leave 4000; offset 2000 puts the top at 856 * 2000 /
        // 4000 = 428. A list that cannot scroll gets 0 instead of a division by zero.
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        if (range <= 0) {
            return 0;
        }
        return (recyclerView.getHeight() - thumbHeight) * (float) recyclerView.computeVerticalScrollOffset() / range;
    }

    void draw(Canvas canvas) {
        // No thumb when the content fits in the view.
        if (recyclerView.computeVerticalScrollRange() <= recyclerView.getHeight()) {
            return;
        }
        float top = thumbTop();
        int right = recyclerView.getWidth();
        canvas.drawRect(right - thumbWidth, top, right, top + thumbHeight, thumbPaint);
        if (dragging && label != null) {
            // The label is right-aligned with its baseline at the thumb's middle, ending three
            // thumb widths left of the edge; it stays set after release but is drawn only while
            // dragging.
            canvas.drawText(label.toString(), right - 3 * thumbWidth, top + thumbHeight / 2f, labelPaint);
        }
    }

    /** True when the event belongs to the thumb: a press on it, then the drag until release. */
    boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float top = thumbTop();
                // The touch area is three thumb widths wide, wider than the drawn thumb, and
                // exactly the thumb's height; at density 3 and width 1080, x must be at least
                // 1008.
                dragging = recyclerView.computeVerticalScrollRange() > recyclerView.getHeight()
                        && event.getX() >= recyclerView.getWidth() - 3 * thumbWidth
                        && event.getY() >= top && event.getY() <= top + thumbHeight;
                if (dragging) {
                    scrollTo(event.getY());
                }
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    scrollTo(event.getY());
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release reports whether it ended a drag, and redraws so the label disappears.
                boolean wasDragging = dragging;
                dragging = false;
                recyclerView.invalidate();
                return wasDragging;
            default:
                return dragging;
        }
    }

    private void scrollTo(float y) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (adapter == null || layoutManager == null || adapter.getItemCount() == 0) {
            return;
        }
        // The finger is taken as the thumb's centre and clamped to 0..1. Example: height 1000,
        // thumb 144 and y 500 give 428 / 856 = 0.5, and 100 items give position round(49.5) = 50.
        // The thumb is then drawn from the list's real offset, not from the finger.
        float fraction = Math.max(0f, Math.min(1f, (y - thumbHeight / 2f) / (recyclerView.getHeight() - thumbHeight)));
        int position = Math.round(fraction * (adapter.getItemCount() - 1));
        layoutManager.scrollToPosition(position);
        // Only an adapter that implements SectionLabelProvider gives a label; otherwise the
        // earlier label is kept.
        if (adapter instanceof SectionLabelProvider) {
            label = ((SectionLabelProvider) adapter).getHeaderLabel(position);
        }
        recyclerView.invalidate();
    }
}
