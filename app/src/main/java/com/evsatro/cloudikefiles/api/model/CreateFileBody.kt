package com.evsatro.cloudikefiles.api.model

import com.google.gson.annotations.SerializedName

/** Body of files/create: the remote path as name, the overwrite flag, the known version and the client data. */
data class CreateFileBody(
    @SerializedName("path") val name: String,
    @SerializedName("overwrite") val override: Boolean,
    @SerializedName("version") val revision: Long?,
    @SerializedName("atime") val atime: Long,
    @SerializedName("mtime") val mtime: Long,
    @SerializedName("device_id") val profile: String?,
    @SerializedName("device_reference") val originalName: String,
    @SerializedName("size") val size: Long
)
