/*
 * Holds the API keys screen's fixed slot content as object-level composable lambdas, each built
 * once and then reused by whoever passes it. Text slots go through LocalizedText and icon labels
 * through tr, both keyed by Russian strings; the delete label and delete icon use the theme's
 * error color to mark the destructive action.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

/** Shared composable lambdas used by the API keys screen and its delete dialog. */
internal object ComposableSingletonsApiKeysScreenKt {
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Назад"))
  }

  internal val deleteKeyDialogText: @Composable () -> Unit = {
    LocalizedText("Запросы через этого провайдера перестанут работать, пока вы не добавите новый ключ.")
  }

  /**
   * Typed as a RowScope extension so it fits a Material3 button content slot, which runs its
   * content inside a Row; cancelButtonContent uses the same shape.
   */
  internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText("Удалить", color = MaterialTheme.colorScheme.error)
  }

  internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText("Отмена")
  }

  internal val deleteKeyIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, tr("Удалить"), tint = MaterialTheme.colorScheme.error)
  }

  internal val apiKeyPlaceholder: @Composable () -> Unit = {
    LocalizedText("Введите ключ")
  }
}
