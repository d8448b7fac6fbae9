/*
 * Status reply to a settings update, with an optional result object.
 */
package ru.gallanor.tai.data.api

data class UpdateSettingsResponse(
    val status: String,
    val updated: SettingsUpdateResult? = null
)
