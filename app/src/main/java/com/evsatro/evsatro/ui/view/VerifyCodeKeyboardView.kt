/*
 * Numeric keypad that forwards each key press to listener as a string: a digit key sends its own
 * label text, and the backspace key sends BACKSPACE. The buttons are looked up and wired once the
 * layout is inflated, and with no listener set, presses are ignored.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.telkomsel.cloudmax.R

class VerifyCodeKeyboardView : LinearLayout {

    var listener: ActionCallback? = null

    private var backspaceButton: View? = null

    private val digitIds = intArrayOf(
        R.id.digit0, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4,
        R.id.digit5, R.id.digit6, R.id.digit7, R.id.digit8, R.id.digit9
    )

    private val keyClickListener = View.OnClickListener { v ->
        val value = (v as TextView).text.toString()
        listener?.handleAction(value)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        backspaceButton = findViewById(R.id.button_backspace)
        for (id in digitIds) {
            findViewById<View>(id).setOnClickListener(keyClickListener)
        }
        backspaceButton?.setOnClickListener { notifyBackspace() }
    }

    private fun notifyBackspace() {
        listener?.handleAction(BACKSPACE)
    }

    companion object {
        /** The action id the backspace key sends; the digit keys send their digit. */
        const val BACKSPACE = "backspace"
    }
}
