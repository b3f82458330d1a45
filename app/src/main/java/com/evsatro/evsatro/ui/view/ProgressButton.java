/*
 * Wraps an inflated button and spinner in a frame that tracks text, disabled and in-progress
 * state. Setting progress hides the button text behind the spinner and notifies the listener.
 * Touches reach the inner button through onInterceptTouchEvent only while the frame is neither
 * disabled nor in progress. Child views are fetched through a small cache keyed by id.
 */
package com.evsatro.evsatro.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.telkomsel.cloudmax.R;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ProgressButton extends FrameLayout {

    private Function1<? super Boolean, Unit> onProgressChangedListener;

    private String text;
    private boolean inProgress;
    private boolean disabled;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.progress_button, this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressButton);
        try {
            String fontName = a.getString(1);
            if (!TextUtils.isEmpty(fontName)) {
                ((FontButton)findCachedView(R.id.font_button)).applyFont(context, fontName);
            }
            // Order matters: the text is saved before setInProgress can blank it, and disabled is
            // set before progress because setInProgress computes the frame's enabled state from
            // it.
            setText(a.getString(3));
            setDisabled(a.getBoolean(0, false));
            setInProgress(a.getBoolean(2, false));
        } finally {
            a.recycle();
        }
    }

    public final Function1<Boolean, Unit> getOnProgressChanged() {
        return (Function1<Boolean, Unit>) onProgressChangedListener;
    }

    public final void setOnProgressChanged(Function1<? super Boolean, Unit> listener) {
        onProgressChangedListener = listener;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String value) {
        text = value;
        FontButton v = (FontButton)findCachedView(R.id.font_button);
        if (v != null) {
            v.setText(value);
        }
    }

    public final boolean getInProgress() {
        return inProgress;
    }

    public final void setInProgress(boolean value) {
        inProgress = value;
        // The frame is enabled only when neither flag is set, e.g. disabled false and value true
        // disables it.
        setEnabled(!value && !disabled);
        ProgressBar v1 = (ProgressBar)findCachedView(R.id.spinner);
        if (v1 != null) {
            ViewUtilsKt.setVisible(v1, value);
        }
        FontButton v2 = (FontButton)findCachedView(R.id.font_button);
        if (v2 != null) {
            v2.setClickable(!value);
        }
        FontButton v3 = (FontButton)findCachedView(R.id.font_button);
        if (v3 != null) {
            // The text is blanked while the spinner shows, and the last saved text comes back when
            // progress ends.
            v3.setText(value ? "" : text);
        }
        Function1<? super Boolean, Unit> p = onProgressChangedListener;
        if (p != null) {
            // The listener runs on every call, even when the value doesn't change.
            p.invoke(value);
        }
    }

    public final boolean getDisabled() {
        return disabled;
    }

    public final void setDisabled(boolean value) {
        disabled = value;
        setEnabled(!value && !inProgress);
        FontButton v = (FontButton)findCachedView(R.id.font_button);
        if (v != null) {
            v.setEnabled(!value);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!disabled && !inProgress) {
            FontButton v = (FontButton)findCachedView(R.id.font_button);
            if (v != null) {
                // The inner button gets the event directly here; returning true then sends the
                // rest of the gesture to this frame instead of its children.
                v.onTouchEvent(event);
            }
        }
        return isEnabled() && !disabled && !inProgress;
    }

    private HashMap viewCache;

    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        // A missing id stores null, which reads the same as no entry, so it is looked up again on
        // the next call.
        View viewCache = (View)this.viewCache.get(id);
        if (viewCache == null) {
            viewCache = this.findViewById(id);
            this.viewCache.put(id, viewCache);
        }
        return viewCache;
    }
}
