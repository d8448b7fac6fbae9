/*
 * Groups a regex pattern with its English and Belarusian strings in one value.
 */
package ru.gallanor.tai.ui.localization

internal data class DynamicTranslation(
    val pattern: Regex,
    val english: String,
    val belarusian: String
)
