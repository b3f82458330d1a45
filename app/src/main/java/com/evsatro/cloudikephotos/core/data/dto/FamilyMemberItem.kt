/*
 * Holds one family member and that member's role.
 */
package com.evsatro.cloudikephotos.core.data.dto

/** A member of the family cloud. */
data class FamilyMemberItem(
    val id: String,
    val name: String,
    val userId: Long,
    val familyId: String,
    val role: Role
) {
    enum class Role {
        OWNER, MEMBER;

        object Parser {
            /**
             * Upper-cases before valueOf, so "owner" gives OWNER; an unknown name throws
             * IllegalArgumentException.
             */
            fun fromString(value: String): Role = valueOf(value.uppercase())
        }

        companion object {
            @JvmField
            val companion = Parser
        }
    }
}
