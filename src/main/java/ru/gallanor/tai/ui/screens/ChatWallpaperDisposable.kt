/*
 * Undoes a DisposableEffect's setup by detaching the lifecycle observer and then releasing the
 * wallpaper view.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ru.gallanor.tai.shared.ChatWallpaperView

internal class ChatWallpaperDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: ChatWallpaperView,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before the view is disposed, so no later lifecycle event reaches
        // it.
        lifecycle.removeObserver(observer)
        view.dispose()
    }
}
