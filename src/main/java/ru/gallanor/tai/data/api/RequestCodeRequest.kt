/*
 * Request body carrying the user id for which a code is requested.
 */
package ru.gallanor.tai.data.api

data class RequestCodeRequest(
    val user_id: Long,
)
