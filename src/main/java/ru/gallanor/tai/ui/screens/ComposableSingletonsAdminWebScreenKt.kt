package ru.gallanor.tai.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ru.gallanor.tai.ui.localization.tr

/** Shared composable lambdas used by the admin web screen's top bar. */
internal object `ComposableSingletons$AdminWebScreenKt` {
  /**
   * The icon's content description goes through tr so screen readers announce the back label in
   * the current language.
   */
  internal val `lambda$652156337`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Назад"))
  }

  /**
   * The menu icon's description is localized the same way.
   */
  internal val `lambda$-142344541`: @Composable () -> Unit = {
    Icon(Icons.Default.Menu, tr("Открыть меню"))
  }
}
