package com.evsatro.evsatro.ui

import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout

/**
 * The unchecked cast holds because MainActivity posts this only after an as? MotionLayout check.
 */
class LayoutReadyRunnable(private val view: View) : Runnable {
    override fun run() {
        (view as MotionLayout).transitionToEnd()
    }
}
