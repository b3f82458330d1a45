package com.evsatro.cloudikephotos.core.data.dto

/** The signed-in user with the storage figures. */
data class UserItem(
    val id: Long,
    val name: String?,
    val role: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val language: String?,
    val timeZone: String?,
    val region: String?,
    val isActive: Boolean,
    val lastLoginAt: Long,
    val lastActivityAt: Long,
    val deletedAt: Long,
    val contentDeletedAt: Long,
    val tenantId: Long,
    val storageLimit: Long,
    val storageUsed: Long
)
