/*
 * Stateless Compose fragments that supply the icons, button contents, labels and empty states for
 * the services screens. Each one passes a fixed Russian phrase to tr, for content descriptions, or
 * to LocalizedText, for visible text. None of them holds state or takes parameters, so callers
 * choose each fragment's placement by the slot they call it from. Receivers such as RowScope,
 * LazyItemScope and LazyGridItemScope mean a fragment compiles only inside that kind of content
 * lambda.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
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
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.ui.localization.LocalizedText

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and the translated description lets
 * screen readers announce the back action.
 */
@Composable
fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Назад"))
}

@Composable
fun RowScope.HideButtonLabel() = LocalizedText("Скрыть")

/**
 * The padding comes before the size, so the 25dp glyph sits inside 11dp on each side and fills a
 * 47dp square (11 + 25 + 11).
 */
@Composable
fun SearchIconPadded() {
    Icon(Icons.Default.Search, null, modifier = Modifier.padding(11.dp).size(25.dp))
}

@Composable
fun UsernameHintText() = LocalizedText("T-ID или username")

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it. That
 * suits places where nearby text already names the action.
 */
@Composable
fun SearchIconDefault() = Icon(Icons.Default.Search, contentDescription = null)

@Composable
fun SearchIconWithFindLabel() = Icon(Icons.Default.Search, contentDescription = tr("Найти"))

@Composable
fun RowScope.RemoveButtonLabel() = LocalizedText("Убрать")

/**
 * The RowScope receiver limits this to Row-shaped content such as a Button's content lambda. The
 * 18dp icon plus the 6dp spacer put the label 24dp from the icon's leading edge.
 */
@Composable
fun RowScope.CreateButtonContent() {
    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(6.dp))
    LocalizedText("Создать")
}

@Composable
fun SearchPersonHint() = LocalizedText("Поиск своих персонажей…")

@Composable
fun SearchIconBare() = Icon(Icons.Default.Search, contentDescription = null)

@Composable
fun ClearIcon() = Icon(Icons.Default.Close, contentDescription = tr("Очистить"))

@Composable
fun ListIcon() = Icon(Icons.Default.ViewAgenda, contentDescription = tr("Список"))

@Composable
fun GridIcon() = Icon(Icons.Default.GridView, contentDescription = tr("Сетка"))

/**
 * It uses a 16dp icon, a 6dp gap and labelMedium text, the same layout as the Edit and Publish
 * contents below, so these buttons line up when placed side by side.
 */
@Composable
fun RowScope.StartRpButtonContent() {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    LocalizedText("Начать РП", style = MaterialTheme.typography.labelMedium)
}

@Composable
fun RowScope.EditButtonContent() {
    Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    LocalizedText("Изменить", style = MaterialTheme.typography.labelMedium)
}

@Composable
fun RowScope.PublishButtonContent() {
    Icon(Icons.Default.Public, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    LocalizedText("Опубликовать", style = MaterialTheme.typography.labelMedium)
}

/**
 * The gap here is 4dp rather than 6dp, so the label starts 20dp after the icon instead of 22dp.
 */
@Composable
fun RowScope.DeleteButtonContent() {
    Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    LocalizedText("Удалить", style = MaterialTheme.typography.labelMedium)
}

/**
 * This is the most compact variant: a 14dp icon and a 4dp gap leave 18dp before the labelSmall
 * text.
 */
@Composable
fun RowScope.RpButtonContent() {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(14.dp))
    Spacer(modifier = Modifier.width(4.dp))
    LocalizedText("РП", style = MaterialTheme.typography.labelSmall)
}

/**
 * Unlike the RowScope button contents, this icon carries a translated description, so it still has
 * an accessible name when no visible label sits beside it.
 */
@Composable
fun EditIconWithLabel() {
    Icon(Icons.Default.Edit, contentDescription = tr("Изменить"), modifier = Modifier.size(16.dp))
}

@Composable
fun PublishIconWithLabel() {
    Icon(Icons.Default.Public, contentDescription = tr("Опубликовать"), modifier = Modifier.size(16.dp))
}

/**
 * The theme's error colour tints the icon, which sets the destructive action apart from the Edit
 * and Publish icons next to it.
 */
@Composable
fun DeleteIconTinted() {
    Icon(
        Icons.Default.Delete,
        contentDescription = tr("Удалить"),
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.error,
    )
}

@Composable
fun RowScope.HideLabel() {
    LocalizedText("Скрыть")
}

@Composable
fun RowScope.CreateFirstCharacterContent() {
    Icon(Icons.Default.Add, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    LocalizedText("Создать первого персонажа")
}

@Composable
fun RowScope.HideLabelSecondary() {
    LocalizedText("Скрыть")
}

/**
 * The LazyItemScope receiver allows calls only from an item block of a lazy list. The title and
 * message go to TaiEmptyState as raw phrases, without tr being called here.
 */
@Composable
fun LazyItemScope.EmptyStateItem() {
    TaiEmptyState(
        title = "Ничего не найдено",
        message = "Попробуйте изменить поисковый запрос.",
    )
}

@Composable
fun RowScope.HideLabelAlt() {
    LocalizedText("Скрыть")
}

/**
 * This is the lazy-grid counterpart, with the same title and message, for screens that show
 * results in a grid.
 */
@Composable
fun LazyGridItemScope.EmptyStateGridItem() {
    TaiEmptyState(
        title = "Ничего не найдено",
        message = "Попробуйте изменить поисковый запрос.",
    )
}

@Composable
fun RowScope.InviteToP2pContent() {
    Icon(Icons.Default.SwapHoriz, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    LocalizedText("Пригласить в P2P RP")
}

@Composable
fun RowScope.CopyLinkLabel() {
    LocalizedText("Скопировать ссылку")
}

@Composable
fun RowScope.BindParticipantLabel() {
    LocalizedText("Привязать участника")
}

@Composable
fun RowScope.UnbindParticipantLabel() {
    LocalizedText("Отключить участника")
}

/**
 * Padding of 12dp around a 26dp icon gives a 50dp square. The onPrimary tint follows the Material
 * pairing for content drawn on a primary-coloured surface.
 */
@Composable
fun SwapIconOnPrimary() {
    Icon(
        Icons.Default.SwapHoriz,
        contentDescription = null,
        modifier = Modifier.padding(12.dp).size(26.dp),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

/**
 * Padding of 10dp horizontally and 6dp vertically frames the labelMedium text as a small badge.
 */
@Composable
fun InNetworkText() {
    LocalizedText(
        text = "В сети",
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/**
 * The onSurfaceVariant colour and 18dp of padding on all sides make this hint quieter than normal
 * body text.
 */
@Composable
fun StartSceneText() {
    LocalizedText(
        "Начните сцену первым сообщением",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(18.dp),
    )
}

@Composable
fun ReplyPlaceholderText() {
    LocalizedText("Ваша реплика…")
}

@Composable
fun SendIcon() {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = tr("Отправить"))
}

@Composable
fun RowScope.ComplainLabel() {
    LocalizedText("Пожаловаться")
}

@Composable
fun RowScope.FinishSessionLabel() {
    LocalizedText("Завершить сессию")
}

/**
 * Padding of 12dp around a 28dp icon gives a 52dp square, 2dp larger than SwapIconOnPrimary. The
 * tint is onSecondary instead of onPrimary.
 */
@Composable
fun SwapIconOnSecondary() {
    Icon(
        Icons.Default.SwapHoriz,
        contentDescription = null,
        modifier = Modifier.padding(12.dp).size(28.dp),
        tint = MaterialTheme.colorScheme.onSecondary,
    )
}

@Composable
fun RowScope.CancelLabel() {
    LocalizedText("Отменить")
}

@Composable
fun FandomLabel() {
    LocalizedText("Фандом или сеттинг")
}

@Composable
fun CyberpunkExampleText() {
    LocalizedText("Например, Cyberpunk")
}

@Composable
fun TidUsernameText() {
    LocalizedText("T-ID или username")
}

@Composable
fun SearchIconFinal() {
    Icon(Icons.Default.Search, contentDescription = null)
}

@Composable
fun RowScope.SendInviteLabel() {
    LocalizedText("Отправить приглашение")
}

@Composable
fun RowScope.RejectLabel() {
    LocalizedText("Отклонить")
}

@Composable
fun RowScope.AcceptButtonLabel() {
    LocalizedText("Принять")
}

@Composable
fun RowScope.ConnectLabel() {
    LocalizedText("Подключиться")
}

/**
 * This passes a different phrase than CancelLabel, so the two labels can read differently on
 * screen.
 */
@Composable
fun RowScope.CancelLabelFinal() {
    LocalizedText("Отмена")
}
