/*
 * Builds the foreground notification from each latest upload status for ForegroundController.
 */
package com.evsatro.cloudikephotos.core.upload.foreground;

import android.app.Notification;

import com.evsatro.cloudikephotos.core.upload.UploadStatus;

public interface ForegroundNotificationFactory {

    Notification createNotification(UploadStatus uploadStatus);
}
