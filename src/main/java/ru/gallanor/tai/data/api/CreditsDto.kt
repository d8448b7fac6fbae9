/*
 * Groups the credited people with a free-text thanks message.
 */
package ru.gallanor.tai.data.api

data class CreditsDto(
    val people: List<CreditPersonDto> = emptyList(),
    val thanks: String = ""
)
