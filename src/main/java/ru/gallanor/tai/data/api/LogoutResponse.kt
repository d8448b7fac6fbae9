/*
 * Reduces a logout result to a single success flag.
 */
package ru.gallanor.tai.data.api

data class LogoutResponse(
    val success: Boolean
)
