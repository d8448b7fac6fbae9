/*
 * Holds ready-made composable lambdas that fill the slots of Material 3 widgets on the services
 * screens. Icon, placeholder and label slots take `() -> Unit`, button content takes `RowScope.()
 * -> Unit`, and empty-result rows take `LazyItemScope` or `LazyGridItemScope`. Each lambda is a
 * top-level `val`, so callers pass the same instance on every recomposition. Visible text goes
 * through `LocalizedText`, and icon descriptions go through `tr`. Both calls sit inside the lambda
 * body, so they run each time the slot composes, not when the value is initialised. An icon placed
 * beside a label gets a null `contentDescription`, while an icon that stands alone gets a
 * translated one.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.gallanor.tai.ui.components.TaiEmptyState
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

/**
 * The arrow has no label beside it, so it carries a description built by `tr` each time this
 * lambda composes.
 */
internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        (tr("Назад")),
    )
}

/**
 * The `RowScope` receiver matches the `content` parameter of Material 3 buttons, so this value can
 * be passed directly as a button's trailing content.
 */
internal val hideButtonContent1: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Скрыть",
    )
}

internal val cancelButtonContent1: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Отмена",
    )
}

/**
 * With 11.dp of padding on each side of a 25.dp icon, the slot measures 11 + 25 + 11 = 47.dp
 * square. The null description marks the icon as decorative, so it is skipped for accessibility.
 */
internal val searchFieldIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Search,
        contentDescription = null,
        modifier = Modifier
                            .padding(11.dp)
                            .size(25.dp),
    )
}

/**
 * Placeholder for a field that accepts either an ID or a username.
 */
internal val userQueryPlaceholder: @Composable () -> Unit = @Composable {
    LocalizedText(
        "T-ID или username",
    )
}

internal val userQueryLeadingIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Search,
        contentDescription = null,
    )
}

/**
 * Uses the same glyph as the decorative search icons, but with a translated description, so it can
 * act as a standalone action.
 */
internal val findIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Search,
        (tr("Найти")),
    )
}

internal val removeButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Убрать",
    )
}

/**
 * The button's `Row` lays out the 18.dp icon, a 6.dp gap and the label from start to end. The icon
 * has no description, so the label is the only text announced.
 */
internal val createButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    LocalizedText(
        "Создать",
    )
}

internal val ownCharacterSearchPlaceholder: @Composable () -> Unit = @Composable {
    LocalizedText(
        "Поиск своих персонажей…",
    )
}

internal val ownCharacterSearchIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Search,
        contentDescription = null,
    )
}

/**
 * Icon-only clear action, so it needs a translated description.
 */
internal val clearSearchIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Close,
        (tr("Очистить")),
    )
}

/**
 * Icon-only toggle to the list layout, so it needs a translated description.
 */
internal val listViewIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.ViewAgenda,
        (tr("Список")),
    )
}

/**
 * Icon-only toggle to the grid layout, so it needs a translated description.
 */
internal val gridViewIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.GridView,
        (tr("Сетка")),
    )
}

/**
 * Full-size action row: 16.dp icon, 6.dp gap and `labelMedium` text. The edit and publish rows
 * below use the same metrics.
 */
internal val startRpButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    LocalizedText(
        "Начать РП",
        style = MaterialTheme.typography.labelMedium,
    )
}

internal val editButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        Icons.Default.Edit,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    LocalizedText(
        "Изменить",
        style = MaterialTheme.typography.labelMedium,
    )
}

internal val publishButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        Icons.Default.Public,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    LocalizedText(
        "Опубликовать",
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Same layout as the rows above, except the gap is 4.dp instead of 6.dp.
 */
internal val deleteButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        Icons.Default.Delete,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(modifier = Modifier.width(4.dp))
    LocalizedText(
        "Удалить",
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Compact variant of the start button: it shrinks every metric to a 14.dp icon, a 4.dp gap and
 * `labelSmall` text, with a shorter label.
 */
internal val compactStartRpButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
    )
    Spacer(modifier = Modifier.width(4.dp))
    LocalizedText(
        "РП",
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Icon-only counterpart of `editButtonContent`. With no text label, the translated description is
 * the only accessible name.
 */
internal val editIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Edit,
        (tr("Изменить")),
        Modifier.size(16.dp),
    )
}

/**
 * Icon-only counterpart of `publishButtonContent`, kept at the same 16.dp size.
 */
internal val publishIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Public,
        (tr("Опубликовать")),
        Modifier.size(16.dp),
    )
}

/**
 * The tint comes from `colorScheme.error` when the lambda composes, so it follows any theme
 * change.
 */
internal val deleteIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Delete,
        (tr("Удалить")),
        Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.error,
    )
}

internal val hideButtonContent2: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Скрыть",
    )
}

/**
 * Uses the icon's default size, with an 8.dp gap before the label.
 */
internal val createFirstCharacterButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        Icons.Default.Add,
        contentDescription = null,
    )
    Spacer(modifier = Modifier.width(8.dp))
    LocalizedText(
        "Создать первого персонажа",
    )
}

internal val hideButtonContent3: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Скрыть",
    )
}

/**
 * The `LazyItemScope` receiver lets this be passed to `LazyListScope.item`. The title and message
 * reach `TaiEmptyState` as raw strings rather than through `tr` or `LocalizedText`.
 */
internal val emptyFilterListItem: @Composable LazyItemScope.() -> Unit = @Composable {
    TaiEmptyState(
        title = "Ничего не найдено",
        message = "Попробуйте изменить поисковый запрос.",
    )
}

internal val hideButtonContent4: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Скрыть",
    )
}

/**
 * Grid form of `emptyFilterListItem`: the `LazyGridItemScope` receiver fits `LazyGridScope.item`,
 * and the content is otherwise identical.
 */
internal val emptyFilterGridItem: @Composable LazyGridItemScope.() -> Unit = @Composable {
    TaiEmptyState(
        title = "Ничего не найдено",
        message = "Попробуйте изменить поисковый запрос.",
    )
}

/**
 * Decorative swap icon, an 8.dp gap and the label.
 */
internal val inviteP2pButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        Icons.Default.SwapHoriz,
        contentDescription = null,
    )
    Spacer(modifier = Modifier.width(8.dp))
    LocalizedText(
        "Пригласить в P2P RP",
    )
}

internal val transferRcButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Перевести RC",
    )
}

internal val transferTicketsButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Перевести билеты",
    )
}

internal val reviewRewardButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Награда за отзыв",
    )
}

internal val copyLinkButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Скопировать ссылку",
    )
}

internal val bindParticipantButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Привязать участника",
    )
}

internal val unbindParticipantButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Отключить участника",
    )
}

/**
 * 12.dp of padding around a 26.dp icon makes a 50.dp footprint. The `onPrimary` tint keeps the
 * icon readable on a primary-coloured surface.
 */
internal val p2pIconOnPrimary: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.SwapHoriz,
        contentDescription = null,
        modifier = Modifier.padding(12.dp).size(26.dp),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

/**
 * Badge text with 10.dp horizontal and 6.dp vertical padding, so the padding belongs to the text
 * rather than to its container.
 */
internal val onlineBadgeText: @Composable () -> Unit = @Composable {
    LocalizedText(
        text = "В сети",
        modifier =
                            Modifier.padding(
                                horizontal = 10.dp,
                                vertical = 6.dp
                            ),
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Uses the `onSurfaceVariant` colour and 18.dp of padding for a muted hint shown where messages
 * would appear.
 */
internal val emptySceneHint: @Composable () -> Unit = @Composable {
    LocalizedText(
        text = "Начните сцену первым сообщением",
        modifier = Modifier.padding(18.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val replyPlaceholder: @Composable () -> Unit = @Composable {
    LocalizedText(
        "Ваша реплика…",
    )
}

/**
 * Icon-only send action, so it carries a translated description.
 */
internal val sendIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        tr("Отправить"),
    )
}

internal val reportButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Пожаловаться",
    )
}

internal val endSessionButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Завершить сессию",
    )
}

/**
 * A larger version of `p2pIconOnPrimary`: 12 + 28 + 12 = 52.dp, tinted `onSecondary` for a
 * secondary-coloured surface.
 */
internal val p2pIconOnSecondary: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.SwapHoriz,
        contentDescription = null,
        modifier = Modifier.padding(12.dp).size(28.dp),
        tint = MaterialTheme.colorScheme.onSecondary,
    )
}

internal val cancelInviteButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Отменить",
    )
}

internal val fandomLabel: @Composable () -> Unit = @Composable {
    LocalizedText(
        "Фандом или сеттинг",
    )
}

/**
 * Example text inside the fandom field; the label comes from `fandomLabel` above.
 */
internal val fandomPlaceholder: @Composable () -> Unit = @Composable {
    LocalizedText(
        "Например, Cyberpunk",
    )
}

/**
 * Same text as `userQueryPlaceholder`, kept as a separate value for the invite field.
 */
internal val inviteeQueryPlaceholder: @Composable () -> Unit = @Composable {
    LocalizedText(
        "T-ID или username",
    )
}

/**
 * Decorative search icon for the invitee field, paired with the placeholder above.
 */
internal val inviteeQueryIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Search,
        contentDescription = null,
    )
}

internal val sendInviteButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Отправить приглашение",
    )
}

internal val declineButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Отклонить",
    )
}

internal val acceptButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Принять",
    )
}

internal val connectButtonContent: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Подключиться",
    )
}

internal val cancelButtonContent2: @Composable RowScope.() -> Unit = @Composable {
    LocalizedText(
        "Отмена",
    )
}
