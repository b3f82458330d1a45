/*
 * Bound service that lets upload code switch it into and out of the foreground through ForeBinder,
 * holding a Wi-Fi lock and a partial wake lock only while in the foreground. The AtomicBoolean
 * foregroundFlag records that state and also serves as the monitor. Show and hide therefore run
 * one at a time, and each acts only on a real state change, which keeps start and stop, and
 * acquire and release, paired.
 */
package com.evsatro.cloudikephotos.core.upload.foreground

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import com.evsatro.logging.Logger2
import java.util.concurrent.atomic.AtomicBoolean

class ForeService : Service() {

    private val binder = ForeBinder()
    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val foregroundFlag = AtomicBoolean(false)

    inner class ForeBinder : Binder() {
        // A call made while already in the foreground does nothing, so the notification passed
        // here is ignored; updateNotification changes it instead.
        fun showForeground(notification: Notification) {
            synchronized(
                lock = foregroundFlag,
                block = {
                    if (!foregroundFlag.get()) {
                        startForeground(FOREGROUND_SERVICE_NOTIFICATION_ID, notification)
                        foregroundFlag.set(true)
                        acquireWakeLocks()
                        Logger2.get().i(logTag, "Started foreground")
                    }
                }
            )
        }

        fun hideForeground() {
            synchronized(
                lock = foregroundFlag,
                block = {
                    if (foregroundFlag.get()) {
                        // true also removes the foreground notification.
                        stopForeground(true)
                        foregroundFlag.set(false)
                        releaseWakeLocks()
                        Logger2.get().i(logTag, "Stopped foreground")
                    }
                }
            )
        }

        // Reads without the lock, so the answer can change right after it returns.
        fun isForeground() = foregroundFlag.get()

        // Posting under the foreground ID replaces the shown notification; failures are logged and
        // swallowed.
        fun updateNotification(notification: Notification) {
            try {
                NotificationManagerCompat.from(applicationContext)
                    .notify(FOREGROUND_SERVICE_NOTIFICATION_ID, notification)
                Logger2.get().w(logTag, "Notification updated")
            } catch (ex: Exception) {
                Logger2.get().w(logTag, "Error updating notification", ex)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    private fun acquireWakeLocks() {
        // The flag check in showForeground keeps this from firing in normal use; it stops a second
        // lock pair from replacing a held one.
        if (wifiLock?.isHeld == true || wakeLock?.isHeld == true) {
            throw IllegalStateException("Wakelocks already acquired for $WAKELOCK_TAG")
        }

        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WAKELOCK_TAG).apply {
            // Not reference counted, so the single release in releaseWakeLocks frees the lock
            // however many times it was acquired.
            setReferenceCounted(false)
            acquire()
        }

        val powerManager = applicationContext.getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG).apply {
            setReferenceCounted(false)
            acquire()
        }

        Logger2.get().i(logTag, "Wakelocks acquired for $WAKELOCK_TAG")
    }

    private fun releaseWakeLocks() {
        wifiLock?.release()
        wakeLock?.release()
        Logger2.get().i(logTag, "Wakelocks released for $WAKELOCK_TAG")
    }

    companion object {
        private const val FOREGROUND_SERVICE_NOTIFICATION_ID = 237247
        private const val WAKELOCK_TAG = "PhotoSync:ForegroundPhotoUploadService"
        private const val logTag = "PhForeUploadSvc"
    }
}
