package com.evsatro.cloudikephotos.core.data.dto

/** Where a photo's content can be fetched or streamed from. */
data class PhotoItemContent(val name: String?, val url: String, val mimeType: String?)
