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

// Shared capture-free composable content used by the admin screen.
internal object ComposableSingletonsAdminScreenKt {
    /**
     * Each value is a lambda that captures nothing, so it is built once with this object and the
     * same instance is reused on every composition. Icons take a plain String for
     * contentDescription, so they get tr(...) while visible text goes through LocalizedText.
     */
    val `lambda$1738147751`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Назад"))
    }

    val `lambda$2144013721`: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, tr("Открыть меню"))
    }

    val `lambda$633321684`: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, tr("Обновить"))
    }

    /**
     * The LazyItemScope receiver means this can only be used as lazy-list item content.
     */
    val `lambda$1752135549`: @Composable LazyItemScope.() -> Unit = {
        CenteredAdminLoading()
    }

    /**
     * A null contentDescription leaves the icon unannounced, since the label beside it already
     * names the action. The 8.dp start padding separates the label from the icon.
     */
    val `lambda$-1710949184`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.OpenInBrowser, null)
        LocalizedText("Полная T-AI Lab", Modifier.padding(start = 8.dp))
    }

    val `lambda$-142254641`: @Composable LazyItemScope.() -> Unit = {
        LocalizedText(
            "В полной панели доступны персонажи, категории, ключи API, заказы, бейджи, каналы, роли администраторов и тестовый чат.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    val `lambda$1647517262`: @Composable RowScope.() -> Unit = {
        LocalizedText("Обновить")
    }

    val `lambda$1903212236`: @Composable RowScope.() -> Unit = {
        LocalizedText("Одобрить")
    }

    val `lambda$2058946796`: @Composable RowScope.() -> Unit = {
        LocalizedText("Доработка")
    }

    val `lambda$1614085384`: @Composable RowScope.() -> Unit = {
        LocalizedText("Отклонить")
    }

    val `lambda$361976040`: @Composable RowScope.() -> Unit = {
        LocalizedText("Подтвердить")
    }

    val `lambda$468884972`: @Composable RowScope.() -> Unit = {
        LocalizedText("Отмена")
    }

    val `lambda$-1961918552`: @Composable () -> Unit = {
        LocalizedText("Причина для автора")
    }

    val `lambda$-404033508`: @Composable LazyItemScope.() -> Unit = {
        LocalizedText("Открытых жалоб нет")
    }

    val `lambda$-1024143021`: @Composable LazyItemScope.() -> Unit = {
        LocalizedText("Ожидающих апелляций нет")
    }

    val `lambda$1484271093`: @Composable LazyItemScope.() -> Unit = {
        LocalizedText("Новых предложений нет")
    }

    /**
     * This confirm/cancel pair duplicates the ones at 69 and 133, but each is its own value, so
     * editing one label leaves the others unchanged.
     */
    val `lambda$-1928875906`: @Composable RowScope.() -> Unit = {
        LocalizedText("Подтвердить")
    }

    val `lambda$2026359938`: @Composable RowScope.() -> Unit = {
        LocalizedText("Отмена")
    }

    val `lambda$-962511983`: @Composable () -> Unit = {
        LocalizedText("ID, ник или TID")
    }

    /**
     * A null contentDescription means accessibility services skip this icon.
     */
    val `lambda$1379905359`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    val `lambda$-1030119070`: @Composable RowScope.() -> Unit = {
        LocalizedText("←")
    }

    val `lambda$-1975616871`: @Composable RowScope.() -> Unit = {
        LocalizedText("→")
    }

    val `lambda$1161079438`: @Composable RowScope.() -> Unit = {
        LocalizedText("Разбанить")
    }

    val `lambda$-1969634299`: @Composable RowScope.() -> Unit = {
        LocalizedText("Забанить")
    }

    val `lambda$680022327`: @Composable RowScope.() -> Unit = {
        LocalizedText("PRO +1 мес.")
    }

    val `lambda$-1458771730`: @Composable RowScope.() -> Unit = {
        LocalizedText("Отозвать PRO")
    }

    val `lambda$-63130049`: @Composable RowScope.() -> Unit = {
        LocalizedText("Подтвердить")
    }

    val `lambda$1364678979`: @Composable RowScope.() -> Unit = {
        LocalizedText("Отмена")
    }

    val `lambda$-1544225357`: @Composable RowScope.() -> Unit = {
        LocalizedText("Повторить")
    }
}
