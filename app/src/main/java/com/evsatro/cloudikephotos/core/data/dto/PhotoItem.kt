package com.evsatro.cloudikephotos.core.data.dto

/** A photo or video of the timeline or of an album, as the UI shows it. */
data class PhotoItem(
    val id: Long,
    val backendId: String?,
    val userId: Long?,
    val createdOrigAt: Long,
    val updatedAt: Long?,
    val description: String?,
    val mediaType: MediaType,
    val width: Int,
    val height: Int,
    val previewUrl: String?,
    val smallUrl: String?,
    val middleUrl: String?,
    val size: Long,
    val localPath: String?,
    val syncStatus: SyncStatus,
    val isHeader: Boolean
) {
    enum class MediaType {
        PHOTO, VIDEO;

        companion object {
            fun fromValue(value: String): MediaType = valueOf(value.uppercase())
        }
    }

    enum class SyncStatus { PENDING, UPLOADING, DONE, ERROR }
}
