package com.emredavarci.circleprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the CircleProgressBar widget (com.emredavarci:circleprogressbar, not served here):
 * keeps the progress (0..100), which the screens set and read back, and the label text; it draws nothing.
 */
public class CircleProgressBar extends View {
    private float progress;
    private String text = "";

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }
}
