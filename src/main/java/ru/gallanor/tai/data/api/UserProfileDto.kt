/*
 * Holds one user's profile as an immutable data class with snake_case property names: counters,
 * online status, pro and ultra flags with expiry strings, a quota object and a badge list.
 */
package ru.gallanor.tai.data.api

/**
 * Only five properties have defaults, so callers may omit them; every other property, even a
 * nullable one, must be passed.
 */
data class UserProfileDto(
    val status: String,
    val user_id: Long,
    val username: String?,
    val profile_id: String?,
    val avatar_url: String? = null,
    val model_preference: String?,
    val favorite_character: String?,
    val message_count: Int,
    val rcoins: Int,
    val tickets: Int,
    val referral_count: Int,
    val last_active: String?,
    val is_online: Boolean,
    val status_text: String,
    val is_pro: Boolean,
    val pro_expires_at: String?,
    val pro_via_boost: Boolean = false,
    val pro_boost_granted_at: String? = null,
    val is_ultra: Boolean,
    val ultra_expires_at: String?,
    val quota: ProfileQuotaDto,
    val badges: List<ProfileBadgeDto>,
    val paid_token_credits: Int = 0,
    val rc_per_request: Int = 5
)
