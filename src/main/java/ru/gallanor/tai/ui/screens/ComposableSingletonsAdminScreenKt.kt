/*
 * Holds fixed composable lambdas for the admin screen: icons, button labels, empty-list rows, a
 * loading row, a field label and a search placeholder. Each lambda is built once as a property of
 * this object, so callers pass the same instance on every recomposition instead of allocating a
 * new lambda. The receiver type of each one matches the slot it fills: `RowScope` for button
 * content, `LazyItemScope` for lazy-list items, and no receiver for icon, label and placeholder
 * slots. Visible text goes through `LocalizedText`, or through `tr` where a plain `String` is
 * needed.
 */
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
     * `Icon` takes its content description as a `String`, so the label is passed through `tr` here
     * rather than composed with `LocalizedText`.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Назад"))
    }

    val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, tr("Открыть меню"))
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, tr("Обновить"))
    }

    /**
     * Delegates to `CenteredAdminLoading`; the `LazyItemScope` receiver lets this value be handed
     * directly to a lazy list's `item` content.
     */
    val sectionLoadingItem: @Composable LazyItemScope.() -> Unit = {
        CenteredAdminLoading()
    }

    /**
     * The icon gets a null content description because the text next to it already labels the
     * button; the 8.dp start padding keeps a gap between the icon and the text in the row.
     */
    val openFullLabButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.OpenInBrowser, null)
        LocalizedText("Полная T-AI Lab", Modifier.padding(start = 8.dp))
    }

    /**
     * Colour and text style are read from `MaterialTheme` when this item composes, so the hint
     * follows whatever theme is active at that point.
     */
    val fullLabHintItem: @Composable LazyItemScope.() -> Unit = {
        LocalizedText(
            "В полной панели доступны персонажи, категории, ключи API, заказы, бейджи, каналы, роли администраторов и тестовый чат.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    val refreshModerationButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Обновить")
    }

    val approveButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Одобрить")
    }

    val needsChangesButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Доработка")
    }

    val rejectButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Отклонить")
    }

    val revisionConfirmButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Подтвердить")
    }

    val revisionCancelButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Отмена")
    }

    val authorReasonLabel: @Composable () -> Unit = {
        LocalizedText("Причина для автора")
    }

    /**
     * This and the next two items are the empty-state rows for the report, appeal and
     * tag-suggestion lists; each has its own text.
     */
    val noReportsItem: @Composable LazyItemScope.() -> Unit = {
        LocalizedText("Открытых жалоб нет")
    }

    val noAppealsItem: @Composable LazyItemScope.() -> Unit = {
        LocalizedText("Ожидающих апелляций нет")
    }

    val noTagSuggestionsItem: @Composable LazyItemScope.() -> Unit = {
        LocalizedText("Новых предложений нет")
    }

    /**
     * This confirm/cancel pair duplicates the revision and user-action pairs, but each is its own value, so
     * editing one label leaves the others unchanged.
     */
    val queueConfirmButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Подтвердить")
    }

    val queueCancelButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Отмена")
    }

    /**
     * Placeholder for the user search field; the text names the three kinds of identifier that can
     * be typed in.
     */
    val userQueryPlaceholder: @Composable () -> Unit = {
        LocalizedText("ID, ник или TID")
    }

    /**
     * The search icon has a null content description, so accessibility services skip it and the
     * placeholder carries the meaning.
     */
    val userQueryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    /**
     * The arrow glyphs go through `LocalizedText` like every other button label here, rather than
     * being drawn as icons.
     */
    val previousPageButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("←")
    }

    val nextPageButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("→")
    }

    val unbanButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Разбанить")
    }

    val banButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Забанить")
    }

    /**
     * Grant and revoke are separate values, so the label shown for each user action can be changed
     * on its own.
     */
    val grantProButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("PRO +1 мес.")
    }

    val revokeProButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Отозвать PRO")
    }

    val userActionConfirmButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Подтвердить")
    }

    val userActionCancelButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Отмена")
    }

    /**
     * Retry label, given a `RowScope` receiver like the other button contents.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Повторить")
    }
}
