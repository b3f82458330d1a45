package com.evsatro.evsatro.ui.utils

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView

/**
 * A short message shown on top of a view group (the app bar or the content), removed after its
 * duration or on a tap of its action.
 */
class TSnackbar private constructor(private val parent: ViewGroup, private val text: CharSequence, private val duration: Int) {
    private var actionRes = -1

    /** -1 for no action; otherwise the action's label, which dismisses the message. */
    fun setAction(resId: Int): TSnackbar {
        actionRes = resId
        return this
    }

    fun show() {
        val view = TextView(parent.context)
        view.text = if (actionRes > 0) "$text  ${parent.context.getString(actionRes)}" else text
        view.setTextColor(Color.WHITE)
        view.setBackgroundColor(Color.DKGRAY)
        view.setPadding(32, 24, 32, 24)
        parent.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (actionRes > 0) view.setOnClickListener { parent.removeView(view) }
        view.postDelayed({ parent.removeView(view) }, if (duration == LENGTH_LONG) 2750L else 1500L)
    }

    companion object {
        const val LENGTH_SHORT = -1
        const val LENGTH_LONG = 0

        @JvmStatic
        fun make(parent: ViewGroup, resId: Int, duration: Int): TSnackbar =
            TSnackbar(parent, parent.context.getText(resId), duration)
    }
}
