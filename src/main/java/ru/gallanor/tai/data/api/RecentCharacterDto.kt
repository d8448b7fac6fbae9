package ru.gallanor.tai.data.api

// ─── Recent characters ────────────────────────────────────────────────────────

data class RecentCharacterDto(
    val id: String,
    val name: String,
    val description: String = "",
    val banner_id: String? = null,
    val category_names: List<String>? = null,
)
