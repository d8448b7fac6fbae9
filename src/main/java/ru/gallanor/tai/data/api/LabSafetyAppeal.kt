/*
 * Appeal record tying a character to a decision id, with optional message and creation time.
 */
package ru.gallanor.tai.data.api

data class LabSafetyAppeal(
    val id: Long,
    val character_id: String,
    val decision_id: Long,
    val message: String? = null,
    val created_at: String? = null
)
