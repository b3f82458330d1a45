/*
 * Adds press feedback to the platform's link movement. On ACTION_DOWN it maps the touch to a
 * character offset, marks the first LinkSpan there as pressed and redraws. On ACTION_UP or
 * ACTION_CANCEL it clears that mark. Every event, including these, still goes to the superclass,
 * which performs the click.
 */
package com.evsatro.evsatro.ui.view.span;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/** Link movement that shows the touched LinkSpan pressed until the finger is lifted. */
public class TermsLinkMovement extends LinkMovementMethod {
    /**
     * The span currently marked pressed, or null; it carries the press from the DOWN event to the
     * later UP or CANCEL.
     */
    private LinkSpan pressedSpan;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Layout layout = widget.getLayout();
            // Touch coordinates are relative to the view, while layout coordinates start after the
            // padding and include the scroll. A touch at y 120 with top padding 20 and scrollY 300
            // hits layout y 400.
            int line = layout.getLineForVertical((int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY());
            int offset = layout.getOffsetForHorizontal(line, event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX());
            LinkSpan[] spans = buffer.getSpans(offset, offset, LinkSpan.class);
            if (spans.length > 0) {
                pressedSpan = spans[0];
                pressedSpan.setPressed(true);
                widget.invalidate();
            }
        } else if (pressedSpan != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            pressedSpan.setPressed(false);
            pressedSpan = null;
            widget.invalidate();
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
