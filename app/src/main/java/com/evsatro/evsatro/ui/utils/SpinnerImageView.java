/*
 * An image view that spins its drawable endlessly, one full turn per second at constant speed,
 * while it is attached and shown. Attachment and visibility changes start the spin. If the view
 * has no measured width yet, the start waits for the next onMeasure. Detaching or hiding cancels
 * both the spin and any waiting start.
 */
package com.evsatro.evsatro.ui.utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class SpinnerImageView extends AppCompatImageView {
    private ObjectAnimator rotationAnimator;
    /**
     * True while a start waits for onMeasure. Detach, hide and onMeasure clear it.
     */
    private boolean pendingStart;

    public SpinnerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAnimator();
    }

    private void setupAnimator() {
        setScaleType(ImageView.ScaleType.CENTER);
        rotationAnimator = ObjectAnimator.ofFloat(this, "rotation", 0.0f, 360.0f).setDuration(1000L);
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isShown()) {
            rotationAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        pendingStart = false;
        rotationAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pendingStart) {
            rotationAnimator.start();
            pendingStart = false;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes before attachment are ignored; onAttachedToWindow starts the spin
        // then.
        if (getWindowToken() != null) {
            // Both the changed view, which may be an ancestor, and this view must be VISIBLE. Any
            // other combination stops the spin.
            if (visibility == 0 && getVisibility() == 0) {
                // No start while a view Animation is set on this view.
                if (getAnimation() == null) {
                    // Not measured yet: start on the next measure pass
                    if (getMeasuredWidth() == 0) {
                        pendingStart = true;
                    } else {
                        rotationAnimator.start();
                    }
                }
            } else {
                rotationAnimator.cancel();
                pendingStart = false;
            }
        }
    }
}
