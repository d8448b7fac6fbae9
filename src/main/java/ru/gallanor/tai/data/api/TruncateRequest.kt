/*
 * Asks to keep keep_count messages, optionally relative to before_message_id.
 */
package ru.gallanor.tai.data.api

data class TruncateRequest(
    val keep_count: Int,
    val before_message_id: Long? = null,
)
