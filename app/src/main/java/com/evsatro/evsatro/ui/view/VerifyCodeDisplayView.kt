/*
 * Shows a verification code with one character per TextView, using up to six slots found by id
 * after inflation. Setting value splits the string into characters and redraws, and reading value
 * joins them back.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.telkomsel.cloudmax.R

class VerifyCodeDisplayView : LinearLayout {

    private val digitViews = ArrayList<TextView>()
    private val values = ArrayList<String>()

    private var maxLength = 6

    private val digitIds = intArrayOf(
        R.id.digit1, R.id.digit2, R.id.digit3,
        R.id.digit4, R.id.digit5, R.id.digit6
    )

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        for (id in digitIds) {
            digitViews.add(findViewById<View>(id) as TextView)
        }
        // Redraws here because a value set before inflation had no digit views to show it in.
        updateDigits()
    }

    var value: String
        get() = values.joinToString("")
        set(value) {
            values.clear()
            for (i in value.indices) {
                // Extra characters are dropped, so "1234567" is stored and shown as "123456".
                if (i >= maxLength) break
                values.add(value[i].toString())
            }
            updateDigits()
        }


    private fun updateDigits() {
        for ((i, digitView) in digitViews.withIndex()) {
            digitView.text = if (i < maxLength && i < values.size) values[i] else ""
        }
    }
}
