/*
 * Carries a date of birth as a single string value.
 */
package ru.gallanor.tai.data.api

data class DateOfBirthRequest(
    val date_of_birth: String
)
