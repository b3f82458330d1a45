package com.evsatro.cloudikephotos.core.data.dto

/** The user's family cloud. */
data class FamilyItem(
    val id: String,
    val name: String,
    val ownerId: Long,
    val isOpened: Boolean,
    val sharedUserId: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val inviteHash: String?,
    val inviteExpiresAt: Long?
)
