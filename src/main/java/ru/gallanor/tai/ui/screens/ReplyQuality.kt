package ru.gallanor.tai.ui.screens

/** Reply quality option, optionally tied to a required plan. */
internal data class ReplyQuality(
    val id: String,
    val label: String,
    val requiredPlan: String? = null,
)
