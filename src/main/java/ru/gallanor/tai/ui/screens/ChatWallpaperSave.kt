/*
 * Saves the current blur, dim and motion values to the wallpaper store, then calls onChanged and
 * onDismiss; on failure only error is set, and busy is cleared either way.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import ru.gallanor.tai.shared.ChatWallpaperStore
import ru.gallanor.tai.util.toUserMessage

private suspend fun saveChatWallpaper(
    store: ChatWallpaperStore,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    blur: MutableFloatState,
    dim: MutableFloatState,
    motion: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Float values are truncated toward zero, e.g. 7.9 is saved as 7.
        store.configure(blur.floatValue.toInt(), dim.floatValue.toInt(), motion.value)
        onChanged()
        onDismiss()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than becoming an error message.
        throw e
    } catch (e: Exception) {
        error.value = e.toUserMessage("Не удалось сохранить обои.")
    } finally {
        busy.value = false
    }
}
