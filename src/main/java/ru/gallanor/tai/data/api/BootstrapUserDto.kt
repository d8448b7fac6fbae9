/*
 * Holds one user's account state as an immutable record: identity, language, age and consent
 * flags, subscription tiers, balances and credit settings.
 */
package ru.gallanor.tai.data.api

/**
 * The privacy-consent, admin and paid-credit fields have defaults, so callers may omit them; every
 * other field must be passed.
 */
data class BootstrapUserDto(
    val id: Long,
    val username: String?,
    val language: String,
    val date_of_birth: String?,
    val age: Int?,
    val age_restricted: Boolean,
    val age_suspicious: Boolean,
    val tos_accepted: Boolean,
    val tos_version: String?,
    val privacy_consent_accepted: Boolean = false,
    val privacy_consent_version: String? = null,
    val is_pro: Boolean,
    val is_ultra: Boolean,
    val is_admin: Boolean = false,
    val rcoins: Int,
    val tickets: Int,
    val paid_token_credits: Int = 0,
    val paid_credit_percent: Double = 0.0
)
