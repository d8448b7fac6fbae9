/*
 * Imports the image at the given Uri into the wallpaper store, then resets blur, marks a wallpaper
 * present and bumps the preview revision; failures set a user message in error, and busy is
 * cleared on every exit.
 */
package ru.gallanor.tai.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import ru.gallanor.tai.shared.ChatWallpaperStore
import ru.gallanor.tai.util.toUserMessage

private suspend fun importChatWallpaper(
    store: ChatWallpaperStore,
    uri: Uri,
    onChanged: () -> Unit,
    blur: MutableFloatState,
    present: MutableState<Boolean>,
    previewRevision: MutableIntState,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        store.import(uri)
        blur.floatValue = 0f
        present.value = true
        // Incrementing the revision changes state even when the same Uri is imported again.
        previewRevision.intValue = previewRevision.intValue + 1
        onChanged()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as an error.
        throw e
    } catch (e: Exception) {
        error.value = e.toUserMessage("Не удалось выбрать обои. Попробуйте другое фото.")
    } finally {
        busy.value = false
    }
}
