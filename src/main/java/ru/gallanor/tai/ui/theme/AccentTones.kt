package ru.gallanor.tai.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Light and dark accent colors, each with its container and on-container tone.
 */
internal data class AccentTones(
    val light: Color, val lightContainer: Color, val onLightContainer: Color,
    val dark: Color, val darkContainer: Color, val onDarkContainer: Color,
)
