/*
 * Edit text that takes its typeface from layout attributes and manages its own focus. Losing focus
 * hides the soft keyboard and makes the field non-focusable, so only a touch or code focuses it
 * again. Back and done or unspecified editor actions clear focus. While focused, the hint can be
 * blanked and then restored on blur, and the cursor shows only if it was visible when the view was
 * built.
 */
package com.evsatro.evsatro.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.telkomsel.cloudmax.R;
import com.evsatro.evsatro.tool.AppUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class FontEditText extends AppCompatEditText {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private CharSequence hintBackup;
    private final boolean initialCursorVisible;
    private final boolean focusableOnTouch;

    private boolean hintClearedOnFocus = true;
    private boolean clearFocusOnBack = true;

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both are read after super has applied the XML attributes, so they record the declared
        // cursor and focusability before any focus handling changes them.
        initialCursorVisible = isCursorVisible();
        focusableOnTouch = isFocusable() || isFocusableInTouchMode();
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontEditText);
        final String fontName = a.getString(1);
        // Index 2 turns on hint clearing, index 0 turns on clearing focus on back, and index 1
        // names the font; both flags default to true.
        hintClearedOnFocus = a.getBoolean(2, true);
        clearFocusOnBack = a.getBoolean(0, true);
        if (fontName != null && fontName.length() > 0) {
            applyFont(context, fontName);
        }
        a.recycle();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (!focused) {
            Context context = getContext();
            Object systemService = context != null ? context.getSystemService(Context.INPUT_METHOD_SERVICE) : null;
            InputMethodManager imm = systemService instanceof InputMethodManager ? (InputMethodManager) systemService : null;
            if (imm != null) {
                // Focusability is turned off so the field can't regain focus by itself;
                // onTouchEvent turns it back on.
                setFocusable(false);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
        if (hintClearedOnFocus) {
            if (focused) {
                hintBackup = getHint();
                setHint("");
            } else {
                // Restores the backed-up hint only if the hint is still the blank set on focus;
                // the backup is dropped either way.
                if (getHint() == "") {
                    setHint(hintBackup);
                }
                hintBackup = null;
            }
        }
        setCursorVisible(initialCursorVisible && focused);
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && focusableOnTouch && isEnabled()) {
            // Focusability must be restored before requestFocus, which does nothing on a
            // non-focusable view; a view that was never focusable stays that way.
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back pressed: consume it and, if enabled, clear focus
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (clearFocusOnBack) {
                clearFocus();
            }
            // Back is consumed even when clearFocusOnBack is false, so the key goes no further.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int i) {
        if (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_UNSPECIFIED) {
            clearFocus();
        }
        super.onEditorAction(i);
    }

    private boolean applyFont(Context context, String fontName) {
        if (fontName != null && fontName.length() > 0) {
            // An app-provided typeface wins; otherwise a system family of that name is created
            // with the current style (NORMAL if there is none), and subpixel text is turned on.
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
        return false;
    }
}
