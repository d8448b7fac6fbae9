package ru.gallanor.tai.ui.theme

import androidx.compose.ui.graphics.Color

/** Gradient and glyph colors for an icon, derived from the Material palette. */
data class IconPalette(val top: Color, val bottom: Color, val glyph: Color)
