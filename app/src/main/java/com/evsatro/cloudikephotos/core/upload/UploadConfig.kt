package com.evsatro.cloudikephotos.core.upload

/** When and what the uploader may upload. */
data class UploadConfig(
    val isAutoUploadEnabled: Boolean,
    val isMobileUploadAllowed: Boolean,
    val isRoamingUploadAllowed: Boolean,
    val minBatteryLevel: Float,
    val isVideoUploadEnabled: Boolean,
    val isPhotosFirst: Boolean,
    val maxRetryCount: Int
) {
    companion object {
        /** Auto-upload off; on Wi-Fi only, not in roaming, from 15 % battery; photos and videos. */
        fun getDefault(): UploadConfig = UploadConfig(false, false, false, 0.15f, true, false, 5)

        fun defaultConfig(): UploadConfig = getDefault()
    }
}
