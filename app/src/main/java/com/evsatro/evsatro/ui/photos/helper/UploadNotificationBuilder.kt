/*
 * Builds the notification shown while photos upload in the foreground, acting as the
 * ForegroundNotificationFactory that the upload core calls with each UploadStatus.
 * ensureNotificationChannel must run before any notification is posted, because createNotification
 * targets that same channel id. Each notification shows the pending photo count and reopens
 * MainActivity when tapped.
 */
package com.evsatro.evsatro.ui.photos.helper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.cloudikephotos.core.upload.foreground.ForegroundNotificationFactory
import com.telkomsel.cloudmax.R

class UploadNotificationBuilder(private val context: Context) : ForegroundNotificationFactory {
    companion object {
        private const val CHANNEL_ID = "foreground_upload_progress"

        @JvmStatic
        fun ensureNotificationChannel(context: Context) {
            // Low importance keeps the progress notification silent, with no heads-up popup.
            // Creating a channel with an id that already exists only updates its name, so repeated
            // calls do no harm.
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notifications__channel__photos),
                NotificationManager.IMPORTANCE_LOW,
            )
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }

    override fun createNotification(uploadStatus: UploadStatus): Notification {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new copy on
            // top of it.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        }

        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates,
        // and FLAG_IMMUTABLE sets the mutability flag that recent Android versions require.
        val pendingIntent = PendingIntent.getActivity(
            context,
            13244,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentIntent(pendingIntent)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(
                App.getInstance().resources.getString(
                    R.string.photos__autoupload__progress__notif,
                    uploadStatus.pendingPhotoCount
                )
            )
            .build()
    }

}
