package com.hmomeni.progresscircula;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ProgressCircula indeterminate spinner (com.hmomeni:progresscircula, not served
 * here): a plain view that the screens only show and hide; it draws nothing.
 */
public class ProgressCircula extends View {
    public ProgressCircula(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
