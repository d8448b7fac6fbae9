/*
 * Describes an access problem by a code and a message, with an optional reason.
 */
package ru.gallanor.tai

data class AccessIssue(
    val code: String,
    val message: String,
    val reason: String? = null,
)
