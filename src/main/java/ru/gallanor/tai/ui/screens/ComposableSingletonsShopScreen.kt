/*
 * Keeps fixed pieces of the shop UI, icons and text labels, as lambda values, so each read returns
 * the same instance instead of building a new lambda. Each value is either a Material Icon or one
 * LocalizedText call with a fixed key. Icons that carry meaning get their description through tr.
 * None of them share state, so they can be read in any order.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

/** Shared composable lambdas without captured state, used by the shop screen. */
internal object ComposableSingletonsShopScreenKt {
    /**
     * Back and refresh get a contentDescription because they are icon-only actions, so
     * accessibility services can announce them.
     */
    internal val backIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Назад")) }
    internal val refreshIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Refresh, contentDescription = tr("Обновить")) }
    internal val catalogTabText: @Composable (() -> Unit) = { LocalizedText("Каталог") }
    internal val ordersTabText: @Composable (() -> Unit) = { LocalizedText("Мои заказы") }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and nearby text must carry the meaning.
     */
    internal val shoppingCartIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.ShoppingCart, contentDescription = null)
    }

    internal val orderFailedTitle: @Composable (() -> Unit) = {
        LocalizedText("Не удалось оформить заказ")
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons, so this can be passed
     * straight into a button.
     */
    internal val understoodButtonContent: @Composable (RowScope.() -> Unit) = {
        LocalizedText("Понятно")
    }

    internal val giftCardIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.CardGiftcard, contentDescription = null)
    }

    internal val orderPlacedTitle: @Composable (() -> Unit) = {
        LocalizedText("Заказ оформлен")
    }

    internal val okButtonContent: @Composable (RowScope.() -> Unit) = { LocalizedText("Ок") }
    internal val allCategoriesChipLabel: @Composable (() -> Unit) = { LocalizedText("Все") }

    /**
     * Padding comes before size, so the 25dp icon sits inside 11dp of padding on each side and
     * takes 25 + 2×11 = 47dp square in total.
     */
    internal val balanceIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Default.MonetizationOn,
            contentDescription = null,
            modifier = Modifier.padding(11.dp).size(25.dp)
        )
    }
    internal val quantityLabel: @Composable (() -> Unit) = { LocalizedText("Количество") }
    internal val rcSuffix: @Composable (() -> Unit) = { LocalizedText("RC") }
    internal val retryButtonContent: @Composable (RowScope.() -> Unit) = {
        LocalizedText("Повторить")
    }
    /**
     * Positional arguments are the contentDescription and then the modifier; the 18dp size is the
     * same for both stepper icons.
     */
    internal val decreaseQuantityIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Remove, tr("Меньше"), Modifier.size(18.dp))
    }
    internal val increaseQuantityIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Add, tr("Больше"), Modifier.size(18.dp))
    }
    internal val orderDescriptionLabel: @Composable (() -> Unit) = {
        LocalizedText("Опишите, что нужно")
    }
    internal val continueButtonContent: @Composable (RowScope.() -> Unit) = {
        LocalizedText("Продолжить")
    }
    /**
     * Same RowScope button slot as the other button contents.
     */
    internal val cancelButtonContent: @Composable (RowScope.() -> Unit) = {
        LocalizedText("Отмена")
    }
}
