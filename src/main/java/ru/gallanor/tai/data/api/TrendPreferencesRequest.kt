/*
 * Request body with a single flag for hiding familiar characters.
 */
package ru.gallanor.tai.data.api

data class TrendPreferencesRequest(
    val hide_familiar_characters: Boolean,
)
