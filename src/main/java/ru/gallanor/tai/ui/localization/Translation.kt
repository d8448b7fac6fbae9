/*
 * Pairs one piece of interface text with its English and Belarusian wording.
 */
package ru.gallanor.tai.ui.localization

internal data class Translation(
    val english: String,
    val belarusian: String,
)
