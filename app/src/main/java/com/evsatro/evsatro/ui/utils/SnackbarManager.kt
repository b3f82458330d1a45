/*
 * Queues snackbars so that at most one is current and one is pending, each identified by a weakly
 * held Callback. show() either restarts the current record's timer or stores the request as
 * pending and asks the current one to leave with event 2. The pending record becomes current only
 * once the current slot is empty, which happens when cancel() is called for it or its callback is
 * gone. Timeouts are main-thread handler messages whose obj is the record, and they only report
 * event 0, so current stays set until cancel().
 */
package com.evsatro.evsatro.ui.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

/**
 * Snackbar scheduler.
 */
class SnackbarManager private constructor() {

    private val lock = Any()
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback { message ->
        if (message.what == MSG_TIMEOUT) {
            onTimeout(message.obj as SnackbarRecord)
        }
        false
    })

    private var current: SnackbarRecord? = null
    private var pending: SnackbarRecord? = null

    interface Callback {
        fun onShown()
        fun onDismissed(event: Int)
    }

    /**
     * Schedules snackbar to be shown.
     * If another snackbar is scheduled already, it will be scheduled after it.
     *
     */
    fun show(duration: Int, callback: Callback) {
        synchronized(lock) {
            // Showing the current snackbar again only updates its duration and restarts its timer;
            // removing messages by the record token drops the old timeout first.
            if (isCurrent(callback)) {
                current!!.duration = duration
                handler.removeCallbacksAndMessages(current)
                scheduleTimeout(current!!)
                return
            }

            if (isPending(callback)) {
                pending!!.duration = duration
            } else {
                pending = SnackbarRecord(duration, callback)
            }

            // 2: the current snackbar is replaced by the next one
            if (current == null || !notifyEvent(current!!, 2)) {
                current = null
                showNext()
            }
        }
    }

    /**
     * Cancels previously scheduled snackbar
     */
    fun cancel(callback: Callback) {
        synchronized(lock) {
            if (isCurrent(callback)) {
                current = null
                if (pending != null) {
                    showNext()
                }
            } else if (isPending(callback)) {
                pending = null
            }
        }
    }

    fun dismiss(callback: Callback) {
        synchronized(lock) {
            if (isCurrent(callback)) {
                handler.removeCallbacksAndMessages(current)
                // Dismissal goes through the timeout path immediately, so the callback hears event
                // 0 just as it would on a timeout.
                handler.sendMessage(Message.obtain(handler, MSG_TIMEOUT, current))
            }
        }
    }

    fun isShowing(callback: Callback): Boolean {
        synchronized(lock) {
            return isCurrent(callback) || isPending(callback)
        }
    }

    private fun showNext() {
        if (pending == null) {
            return
        }
        current = pending
        pending = null
        // A collected callback leaves current null, and because pending was already cleared,
        // nothing is shown.
        current!!.callback.get()?.onShown() ?: run { current = null }
    }

    private fun notifyEvent(record: SnackbarRecord, event: Int): Boolean {
        return record.callback.get()?.let {
            it.onDismissed(event)
            true
        } ?: false
    }

    private fun isCurrent(callback: Callback): Boolean =
        current != null && current!!.matches(callback)

    private fun isPending(callback: Callback): Boolean =
        pending != null && pending!!.matches(callback)

    private fun scheduleTimeout(record: SnackbarRecord) {
        // Duration codes: -2 never times out, a positive value is milliseconds, -1 gives 1500 ms,
        // and anything else (0 or below -2) gives 2750 ms. For example, 4000 times out after 4000
        // ms.
        val timeout = when {
            record.duration == -2 -> { return }  // indefinite
            record.duration > 0   -> { record.duration }
            record.duration == -1 -> { SnackbarManager.SHORT_DURATION_MS }  // short
            else                  -> { SnackbarManager.LONG_DURATION_MS }
        }
        handler.removeCallbacksAndMessages(record)
        handler.sendMessageDelayed(Message.obtain(handler, MSG_TIMEOUT, record), timeout.toLong())
    }

    private fun onTimeout(record: SnackbarRecord) {
        synchronized(lock) {
            // Skips a message whose record was already cancelled or replaced.
            if (current === record || pending === record) {
                // 0: dismissed by timeout
                notifyEvent(record, 0)
            }
        }
    }

    private class SnackbarRecord(var duration: Int, callback: Callback) {
        val callback: WeakReference<Callback> = WeakReference(callback)

        fun matches(callback: Callback): Boolean =
            this.callback.get() === callback
    }

    companion object {

        private const val LONG_DURATION_MS = 2750
        private const val SHORT_DURATION_MS = 1500

        private const val MSG_TIMEOUT = 0

        private var instance: SnackbarManager? = null


        fun getInstance(): SnackbarManager {
            if (instance == null) {
                instance = SnackbarManager()
            }
            return instance!!
        }
    }
}
