/*
 * Outcome of a lab action; built with no arguments, success is false and error is null.
 */
package ru.gallanor.tai.data.api

data class LabActionResponse(
    val success: Boolean = false,
    val error: String? = null
)
