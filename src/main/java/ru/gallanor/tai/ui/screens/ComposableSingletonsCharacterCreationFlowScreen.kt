/*
 * Supplies the stateless composable pieces of a character creation flow: icons and texts for the
 * exit and delete-draft dialogs, the intro header, field labels with sample values, the image
 * picker card, a selection check mark and button labels. Callers put them into the slots of
 * dialogs, fields and buttons, so none of them holds state or handles clicks. Functions with a
 * RowScope receiver can only be called inside a Row-scoped lambda, such as a button's content.
 * Most text goes through tr or LocalizedText, but the three sample texts use plain Text.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

/**
 * The content description goes through tr, so screen readers announce it in the current language;
 * the other icons here pass null and are skipped by accessibility services.
 */
@Composable
internal fun CloseIcon() = Icon(Icons.Default.Close, contentDescription = tr("Закрыть создание"))

@Composable
internal fun SaveIcon() = Icon(Icons.Default.Save, contentDescription = null)

@Composable
internal fun ExitConfirmText() = LocalizedText("Выйти из создания?")

/**
 * onSurfaceVariant gives this explanation a lower-emphasis colour than the dialog title shown by
 * ExitConfirmText.
 */
@Composable
internal fun DraftSavedText() = LocalizedText("Все заполненные поля сохранены в черновике. Вы сможете продолжить с этого шага, когда вернётесь.", color = MaterialTheme.colorScheme.onSurfaceVariant)

/**
 * The body never uses the RowScope receiver; the receiver only limits where the label can be
 * called.
 */
@Composable
internal fun RowScope.SaveAndExitButtonLabel() = LocalizedText("Сохранить и выйти")

@Composable
internal fun RowScope.StayButtonLabel() = LocalizedText("Остаться")

@Composable
internal fun RowScope.DeleteDraftButtonLabel() = LocalizedText("Удалить черновик")

@Composable
internal fun DeleteDraftIcon() = Icon(Icons.Default.DeleteOutline, contentDescription = null)

@Composable
internal fun DeleteDraftConfirmText() = LocalizedText("Удалить черновик?")

@Composable
internal fun DeleteDraftDescription() = LocalizedText("Имя, инструкции, первое сообщение и выбранный баннер будут удалены без возможности восстановления.", color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
internal fun RowScope.DeleteButtonLabel() = LocalizedText("Удалить")

@Composable
internal fun RowScope.CancelButtonLabel() = LocalizedText("Отмена")

/**
 * A 24dp padding surrounds the column, and the icon, title and subtitle are spaced 12dp apart.
 */
@Composable
internal fun CharacterCreationHeader() {
    Column(modifier = Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(32.dp))
        LocalizedText(
            text = "Создайте героя, с которым хочется говорить",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        // The step count and duration are fixed in this string and are not computed from the flow.
        LocalizedText(
            text = "За 5 коротких шагов настроим личность, голос, первую сцену и оформление. Обычно это занимает 3–5 минут.",
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

@Composable
internal fun RowScope.StartOverButtonLabel() = LocalizedText("Начать заново")

@Composable
internal fun CharacterNameLabel() = LocalizedText("Имя персонажа")

/**
 * Plain Text skips localization, so this sample name appears exactly as written in every language.
 */
@Composable
internal fun MoonArchivistText() = Text("Луна, хранительница архива")

@Composable
internal fun CharacterAndInstructionsLabel() = LocalizedText("Характер и инструкции")

/**
 * The trailing ellipsis is part of the literal, so the sample reads as cut off.
 */
@Composable
internal fun MoonDescriptionText() = Text("Ты — Луна, хранительница забытого архива. Говоришь спокойно и образно, задаёшь уточняющие вопросы…")

@Composable
internal fun FirstMessageLabel() = LocalizedText("Первое сообщение")

/**
 * Plain Text does not parse markup, so the asterisks appear on screen as literal characters.
 */
@Composable
internal fun StarLampsText() = Text("*Старинные лампы вспыхивают одна за другой.* Ты всё-таки нашёл архив. Скажи, какую историю мы ищем?")

/**
 * The icon comes first, then a 6dp gap, then the label, in the row's reading order.
 */
@Composable
internal fun RowScope.RemoveImageButtonLabel() { Icon(Icons.Default.DeleteOutline, contentDescription = null); Spacer(Modifier.width(6.dp)); LocalizedText("Убрать") }

@Composable
internal fun RowScope.ReplaceImageButtonLabel() { Icon(Icons.Default.PhotoLibrary, contentDescription = null); Spacer(Modifier.width(6.dp)); LocalizedText("Заменить") }

/**
 * heightIn(min = 190.dp) keeps the card at least 190dp tall, and the Center arrangement centres
 * the content vertically when that minimum exceeds it. For example, content 130dp tall leaves 30dp
 * above and 30dp below.
 */
@Composable
internal fun ColumnScope.PhotoPickerCard() {
    Column(modifier = Modifier.fillMaxWidth().heightIn(min = 190.dp).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // A 64dp circular surface in primaryContainer, with the tinted icon centred inside it.
        Surface(modifier = Modifier.size(64.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
            Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.PhotoLibrary, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer) }
        }
        // A 14dp spacer separates the circle from the title, and the hint below it uses the muted
        // onSurfaceVariant colour.
        Spacer(Modifier.height(14.dp)); LocalizedText("Выбрать изображение", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium); LocalizedText("Откроется системная галерея", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The Box wraps the 48dp check icon and only centres it when the caller gives the Box a larger
 * size.
 */
@Composable
internal fun SelectedCheckBox() = Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer) }

/**
 * The label comes before the forward arrow, with an 8dp gap; the AutoMirrored icon flips direction
 * in right-to-left layouts.
 */
@Composable
internal fun RowScope.OpenCharacterButtonLabel() { LocalizedText("Открыть персонажа"); Spacer(Modifier.width(8.dp)); Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) }

@Composable
internal fun RowScope.MyCharactersButtonLabel() = LocalizedText("К моим персонажам")

/**
 * The AutoMirrored back arrow sits before the label with a 6dp gap and flips in right-to-left
 * layouts.
 */
@Composable
internal fun RowScope.BackButtonLabel() { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null); Spacer(Modifier.width(6.dp)); LocalizedText("Назад") }
