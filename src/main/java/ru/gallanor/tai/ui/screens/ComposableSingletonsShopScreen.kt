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
     * Content descriptions take a plain String, so the key goes through tr() rather than
     * LocalizedText, which only renders text.
     */
    internal val `lambda$633973852`: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Назад")) }
    internal val `lambda$7384271`: @Composable (() -> Unit) = { Icon(Icons.Default.Refresh, contentDescription = tr("Обновить")) }
    internal val `lambda$1436199055`: @Composable (() -> Unit) = { LocalizedText("Каталог") }
    internal val `lambda$1305479352`: @Composable (() -> Unit) = { LocalizedText("Мои заказы") }

    /**
     * A null description marks the icon as decorative, so accessibility services skip it and rely
     * on the nearby text.
     */
    internal val `lambda$1006829364`: @Composable (() -> Unit) = {
        Icon(Icons.Default.ShoppingCart, contentDescription = null)
    }

    internal val `lambda$1261218771`: @Composable (() -> Unit) = {
        LocalizedText("Не удалось оформить заказ")
    }

    /**
     * The RowScope receiver lets this slot be passed directly as button content, which lays out
     * its children in a row.
     */
    internal val `lambda$_1705603078`: @Composable (RowScope.() -> Unit) = {
        LocalizedText("Понятно")
    }

    internal val `lambda$_1214542494`: @Composable (() -> Unit) = {
        Icon(Icons.Default.CardGiftcard, contentDescription = null)
    }

    internal val `lambda$994581987`: @Composable (() -> Unit) = {
        LocalizedText("Заказ оформлен")
    }

    internal val `lambda$_1250263588`: @Composable (RowScope.() -> Unit) = { LocalizedText("Ок") }
    internal val `lambda$_2031799650`: @Composable (() -> Unit) = { LocalizedText("Все") }

    /**
     * Padding comes before size, so the glyph is 25dp and the icon takes 11 + 25 + 11 = 47dp on
     * each axis.
     */
    internal val `lambda$1830968309`: @Composable (() -> Unit) = {
        Icon(
            Icons.Default.MonetizationOn,
            contentDescription = null,
            modifier = Modifier.padding(11.dp).size(25.dp)
        )
    }
    internal val `lambda$1142414828`: @Composable (() -> Unit) = { LocalizedText("Количество") }
    internal val `lambda$_1646691750`: @Composable (() -> Unit) = { LocalizedText("RC") }
    internal val `lambda$1616251058`: @Composable (RowScope.() -> Unit) = {
        LocalizedText("Повторить")
    }
    /**
     * Positional arguments are the description and the modifier, so screen readers announce this
     * 18dp icon.
     */
    internal val `lambda$_746540858`: @Composable (() -> Unit) = {
        Icon(Icons.Default.Remove, tr("Меньше"), Modifier.size(18.dp))
    }
    internal val `lambda$734220463`: @Composable (() -> Unit) = {
        Icon(Icons.Default.Add, tr("Больше"), Modifier.size(18.dp))
    }
    internal val `lambda$1753955160`: @Composable (() -> Unit) = {
        LocalizedText("Опишите, что нужно")
    }
    internal val `lambda$1930250199`: @Composable (RowScope.() -> Unit) = {
        LocalizedText("Продолжить")
    }
    internal val `lambda$_1876669991`: @Composable (RowScope.() -> Unit) = {
        LocalizedText("Отмена")
    }
}
