/*
 * Gives a verification result; every field except success is nullable and defaults to null.
 */
package ru.gallanor.tai.data.api

data class VerifyCodeResponse(
    val success: Boolean,
    val session_token: String? = null,
    val user_id: Long? = null,
    val username: String? = null,
    val error: String? = null
)
