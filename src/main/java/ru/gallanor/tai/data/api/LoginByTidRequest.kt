/*
 * Holds just the tid string for a login-by-tid request.
 */
package ru.gallanor.tai.data.api

data class LoginByTidRequest(
    val tid: String
)
