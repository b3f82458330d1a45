package com.evsatro.evsatro.ui

import android.view.View
import androidx.constraintlayout.a.b.q

/**
 * The unchecked cast holds because MainActivity posts this only after an as? q check.
 */
class LayoutReadyRunnable(private val view: View) : Runnable {
    override fun run() {
        (view as q).c()
    }
}
