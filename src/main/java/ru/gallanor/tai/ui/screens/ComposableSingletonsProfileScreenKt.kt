/*
 * Holds fixed composable lambdas that the profile screen uses as icons and button bodies. Each
 * lambda is created once, when the object is initialized, and a getter hands it out. Icons with a
 * spoken label pass their string to tr inside the lambda, and button bodies pass theirs to
 * LocalizedText, so those calls run on each composition rather than once at storage. Nothing else
 * is shared beyond these immutable references.
 */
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
   * This menu icon has an accessibility label, unlike the stat icons further down.
   */
  private val menuIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Menu, contentDescription = tr("Открыть меню"))
  }

  private val adminIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.AdminPanelSettings, contentDescription = tr("Админка"))
  }

  /**
   * The RowScope receiver lets these lambdas fill a Row-scoped content slot, such as a button's
   * content parameter.
   */
  private val retryButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText("Повторить")
  }

  private val closeButtonContent1: @Composable RowScope.() -> Unit = {
    LocalizedText("Закрыть")
  }

  private val closeButtonContent2: @Composable RowScope.() -> Unit = {
    LocalizedText("Закрыть")
  }

  private val openWalletButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText("Открыть кошелёк")
  }

  private val understoodButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText("Понятно")
  }

  /**
   * A null content description marks these stat icons as decorative, so accessibility services
   * skip them.
   */
  private val quotaStatIcon: @Composable () -> Unit = {
    Icon(Icons.Default.AutoAwesome, null)
  }

  private val messagesStatIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ChatBubble, null)
  }

  private val rcoinsStatIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MonetizationOn, null)
  }

  private val ticketsStatIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ConfirmationNumber, null)
  }

  private val referralsStatIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Star, null)
  }

  /**
   * Only this icon sets its own modifier: 11.dp of padding on each side around a 24.dp icon gives
   * a 24 + 2 × 11 = 46.dp footprint.
   */
  private val subscriptionStatIcon: @Composable () -> Unit = {
    Icon(Icons.Default.WorkspacePremium, null, Modifier.padding(11.dp).size(24.dp))
  }

  /**
   * Each getter returns the stored reference, so repeated calls yield the identical lambda object,
   * which compares equal across recompositions.
   */
  fun getMenuIcon(): @Composable () -> Unit = menuIcon

  fun getAdminIcon(): @Composable () -> Unit = adminIcon

  fun getRetryButtonContent(): @Composable RowScope.() -> Unit = retryButtonContent

  fun getCloseButtonContent1(): @Composable RowScope.() -> Unit = closeButtonContent1

  fun getCloseButtonContent2(): @Composable RowScope.() -> Unit = closeButtonContent2

  fun getOpenWalletButtonContent(): @Composable RowScope.() -> Unit = openWalletButtonContent

  fun getUnderstoodButtonContent(): @Composable RowScope.() -> Unit = understoodButtonContent

  fun getQuotaStatIcon(): @Composable () -> Unit = quotaStatIcon

  fun getMessagesStatIcon(): @Composable () -> Unit = messagesStatIcon

  fun getRcoinsStatIcon(): @Composable () -> Unit = rcoinsStatIcon

  fun getTicketsStatIcon(): @Composable () -> Unit = ticketsStatIcon

  fun getReferralsStatIcon(): @Composable () -> Unit = referralsStatIcon

  fun getSubscriptionStatIcon(): @Composable () -> Unit = subscriptionStatIcon
}
