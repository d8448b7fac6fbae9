/*
 * Holds a profile's daily request and token quota figures, paid request and credit counts, and
 * whether a start is allowed; daily_limit, date and reset_at may be null.
 */
package ru.gallanor.tai.data.api

data class ProfileQuotaDto(
    val daily_limit: Int?,
    val daily_used: Int,
    val paid_requests: Int,
    val date: String?,
    val is_unlimited: Boolean = false,
    val daily_token_budget: Int = 0,
    val daily_token_used: Int = 0,
    val daily_token_remaining: Int = 0,
    val daily_used_percent: Double = 0.0,
    val daily_remaining_percent: Double = 100.0,
    val paid_token_credits: Int = 0,
    val paid_credit_percent: Double = 0.0,
    val can_start: Boolean = true,
    val reset_at: String? = null,
)
