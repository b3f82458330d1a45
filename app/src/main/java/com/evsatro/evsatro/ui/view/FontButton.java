package com.evsatro.evsatro.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.telkomsel.cloudmax.R;
import com.evsatro.evsatro.tool.AppUtils;

/**
 * Button with custom typeface.
 */
public final class FontButton extends AppCompatButton {

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Index 1 is the HTML flag and index 0 the font name.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontButton);
        boolean applyHtml = a.getBoolean(1, false);
        // HTML is parsed from the text already set from XML, before the font is applied.
        if (applyHtml) {
            setText(Html.fromHtml(getText().toString()));
        }
        String fontName = a.getString(0);
        if (!TextUtils.isEmpty(fontName)) {
            applyFont(context, fontName);
        }
        // Recycled on every path; nothing reads the array afterwards.
        a.recycle();
    }

    /**
     * Apply requested typeface to this button.
     * <p>
     * If the app does not provide a typeface with this name, a system typeface of that
     * family is created with the current style.
     *
     * @param context  not used; the view's own context is used instead.
     * @param fontName name of the typeface.
     * @return true if the typeface successfully applied to button. false otherwise.
     */
    public boolean applyFont(Context context, String fontName) {
        // A null or empty name leaves the typeface unchanged.
        if (TextUtils.isEmpty(fontName)) {
            return false;
        }

        // Uses the view's own context, not the argument.
        Typeface typeface = AppUtils.getFontTypeface(getContext(), fontName);
        if (typeface == null) {
            // The fallback keeps the current style, such as bold, and uses NORMAL when no typeface
            // is set yet.
            typeface = Typeface.create(fontName, (getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL));
        }

        if (typeface != null) {
            setTypeface(typeface);
            // Subpixel text is added to the existing paint flags, not replacing them.
            setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            return true;
        } else {
            return false;
        }
    }
}
