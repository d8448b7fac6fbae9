/*
 * Holds composable lambdas for the home dashboard: decorative and labelled icons, plus contents
 * for two buttons. Because they are vals on a singleton object, each lambda is created once and
 * the same instance is handed to every caller on every recomposition. None of them reads or keeps
 * state.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

// Shared stateless composable pieces used by the home dashboard screen.
object ComposableSingletonsHomeDashboardContent {
  /**
   * The RowScope receiver lets this lambda fill a Row-based content slot, such as a button's
   * content.
   */
  internal val lambda_catalogButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText("Открыть каталог")
  }

  /**
   * A null contentDescription leaves the icon unlabelled for accessibility services. Padding comes
   * before size, so the icon is 24dp with 10dp around it, 44dp in all.
   */
  internal val lambda_newReleasesIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.NewReleases, contentDescription = null, modifier = Modifier.padding(all = 10.dp).size(24.dp))
  }

  /**
   * 12dp padding around a 26dp icon gives a 50dp footprint.
   */
  internal val lambda_chatIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.Chat, contentDescription = null, modifier = Modifier.padding(all = 12.dp).size(26.dp))
  }

  /**
   * No modifier is set here, so the icon keeps its default size, and tr supplies its accessibility
   * label.
   */
  internal val lambda_refreshIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Refresh, contentDescription = tr("Повторить"))
  }

  internal val lambda_closeIconAlt: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = tr("Скрыть"))
  }

  internal val lambda_autoAwesomeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.padding(all = 10.dp).size(24.dp))
  }

  /**
   * The Row lays out text, an 8dp gap, then the arrow. The AutoMirrored arrow flips direction in
   * right-to-left layouts.
   */
  internal val lambda_subscribeButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText("Смотреть подписки")
    Spacer(Modifier.width(8.dp))
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
  }

  internal val lambda_closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = tr("Скрыть"))
  }

  /**
   * This icon has the same 44dp footprint as the other 10dp-padded, 24dp icons.
   */
  internal val lambda_workspacePremiumIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.WorkspacePremium, contentDescription = null, modifier = Modifier.padding(all = 10.dp).size(24.dp))
  }
}
