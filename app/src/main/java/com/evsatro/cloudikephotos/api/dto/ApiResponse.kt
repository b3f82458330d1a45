/*
 * Maps an item's name, MIME type and content link from JSON into core photo-item content.
 */
package com.evsatro.cloudikephotos.api.dto

import com.evsatro.cloudikephotos.core.data.dto.PhotoItemContent
import com.google.gson.annotations.SerializedName

/** The content links of an item. */
data class ApiResponse(
    @SerializedName("name") val name: String?,
    @SerializedName("mime_type") val mimeType: String?,
    @SerializedName("_links") val links: ResponseLink
) {
    data class ResponseLink(@SerializedName("content") val content: Link)
}

/**
 * Throws when the content link's href is null, because of the non-null assertion.
 */
fun ApiResponse.toPhotoItemContent(): PhotoItemContent = PhotoItemContent(name, links.content.href!!, mimeType)
