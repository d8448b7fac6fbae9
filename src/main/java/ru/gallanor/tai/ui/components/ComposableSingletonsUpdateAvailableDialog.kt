/*
 * Defines one RowScope composable lambda that draws a single LocalizedText label inside a
 * Row-based slot.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import ru.gallanor.tai.ui.localization.LocalizedText

internal val lambda_later: @Composable RowScope.() -> Unit = { LocalizedText("Позже") }
