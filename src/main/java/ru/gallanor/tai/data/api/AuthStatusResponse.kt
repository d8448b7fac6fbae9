/*
 * Holds the outcome of an auth call as a success flag, with an optional message, error text and
 * user id.
 */
package ru.gallanor.tai.data.api

data class AuthStatusResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null,
    val user_id: Long? = null
)
