package com.evsatro.cloudikephotos.api.dto

import com.google.gson.annotations.SerializedName

/** Where a photo was taken, with the addresses found for the place. */
class GeoDto {
    @SerializedName("latitude") var latitude: Double = 0.0
    @SerializedName("longitude") var longitude: Double = 0.0
    @SerializedName("addresses") var addresses: List<GeoAddress>? = null

    class GeoAddress {
        @SerializedName("language") var language: String? = null
        @SerializedName("city") var city: String? = null
        @SerializedName("address") var address: String? = null
        @SerializedName("lines") var lines: List<String>? = null
    }
}
