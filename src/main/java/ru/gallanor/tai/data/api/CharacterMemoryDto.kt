/*
 * One stored character memory: its text, category, importance, source and active flag.
 */
package ru.gallanor.tai.data.api

data class CharacterMemoryDto(
    val id: Long,
    val category: String = "general",
    val content: String,
    val importance: Int = 3,
    val source: String = "auto",
    val is_active: Boolean = true,
    val created_at: String? = null,
    val updated_at: String? = null
)
