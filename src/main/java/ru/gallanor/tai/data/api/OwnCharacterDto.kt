/*
 * Describes an owned character; only id, name and start message lack defaults, so the other fields
 * fall back to draft, non-public, empty or null values.
 */
package ru.gallanor.tai.data.api

data class OwnCharacterDto(
    val id: String,
    val name: String,
    val prompt: String = "",
    val start_message: String,
    val banner_id: String? = null,
    val is_public: Boolean = false,
    val status: String = "draft",
    val revision_status: String = "draft",
    val tag_ids: List<Int> = listOf(),
    val deleted_until: String? = null
)
