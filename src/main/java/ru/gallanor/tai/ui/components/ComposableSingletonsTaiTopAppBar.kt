/*
 * Supplies an empty RowScope composable lambda, for a Row-based slot that should draw nothing.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val lambda_noActions: @Composable RowScope.() -> Unit = {  }
