/*
 * Settings update body whose five fields are all nullable and default to null.
 */
package ru.gallanor.tai.data.api

data class UpdateSettingsRequest(
    val temperature: Float? = null,
    val top_p: Float? = null,
    val model_preference: String? = null,
    val response_length: String? = null,
    val language: String? = null,
)
