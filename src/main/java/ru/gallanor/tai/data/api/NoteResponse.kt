/*
 * Note status and text; max_length defaults to 1024 and the pro and ultra flags to false.
 */
package ru.gallanor.tai.data.api

data class NoteResponse(
    val status: String,
    val note: String,
    val max_length: Int = 1024,
    val is_pro: Boolean = false,
    val is_ultra: Boolean = false
)
