package com.evsatro.cloudikephotos.core.data.dto

/** A folder of the local gallery, with its auto-upload switch. */
data class BucketItem(val bucketId: String, val path: String, val name: String, val isEnabled: Boolean)
