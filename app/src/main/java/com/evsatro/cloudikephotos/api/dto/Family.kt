/*
 * Gson-mapped models for family cloud calls: the family itself, its members, wrappers for list
 * responses, and a request body that carries a name and an inherit_albums flag. List responses
 * nest their items under data and then items, so each wrapper mirrors that two-level shape.
 */
@file:JvmName("FamilyDtos")
package com.evsatro.cloudikephotos.api.dto

import com.google.gson.annotations.SerializedName

/** The family cloud as the API returns it. */
data class FamilyDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("owner_id") val ownerId: Long,
    @SerializedName("is_opened") val isOpened: Boolean,
    @SerializedName("shared_user_id") val sharedUserId: Long,
    @SerializedName("created") val createdAt: Long,
    @SerializedName("updated") val updatedAt: Long,
    @SerializedName("invite_hash") val inviteHash: String?,
    @SerializedName("invite_expires") val inviteExpiresAt: Long?
)

data class FamilyMemberDto(
    @SerializedName("id") val id: String,
    @SerializedName("user_id") val userId: Long,
    @SerializedName("name") val name: String,
    @SerializedName("role") val role: String
)

/**
 * The families are read as data.items, so a body such as {"data":{"items":[...]}} yields the
 * family list.
 */
data class FamilyListResponse(@SerializedName("data") val data: Data) {
    data class Data(@SerializedName("items") val items: List<FamilyDto>)
}

data class FamilyMembersResponse(@SerializedName("data") val data: Data) {
    data class Data(@SerializedName("items") val items: List<FamilyMemberDto>)
}

data class FamilyRequest(@SerializedName("name") val name: String, @SerializedName("inherit_albums") val inheritAlbums: Boolean)
