/*
 * A text span that puts a font on the paint, looking it up once in the constructor through
 * AppUtils.
 */
package com.evsatro.evsatro.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.evsatro.evsatro.tool.AppUtils;

/** Draws its text in one of the app's fonts, named as in getFontTypeface. */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(Context context, String fontName) {
        typeface = AppUtils.getFontTypeface(context, fontName);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    /**
     * Setting the font for measuring too keeps the width laid out equal to the width drawn.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
