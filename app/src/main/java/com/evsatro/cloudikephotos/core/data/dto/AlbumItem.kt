/*
 * Carries one album for display, with an optional cover photo, counts and sharing fields; the
 * nested Type maps the album kind to and from its string value.
 */
package com.evsatro.cloudikephotos.core.data.dto

/** An album with its cover, as the UI shows it. */
data class AlbumItem(
    val id: String,
    val cover: PhotoItem?,
    val createdAt: Long,
    val updatedAt: Long,
    val description: String?,
    val type: Type,
    val sharedHash: String?,
    val isSharedForEdit: Boolean,
    val sharedLink: String?,
    val photoCount: Int,
    val firstPhotoCreatedAt: Long,
    val lastPhotoCreatedAt: Long
) {
    enum class Type(val value: String) {
        SIMPLE("simple"), SHARED("shared"), SMART("smart"), HIDDEN_SHARED("hidden_shared");

        companion object {
            /**
             * Returns the constant whose value matches, so "smart" gives SMART; any other string
             * throws NoSuchElementException.
             */
            fun fromValue(value: String): Type = values().first { it.value == value }
        }
    }
}
