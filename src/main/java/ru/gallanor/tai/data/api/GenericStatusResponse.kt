/*
 * Response holding only a status string, with no message or other fields.
 */
package ru.gallanor.tai.data.api

data class GenericStatusResponse(
    val status: String
)
