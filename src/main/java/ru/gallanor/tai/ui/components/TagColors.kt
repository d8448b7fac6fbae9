/*
 * Pairs a tag's container color with its content color.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.ui.graphics.Color

internal data class TagColors(val container: Color, val content: Color)
