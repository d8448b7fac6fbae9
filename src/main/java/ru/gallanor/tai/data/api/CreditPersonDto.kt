/*
 * One credited person: an optional profile id and username, plus contribution text.
 */
package ru.gallanor.tai.data.api

data class CreditPersonDto(
    val profile_id: String? = null,
    val username: String? = null,
    val contribution: String = ""
)
