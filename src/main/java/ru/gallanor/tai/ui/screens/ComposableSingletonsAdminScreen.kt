package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

// Stateless composable lambdas shared by the admin screen.
internal object `ComposableSingletons$AdminScreenKt` {
    /**
     * Icon takes its description as a plain String, so tr supplies it here. Visible labels
     * elsewhere in this object go through the LocalizedText composable instead.
     */
    internal val `lambda$1738147751`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            tr("Назад")
        )
    }

    internal val `lambda$2144013721`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Menu,
            tr("Открыть меню")
        )
    }

    internal val `lambda$633321684`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            tr("Обновить")
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed as a lazy-list item body.
     */
    internal val `lambda$1752135549`: @Composable LazyItemScope.() -> Unit = {
        CenteredAdminLoading()
    }

    /**
     * The icon has a null description, so accessibility services skip it and the label beside it
     * is what gets announced. The 8.dp start padding keeps that label clear of the icon.
     */
    internal val `lambda$-1710949184`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.OpenInBrowser,
            null
        )
        LocalizedText(
            "Полная T-AI Lab",
            modifier = Modifier.padding(start = 8.dp)
        )
    }

    /**
     * Colour and style are read from MaterialTheme each time this composes, so the hint follows
     * the current theme.
     */
    internal val `lambda$-142254641`: @Composable LazyItemScope.() -> Unit = {
        LocalizedText(
            "В полной панели доступны персонажи, категории, ключи API, заказы, бейджи, каналы, роли администраторов и тестовый чат.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val `lambda$1647517262`: @Composable RowScope.() -> Unit = {
        LocalizedText("Обновить")
    }

    internal val `lambda$1903212236`: @Composable RowScope.() -> Unit = {
        LocalizedText("Одобрить")
    }

    internal val `lambda$2058946796`: @Composable RowScope.() -> Unit = {
        LocalizedText("Доработка")
    }

    internal val `lambda$1614085384`: @Composable RowScope.() -> Unit = {
        LocalizedText("Отклонить")
    }

    /**
     * There is no receiver here, so this fits slots that take a plain composable rather than Row
     * content.
     */
    internal val `lambda$-1961918552`: @Composable () -> Unit = {
        LocalizedText("Причина для автора")
    }

    internal val `lambda$361976040`: @Composable RowScope.() -> Unit = {
        LocalizedText("Подтвердить")
    }

    internal val `lambda$468884972`: @Composable RowScope.() -> Unit = {
        LocalizedText("Отмена")
    }

    /**
     * The three empty-state rows below share the LazyItemScope form, so they can stand in as a
     * list's only item.
     */
    internal val `lambda$-404033508`: @Composable LazyItemScope.() -> Unit = {
        LocalizedText("Открытых жалоб нет")
    }

    internal val `lambda$-1024143021`: @Composable LazyItemScope.() -> Unit = {
        LocalizedText("Ожидающих апелляций нет")
    }

    internal val `lambda$1484271093`: @Composable LazyItemScope.() -> Unit = {
        LocalizedText("Новых предложений нет")
    }

    /**
     * This repeats the labels at 88 and 92, but as separate values. Editing one pair leaves the
     * others unchanged.
     */
    internal val `lambda$-1928875906`: @Composable RowScope.() -> Unit = {
        LocalizedText("Подтвердить")
    }

    internal val `lambda$2026359938`: @Composable RowScope.() -> Unit = {
        LocalizedText("Отмена")
    }

    internal val `lambda$-962511983`: @Composable () -> Unit = {
        LocalizedText("ID, ник или TID")
    }

    /**
     * This icon is decorative with a null description, like the one at 49.
     */
    internal val `lambda$1379905359`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            null
        )
    }

    internal val `lambda$-1030119070`: @Composable RowScope.() -> Unit = {
        LocalizedText("←")
    }

    internal val `lambda$-1975616871`: @Composable RowScope.() -> Unit = {
        LocalizedText("→")
    }

    internal val `lambda$817689333`: @Composable RowScope.() -> Unit = {
        LocalizedText("Разбанить")
    }

    internal val `lambda$-1379996770`: @Composable RowScope.() -> Unit = {
        LocalizedText("Забанить")
    }

    internal val `lambda$774575660`: @Composable RowScope.() -> Unit = {
        LocalizedText("PRO +1 мес.")
    }

    internal val `lambda$1922140309`: @Composable RowScope.() -> Unit = {
        LocalizedText("Отозвать PRO")
    }

    internal val `lambda$-63130049`: @Composable RowScope.() -> Unit = {
        LocalizedText("Подтвердить")
    }

    internal val `lambda$1364678979`: @Composable RowScope.() -> Unit = {
        LocalizedText("Отмена")
    }

    internal val `lambda$-1544225357`: @Composable RowScope.() -> Unit = {
        LocalizedText("Повторить")
    }
}
