/*
 * Text view whose font and optional HTML rendering come from layout attributes; both are applied
 * once, in the constructor.
 */
package com.evsatro.evsatro.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.telkomsel.cloudmax.R;
import com.evsatro.evsatro.tool.AppUtils;

public final class FontTextView extends AppCompatTextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        // Index 0 turns the text already set from XML into styled HTML; index 3 names the font.
        boolean applyHtml = a.getBoolean(0, false);
        if (applyHtml) {
            setText(Html.fromHtml(getText().toString()));
        }

        String fontName = a.getString(3);
        if (!TextUtils.isEmpty(fontName)) {
            applyFont(context, fontName);
        }
        a.recycle();
    }

    public boolean applyFont(Context context, String fontName) {
        // In the layout editor no font is loaded, and success is reported anyway.
        if (isInEditMode()) return true;
        if (TextUtils.isEmpty(fontName)) {
            return false;
        }
        // Lookup order matches the other font views: the app font first, then a system family with
        // the current style, then subpixel rendering.
        Typeface typeface = AppUtils.getFontTypeface(getContext(), fontName);
        if (typeface == null) {
            typeface = Typeface.create(fontName, (getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL));
        }

        if (typeface != null) {
            setTypeface(typeface);
            setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            return true;
        } else {
            return false;
        }
    }
}
