/*
 * Runs sendPrivacyConsent on the IO dispatcher and increments refreshKey on success. On any
 * exception, including a missing bootstrap, it stores a user message and clears loading.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.gallanor.tai.data.api.BootstrapResponse
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.util.toUserMessage

internal suspend fun submitPrivacyConsent(
    api: TaiApi,
    bootstrap: MutableState<BootstrapResponse?>,
    refreshKey: MutableIntState,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        // A null bootstrap makes sendPrivacyConsent throw here, which lands in the catch below.
        withContext(Dispatchers.IO) { sendPrivacyConsent(api, bootstrap) }
        refreshKey.intValue = refreshKey.intValue + 1
    } catch (e: Exception) {
        error.value = e.toUserMessage("Не удалось сохранить согласие")
        loading.value = false
    }
}
