package ru.gallanor.tai.ui.screens

/** Form describing a service action and its fields. */
internal data class ServiceForm(
    val action: String,
    val title: String,
    val confirmLabel: String,
    val fields: List<FormField>,
    val targetId: Int? = null,
)
