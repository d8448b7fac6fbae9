/*
 * Immutable value pairing an id and label with two flags, both false unless given.
 */
package ru.gallanor.tai.ui.screens

internal data class ModelChoice(
    val id: String,
    val label: String,
    val proOnly: Boolean = false,
    val ultraOnly: Boolean = false,
)
