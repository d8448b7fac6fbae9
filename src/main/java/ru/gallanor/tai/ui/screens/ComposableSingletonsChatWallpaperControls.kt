/*
 * Holds three stateless composable lambdas, each showing one fixed Russian label through
 * LocalizedText inside a RowScope, for use as button content.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import ru.gallanor.tai.ui.localization.LocalizedText

/** Shared stateless button contents used by the chat wallpaper controls. */
object ComposableSingletonsChatWallpaperControlsKt {

    /**
     * The RowScope receiver matches the content slot of Material buttons, and the lambda reads no
     * state.
     */
    internal val choosePhotoButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Выбрать фото")
    }

    internal val removeWallpaperButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Убрать обои")
    }

    /**
     * This has the same type as the two lambdas above, so any of the three can fill the same slot.
     */
    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Сохранить")
    }
}
