/*
 * Small view helpers: a visibility check and toggle, an alpha fade, a text listener that reports
 * only the text after each change, and finishing an activity with no transition.
 */
package com.evsatro.evsatro.ui.utils

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.core.view.ViewCompat

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun View.setVisible(visible: Boolean) {
    // False uses GONE, not INVISIBLE, so the hidden view also gives up its layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun animateAlpha(view: View?, alpha: Float, animationDuration: Long) {
    // A null view is skipped, so callers may pass a view that is not bound.
    if (view != null) {
        ViewCompat.animate(view).alpha(alpha).setDuration(animationDuration).start()
    }
}

fun EditText.addAfterTextChangedListener(afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }
    })
}

fun finishNoAnim(activity: Activity) {
    activity.finish()
    // Zero for both animations, called right after finish, drops the closing transition.
    activity.overridePendingTransition(0, 0)
}
