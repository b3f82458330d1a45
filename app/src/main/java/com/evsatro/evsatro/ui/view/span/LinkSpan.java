/*
 * Colours a clickable span by a press flag. TermsLinkMovement sets the flag while a finger is down
 * on the span, and updateDrawState reads it each time the text is drawn.
 */
package com.evsatro.evsatro.ui.view.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/** A clickable span drawn in its own colour, another colour while pressed (see TermsLinkMovement). */
public abstract class LinkSpan extends ClickableSpan {
    private final int normalColor;
    private final int pressedColor;
    private final boolean underline;
    /**
     * Package-private state toggled through setPressed. It carries no listener, so a change shows
     * only once the TextView redraws.
     */
    private boolean pressed;

    public LinkSpan(int normalColor, int pressedColor, boolean underline) {
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
        this.underline = underline;
    }

    void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Called while the text is drawn, so the pressed colour appears only after the widget is
        // invalidated.
        ds.setColor(pressed ? pressedColor : normalColor);
        ds.setUnderlineText(underline);
    }
}
