package com.evsatro.evsatro.ui.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.core.g.v;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ViewUtilsKt {

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    public static final boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding uses GONE, so the view also gives up its layout space.
     */
    public static final void setVisible(View v, boolean visible) {
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static final void animateAlpha(View view, float alpha, long animationDuration) {
        // A null view is ignored instead of throwing.
        if (view != null) {
            v.o(view).a(alpha).a(animationDuration).c();
        }
    }

    public static final void addAfterTextChangedListener(EditText editText, final Function1<? super String, Unit> afterTextChanged) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // String.valueOf turns a null Editable into the text "null" instead of throwing.
                afterTextChanged.invoke(String.valueOf(editable));
            }
        });
    }

    public static final void finishNoAnim(Activity activity) {
        // Runs after finish so the zero pair replaces the exit transition; 0 means no animation.
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
