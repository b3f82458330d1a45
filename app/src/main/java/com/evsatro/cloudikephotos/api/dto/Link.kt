package com.evsatro.cloudikephotos.api.dto

import com.google.gson.annotations.SerializedName

/** A HAL link of a response. */
data class Link(@SerializedName("href") val href: String?, @SerializedName("templated") val templated: Boolean) {
    val url: String?
        get() = href
}
