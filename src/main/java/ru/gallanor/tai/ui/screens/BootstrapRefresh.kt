package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.gallanor.tai.data.api.BootstrapResponse
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.util.toUserMessage

// Reloads bootstrap data off the main thread, then bumps the refresh key; on failure reports the error and stops loading.
suspend fun refreshBootstrap(
    api: TaiApi,
    bootstrap: MutableState<BootstrapResponse?>,
    refreshKey: MutableIntState,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        bootstrap.value = withContext(Dispatchers.IO) { loadBootstrap() }
        // Runs only after the load succeeds, so anything keyed on this counter sees the new
        // bootstrap value.
        refreshKey.intValue++
    } catch (e: Exception) {
        error.value = e.toUserMessage("Не удалось сохранить согласие")
        // Loading is cleared only on failure; the success path leaves it unchanged.
        loading.value = false
    }
}
