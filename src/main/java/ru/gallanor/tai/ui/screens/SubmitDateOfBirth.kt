/*
 * Saves the birth date on the IO dispatcher. On success it increments refreshKey, and on any
 * exception it stores a user message in error and clears loading.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.util.toUserMessage

internal suspend fun submitDateOfBirth(
    api: TaiApi,
    birthDate: LocalDate,
    refreshKey: MutableIntState,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { sendDateOfBirth(api, birthDate) }
        // Success is signalled only by this increment, for example 3 becomes 4.
        refreshKey.intValue = refreshKey.intValue + 1
    } catch (e: Exception) {
        error.value = e.toUserMessage("Не удалось сохранить дату")
        // loading is reset only here, so the success path leaves it true.
        loading.value = false
    }
}
