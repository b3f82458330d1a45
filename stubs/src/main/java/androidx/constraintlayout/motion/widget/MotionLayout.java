package androidx.constraintlayout.motion.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Stand-in for constraintlayout 2.x's MotionLayout (2.x's resources don't link with the API 29
 * aapt used here, so the build stays on 1.1.3): a ConstraintLayout without a motion scene, so a
 * transition has nothing to animate and ends where it starts.
 */
public class MotionLayout extends ConstraintLayout {
    public MotionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void transitionToEnd() {
    }
}
