package ru.gallanor.tai.data.api

// ── Персона ───────────────────────────────────────────────────────────────────

data class PersonaAvatarRequest(
    val content_base64: String
)
