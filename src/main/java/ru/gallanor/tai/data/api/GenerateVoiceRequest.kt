/*
 * Voice generation request body; regenerate defaults to false when omitted.
 */
package ru.gallanor.tai.data.api

data class GenerateVoiceRequest(
    val regenerate: Boolean = false
)
