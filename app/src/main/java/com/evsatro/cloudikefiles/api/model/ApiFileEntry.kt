/*
 * One file or folder entry parsed by Gson. Every field has a default, and several Kotlin names
 * differ from their JSON keys: checksum is hash, bytes is size, version is revision and id is
 * remoteId. children holds nested entries of this same type.
 */
package com.evsatro.cloudikefiles.api.model

import com.google.gson.annotations.SerializedName

/** One file or folder as the metadata, search, task and confirm calls return it. */
data class ApiFileEntry(
    @SerializedName("path") val path: String = "",
    @SerializedName("folder") val isFolder: Boolean = false,
    @SerializedName("checksum") val hash: String? = null,
    @SerializedName("bytes") val size: Long = 0,
    @SerializedName("created") val createdAt: Long = 0,
    @SerializedName("modified") val modifiedAt: Long = 0,
    @SerializedName("synced") val syncedAt: Long = 0,
    @SerializedName("id") val remoteId: String? = null,
    @SerializedName("version") val revision: Long = 0,
    @SerializedName("server") val serverName: String? = null,
    @SerializedName("deleted") val deleted: Boolean = false,
    @SerializedName("vga_url") val vgaUrl: String? = null,
    @SerializedName("public_hash") val publicHash: String? = null,
    @SerializedName("owner") val owner: Owner? = null,
    @SerializedName("links") val links: Links? = null,
    @SerializedName("children") val children: List<ApiFileEntry>? = null
) {
    /**
     * isDeleted and getVersion expose deleted and revision under these method names.
     */
    fun isDeleted(): Boolean = deleted

    fun getVersion(): Long = revision

    data class Owner(@SerializedName("id") val id: String? = null, @SerializedName("url") val url: String? = null)

    /**
     * A single url wrapper that Sizes and Preview reuse.
     */
    data class Url(@SerializedName("url") val url: String? = null)

    /**
     * Sizes, Preview and Links carry no SerializedName, so their JSON keys must match the property
     * names.
     */
    data class Sizes(val small: Url? = null, val medium: Url? = null, val large: Url? = null)

    data class Preview(val link: Url? = null)

    data class Links(val sizes: Sizes? = null, val preview: Preview? = null)
}
