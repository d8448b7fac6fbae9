/*
 * Sends the birth date to the API as ISO-8601 text, for example 2001-03-09, and returns the status
 * response.
 */
package ru.gallanor.tai.ui.screens

import java.time.LocalDate

import ru.gallanor.tai.data.api.DateOfBirthRequest
import ru.gallanor.tai.data.api.GenericStatusResponse
import ru.gallanor.tai.data.api.TaiApi

internal suspend fun sendDateOfBirth(api: TaiApi, birthDate: LocalDate): GenericStatusResponse =
    api.saveDateOfBirth(DateOfBirthRequest(birthDate.toString()))
