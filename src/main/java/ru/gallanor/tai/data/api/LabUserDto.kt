/*
 * Describes one lab user; only id is required, and every other field defaults to null, false or
 * zero.
 */
package ru.gallanor.tai.data.api

data class LabUserDto(
    val id: Long,
    val username: String? = null,
    val profile_id: String? = null,
    val is_banned: Boolean = false,
    val pro: String? = null,
    val message_count: Int = 0,
    val last_active: String? = null,
    val model: String? = null,
    val age_suspicious: Boolean = false
)
