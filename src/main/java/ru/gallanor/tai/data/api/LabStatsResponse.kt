/*
 * Counters for users, activity, messages and characters default to zero, and the redis, database
 * and error strings default to null, so any field may be omitted.
 */
package ru.gallanor.tai.data.api

data class LabStatsResponse(
    val users: Int = 0,
    val active_today: Int = 0,
    val active_week: Int = 0,
    val messages_total: Int = 0,
    val pro_users: Int = 0,
    val characters_total: Int = 0,
    val public_characters: Int = 0,
    val redis: String? = null,
    val database: String? = null,
    val error: String? = null
)
