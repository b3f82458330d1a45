package com.evsatro.evsatro.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image button that shows its word: its content description, written under the image in the
 * bottom padding (on as many lines as it takes), in its android:textColor (white if none).
 * Dimmed while disabled.
 */
public class LabeledImageView extends AppCompatImageView {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        paint.setColor(a.getColor(0, Color.WHITE));
        a.recycle();
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setShadowLayer(2, 0, 0, Color.BLACK);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            canvas.save();
            canvas.translate(0, getHeight() - getPaddingBottom());
            new StaticLayout(getContentDescription(), paint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false).draw(canvas);
            canvas.restore();
        }
    }
}
