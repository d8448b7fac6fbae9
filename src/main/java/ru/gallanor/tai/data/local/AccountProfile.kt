/*
 * Holds a numeric user id plus username, profile id and avatar URL; each may be null.
 */
package ru.gallanor.tai.data.local

data class AccountProfile(
    val userId: Long,
    val username: String?,
    val profileId: String?,
    val avatarUrl: String?
)
