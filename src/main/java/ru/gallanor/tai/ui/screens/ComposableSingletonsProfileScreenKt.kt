package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

/** Shared, capture-free composable lambdas used by the profile screen. */
object ComposableSingletonsProfileScreenKt {
  /**
   * The description goes through tr so screen readers announce it in the current language.
   */
  private val `lambda$1315631076`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Menu, contentDescription = tr("Открыть меню"))
  }

  private val `lambda$1117318963`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.AdminPanelSettings, contentDescription = tr("Админка"))
  }

  /**
   * These button labels take the source text, and LocalizedText looks up the translation when it
   * composes.
   */
  private val `lambda$352737738`: @Composable RowScope.() -> Unit = {
    LocalizedText("Повторить")
  }

  /**
   * This renders the same text as the next lambda, but the two are separate values with their own
   * getters.
   */
  private val `lambda$1970160480`: @Composable RowScope.() -> Unit = {
    LocalizedText("Закрыть")
  }

  private val `lambda$1111028617`: @Composable RowScope.() -> Unit = {
    LocalizedText("Закрыть")
  }

  private val `lambda$1423467023`: @Composable RowScope.() -> Unit = {
    LocalizedText("Открыть кошелёк")
  }

  private val `lambda$665072984`: @Composable RowScope.() -> Unit = {
    LocalizedText("Понятно")
  }

  /**
   * A null contentDescription marks these icons as decorative, so accessibility services skip
   * them.
   */
  private val `lambda$2134658494`: @Composable () -> Unit = {
    Icon(Icons.Default.AutoAwesome, null)
  }

  private val `lambda$2083934293`: @Composable () -> Unit = {
    Icon(Icons.Default.ChatBubble, null)
  }

  private val `lambda$1733773205`: @Composable () -> Unit = {
    Icon(Icons.Default.MonetizationOn, null)
  }

  private val `lambda$232456300`: @Composable () -> Unit = {
    Icon(Icons.Default.ConfirmationNumber, null)
  }

  private val `lambda$367038989`: @Composable () -> Unit = {
    Icon(Icons.Default.Star, null)
  }

  /**
   * Padding comes before size, so it sits outside the 24dp icon and the whole footprint is 11 + 24
   * + 11 = 46dp square. Swapping the order would shrink the drawn icon to 2dp.
   */
  private val `lambda$2045179482`: @Composable () -> Unit = {
    Icon(Icons.Default.WorkspacePremium, null, Modifier.padding(11.dp).size(24.dp))
  }

  /**
   * Each getter returns the same stored instance on every call.
   */
  fun `getLambda$_1315631076$app`(): @Composable () -> Unit = `lambda$1315631076`

  fun `getLambda$1117318963$app`(): @Composable () -> Unit = `lambda$1117318963`

  fun `getLambda$352737738$app`(): @Composable RowScope.() -> Unit = `lambda$352737738`

  fun `getLambda$1970160480$app`(): @Composable RowScope.() -> Unit = `lambda$1970160480`

  fun `getLambda$_1111028617$app`(): @Composable RowScope.() -> Unit = `lambda$1111028617`

  fun `getLambda$1423467023$app`(): @Composable RowScope.() -> Unit = `lambda$1423467023`

  fun `getLambda$665072984$app`(): @Composable RowScope.() -> Unit = `lambda$665072984`

  fun `getLambda$_2134658494$app`(): @Composable () -> Unit = `lambda$2134658494`

  fun `getLambda$_2083934293$app`(): @Composable () -> Unit = `lambda$2083934293`

  fun `getLambda$_1733773205$app`(): @Composable () -> Unit = `lambda$1733773205`

  fun `getLambda$_232456300$app`(): @Composable () -> Unit = `lambda$232456300`

  fun `getLambda$_367038989$app`(): @Composable () -> Unit = `lambda$367038989`

  fun `getLambda$_2045179482$app`(): @Composable () -> Unit = `lambda$2045179482`
}
