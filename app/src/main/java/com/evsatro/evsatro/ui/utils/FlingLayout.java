/*
 * A FrameLayout with at most one child, which the user can drag vertically through a
 * ViewDragHelper and fling away. onLayout saves the child's laid-out left and top as its rest
 * position. On each move, flingChangeListener gets the child's top, its left and a progress from 0
 * to 1. On release, settleChild either slides the child back to rest, or, for a fast fling with
 * dismissing enabled, slides it off screen and sets needToInvokeDismissListener. The drag-state
 * callback reads that flag and calls dismissListener once the helper is idle. computeScroll drives
 * the slide frame by frame.
 */
package com.evsatro.evsatro.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FlingLayout extends FrameLayout {
    /**
     * Rest position of the child. It stays null until a layout pass with a child runs, and while
     * it is null, releases and progress reports do nothing.
     */
    private Integer capturedLeft;
    private Integer capturedTop;
    private boolean dismissEnabled = true;
    private Function0<Unit> dismissListener;
    private ViewDragHelper dragHelper;
    private boolean dragEnabled = true;
    /**
     * Minimum absolute vertical release velocity for a dismiss, in ViewDragHelper's pixels per
     * second.
     */
    private final int flingVelocityThreshold;
    private Function3<? super Integer, ? super Integer, ? super Float, Unit> flingChangeListener;
    /**
     * Set when a dismiss slide starts and cleared just before dismissListener runs, so the
     * listener fires once per dismiss.
     */
    private boolean needToInvokeDismissListener;

    public FlingLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    public static final Integer getCapturedTop(FlingLayout flingLayout) {
        return flingLayout.capturedTop;
    }

    /**
     * Gives the anonymous drag callback access to the private settleChild.
     */
    public static final /* synthetic */ void settleFromRelease(FlingLayout flingLayout, View view, float velocity) {
        flingLayout.settleChild(view, velocity);
    }

    public final boolean isDragEnabled() {
        return this.dragEnabled;
    }

    public final void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public final void setDismissEnabled(boolean enabled) {
        this.dismissEnabled = enabled;
    }

    @SuppressWarnings("unchecked")
    public final Function3<Integer, Integer, Float, Unit> getFlingChangeListener() {
        return (Function3<Integer, Integer, Float, Unit>) this.flingChangeListener;
    }

    public final void setFlingChangeListener(Function3<? super Integer, ? super Integer, ? super Float, Unit> listener) {
        this.flingChangeListener = listener;
    }

    public final Function0<Unit> getDismissListener() {
        return this.dismissListener;
    }

    public final void setDismissListener(Function0<Unit> listener) {
        this.dismissListener = listener;
    }

    public final boolean getNeedToInvokeDismissListener() {
        return this.needToInvokeDismissListener;
    }

    public final void setNeedToInvokeDismissListener(boolean value) {
        this.needToInvokeDismissListener = value;
    }

    @Override // android.view.ViewGroup
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ViewDragHelper helper = this.dragHelper;
        if (helper != null) {
            // Delegating lets the helper take over a gesture that begins on the child.
            return helper.shouldInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent event) {
        ViewDragHelper helper = this.dragHelper;
        if (helper != null) {
            helper.processTouchEvent(event);
        }
        // Returns true even without a helper, so this layout always consumes the touch events it
        // receives.
        return true;
    }

    @Override // android.view.ViewGroup
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() == 0) {
            return;
        }
        if (getChildCount() > 1) {
            // Dragging and rest-position tracking handle only the child at index 0, so a second
            // child is rejected.
            throw new IllegalStateException("Child must be single: current child count = " + getChildCount());
        }
        View view = getChildAt(0);
        if (view != null) {
            // Read after super.onLayout has placed the child, so this is its rest position.
            this.capturedLeft = Integer.valueOf(view.getLeft());
            this.capturedTop = Integer.valueOf(view.getTop());
        }
    }

    @Override // android.view.View
    public void computeScroll() {
        super.computeScroll();
        ViewDragHelper helper = this.dragHelper;
        // continueSettling(true) advances the slide one step. Invalidating while it returns true
        // keeps computeScroll running each frame.
        if (helper != null && helper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private final void settleChild(View view, float velocity) {
        Integer num = this.capturedLeft;
        if (num != null) {
            int intValue = num.intValue();
            Integer num2 = this.capturedTop;
            if (num2 != null) {
                int intValue2 = num2.intValue();
                // Below 3000 px/s, or when dismissing is disabled, the child slides back to its rest position.
                if (Math.abs(velocity) < this.flingVelocityThreshold || !this.dismissEnabled) {
                    ViewDragHelper helper = this.dragHelper;
                    if (helper != null) {
                        helper.settleCapturedViewAt(intValue, intValue2);
                    }
                    invalidate();
                } else if (!this.dismissEnabled) {
                } else {
                    // Target top of the dismiss slide. A downward fling (positive velocity) moves
                    // the child to the layout height, just below the bottom edge. An upward fling
                    // moves it to minus its own height, just above the top. Example: a child 800
                    // px high flung at -4000 px/s ends at top -800.
                    int measuredHeight = velocity > ((float) 0) ? getMeasuredHeight() : view.getMeasuredHeight() * (-1);
                    ViewDragHelper helper2 = this.dragHelper;
                    if (helper2 != null) {
                        helper2.smoothSlideViewTo(view, intValue, measuredHeight);
                    }
                    invalidate();
                    // dismissListener is called only when the helper later reports the idle state.
                    this.needToInvokeDismissListener = true;
                }
            }
        }
    }

    public FlingLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.flingVelocityThreshold = 3000;
        this.dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // A child can be captured only while drag is enabled and ViewUtilsKt.isVisible
                // accepts it.
                return FlingLayout.this.isDragEnabled() && ViewUtilsKt.isVisible(child);
            }

            @Override
            public void onViewDragStateChanged(int state) {
                // State 0 is ViewDragHelper's idle state, reached when a slide ends.
                if (state == 0 && FlingLayout.this.getNeedToInvokeDismissListener()) {
                    FlingLayout.this.setNeedToInvokeDismissListener(false);
                    Function0<Unit> dismissListener = FlingLayout.this.getDismissListener();
                    if (dismissListener != null) {
                        dismissListener.invoke();
                    }
                }
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                super.onViewPositionChanged(changedView, left, top, dx, dy);
                Integer capturedTop = FlingLayout.getCapturedTop(FlingLayout.this);
                if (capturedTop != null) {
                    int intValue = capturedTop.intValue();
                    int halfHeight = FlingLayout.this.getMeasuredHeight() / 2;
                    // Progress is the vertical distance from the rest top divided by half the
                    // layout height, capped at 1. Example: a layout 1600 px high with rest top 0
                    // gives 400/800 = 0.5 at top 400, and 1 at top -900.
                    float progress = Math.min(1.0f, (float) Math.abs(top - intValue) / halfHeight);
                    Function3<Integer, Integer, Float, Unit> flingChangeListener = FlingLayout.this.getFlingChangeListener();
                    if (flingChangeListener != null) {
                        flingChangeListener.invoke(top, left, progress);
                    }
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);
                // Only the vertical velocity decides between settling back and dismissing.
                FlingLayout.settleFromRelease(FlingLayout.this, releasedChild, yvel);
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                // A positive vertical range lets the helper start a drag from vertical movement.
                return 1;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // The vertical position is not limited, so the child follows the finger past
                // either edge.
                return top;
            }
        });
        if (attributeSet != null) {
            // Index 1 sets dragEnabled and index 0 sets dismissEnabled; each defaults to true when
            // absent. The TypedArray is recycled even if reading throws.
            TypedArray attributes = context.obtainStyledAttributes(attributeSet, com.telkomsel.cloudmax.R.styleable.FlingLayout, defStyleAttr, 0);
            try {
                this.dragEnabled = attributes.getBoolean(1, true);
                this.dismissEnabled = attributes.getBoolean(0, true);
            } finally {
                attributes.recycle();
            }
        }
    }

    public FlingLayout(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Mask bits 2 and 4 replace attributeSet and defStyleAttr with null and 0. The
        // two-argument constructor passes 4, so its defStyleAttr is 0.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }
}
