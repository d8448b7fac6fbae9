/*
 * Holds two ready-made composable lambdas for reuse: a white Close icon whose content description
 * is passed through tr, and a caption drawn with LocalizedText.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

internal val lambda_closeIcon: @Composable () -> Unit = { androidx.compose.material3.Icon( imageVector = androidx.compose.material.icons.Icons.Default.Close, contentDescription = tr("Закрыть"), tint = Color.White ) }
internal val lambda_photoCaption: @Composable () -> Unit = { LocalizedText("Подпись к фото") }
