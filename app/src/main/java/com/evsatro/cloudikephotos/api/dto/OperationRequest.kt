package com.evsatro.cloudikephotos.api.dto

import com.google.gson.annotations.SerializedName

/** An operation on photos or album items: its action and the item (or storage object) URLs. */
data class OperationRequest(
    @SerializedName("action") val action: String,
    @SerializedName("items") val items: List<String>,
    @SerializedName("type") val type: String? = null
)
