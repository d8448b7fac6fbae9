/*
 * Releases the given MediaPlayer when its Compose disposable effect ends, and runCatching discards
 * any exception thrown by release.
 */
package ru.gallanor.tai.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class AudioPlayerDisposable(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { player.release() }
    }
}
