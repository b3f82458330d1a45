/*
 * An immutable snapshot; as a data class, statuses with equal state, reasons and counts compare
 * equal, and copy() derives a changed status.
 */
package com.evsatro.cloudikephotos.core.upload

/** Whether the uploader runs, why it pauses, and how many photos wait. */
data class UploadStatus(
    val state: State,
    val reasons: List<Reason>,
    val totalPhotoCount: Int,
    val pendingPhotoCount: Int
) {
    enum class State { UPLOADING, PAUSED }

    /**
     * Several reasons can hold at once, since the status keeps a list.
     */
    enum class Reason {
        LOW_BATTERY,
        NO_CONNECTION,
        NO_CONNECTION_WIFI,
        CONNECTION_ROAMING,
        BACKEND_NOT_READ,
        LOCAL_GALLERY_NOT_READ,
        ANOTHER_APP_INSTALLED,
        LOW_CLOUD_STORAGE,
        TOKEN_EXPIRED,
        LOGGING_OUT,
        STORAGE_PERMISSION_NOT_GRANTED,
        AUTO_UPLOAD_DISABLED,
        COMPETITION_NOT_FINISHED
    }
}
