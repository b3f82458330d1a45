/*
 * Extends the Material TextInputLayout so that, whenever error display is turned on, the error
 * text view and the container holding it are stretched to full width and centered horizontally.
 */
package com.evsatro.evsatro.ui.utils

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.karumi.dexter.R

class TextInputLayoutCenter(context: Context, attrs: AttributeSet) :
    TextInputLayout(context, attrs) {

    /**
     * The layout is adjusted only when enabling, and only after super has run, since the error
     * view is looked up in the hierarchy that super produces. The id comes from the R class
     * imported here. If the view is absent, nothing changes. If the parent or its layout params
     * are not the expected types, the cast exception is caught and printed, and the default layout
     * stays.
     */
    override fun setErrorEnabled(enabled: Boolean) {
        super.setErrorEnabled(enabled)
        if (!enabled) return
        try {
            val errorView = findViewById<TextView>(R.id.textinput_error)
            errorView?.let {
                val errorLayout = errorView.parent as FrameLayout
                val layoutParams =
                    errorLayout.layoutParams as LinearLayout.LayoutParams
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL
                layoutParams.width = LayoutParams.MATCH_PARENT
                layoutParams.height = LayoutParams.WRAP_CONTENT
                errorLayout.layoutParams = layoutParams
                errorView.gravity = Gravity.CENTER_HORIZONTAL
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
