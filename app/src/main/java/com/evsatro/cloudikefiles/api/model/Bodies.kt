/*
 * Gson request and response bodies for the file API. Each maps Kotlin property names to the JSON
 * keys in its annotations.
 */
package com.evsatro.cloudikefiles.api.model

import com.google.gson.annotations.SerializedName

/**
 * Sent as from, to and overwrite.
 */
data class CopyMoveRequest(
    @SerializedName("from") val src: String,
    @SerializedName("to") val dest: String,
    @SerializedName("overwrite") val overwrite: Boolean
)

data class RenameBody(@SerializedName("path") val path: String, @SerializedName("new_name") val newName: String)

/**
 * removeWithShares is serialized under without_trash, and the JSON key, not the property name, is
 * what gets sent.
 */
data class DeleteMultiBody(
    @SerializedName("paths") val paths: List<String>,
    @SerializedName("only_empty") val onlyEmpty: Boolean,
    @SerializedName("without_trash") val removeWithShares: Boolean
)

data class CreatePartBody(@SerializedName("upload_id") val uploadId: String, @SerializedName("part_num") val partNum: Int)

/**
 * Describes how to send the upload: method, url, and optional headers and form fields. uploadId
 * may be null.
 */
data class CreateFileResult(
    @SerializedName("upload_id") val uploadId: String?,
    @SerializedName("method") val method: String,
    @SerializedName("url") val url: String,
    @SerializedName("form_fields") val formFields: Map<String, String>?,
    @SerializedName("headers") val headers: Map<String, String>?,
    @SerializedName("file_id") val fileId: String
)

data class CreatePartResult(
    @SerializedName("url") val url: String,
    @SerializedName("method") val method: String,
    @SerializedName("headers") val headers: Map<String, String>?
)

/**
 * downloadUrl is read from the url key.
 */
data class FileLinkResponse(
    @SerializedName("url") val downloadUrl: String,
    @SerializedName("bytes") val size: Long,
    @SerializedName("version") val version: Long
)
