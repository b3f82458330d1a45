/*
 * Holds a photo or video item that Gson parses from the photos API: identity, timestamps, media
 * type, size, dimensions, checksum, client data, geo data and links. The derived timestamp reads
 * the update time and falls back to 0 when the response leaves it out.
 */
package com.evsatro.cloudikephotos.api.dto

import com.google.gson.annotations.SerializedName

/** A photo or video item as the photos API returns it. */
data class BackendItem(
    @SerializedName("id") val id: String,
    @SerializedName("user_id") val userId: Long?,
    @SerializedName("created") val createdAt: Long?,
    @SerializedName("updated") val updatedAt: Long?,
    @SerializedName("created_original") val createdOrigAt: Long,
    @SerializedName("description") val description: String?,
    @SerializedName("media_type") val mediaType: String,
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int,
    @SerializedName("size") val size: Long,
    @SerializedName("checksum") val checksum: String?,
    @SerializedName("client_data") val clientData: ClientDataDto?,
    @SerializedName("geo") val geo: GeoDto?,
    @SerializedName("_links") val links: Links?
) {
    /** The time of the item's last change, for incremental syncs. */
    val timestamp: Long
        get() = updatedAt ?: 0L

    /**
     * Any of the three links may be missing from a response, so callers must handle null.
     */
    data class Links(
        @SerializedName("thumbnail") val thumbnail: Link?,
        @SerializedName("preview") val preview: Link?,
        @SerializedName("original") val original: Link?
    )
}
