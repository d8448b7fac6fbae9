/*
 * Describes one form input: its key, label, starting text and entry flags.
 */
package ru.gallanor.tai.ui.screens

internal data class FormField(
    val key: String,
    val label: String,
    val initial: String = "",
    val numeric: Boolean = false,
    val multiline: Boolean = false,
    val required: Boolean = true,
)
