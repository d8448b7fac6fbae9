/*
 * Shows a chat's actions in a fully expanded modal bottom sheet: a title with the quota header, a
 * response-length slider, the non-destructive actions grouped by section, and any destructive
 * actions last below a divider. ChatActionMenu builds the layout and picks one or two columns from
 * the sheet width and font scale. ChatResponseLengthSlider keeps its own index while dragging and
 * passes the chosen key to the caller only when the drag ends. ChatActionTile draws every action
 * and, on tap, closes the sheet before running the action. The saving and error states come from
 * the caller and are only displayed here.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.gallanor.tai.data.api.ProfileQuotaDto
import ru.gallanor.tai.ui.components.TaiExpressiveSlider
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatActionMenu(
    actions: List<ChatAction>,
    quota: ProfileQuotaDto,
    responseLength: String,
    responseLengthEnabled: Boolean,
    responseLengthSaving: Boolean = false,
    responseLengthError: String? = null,
    onResponseLengthChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open at full height, and a swipe or
    // outside tap goes to onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
        ) {
            // Two columns only when the sheet is wide enough and the font scale is modest.
            val columns = if (maxWidth >= 304.dp && LocalDensity.current.fontScale <= 1.25f) 2 else 1
            // Destructive actions are left out of the section grid, whatever their section, and
            // drawn separately at the bottom.
            val regularActions = actions.filterNot { it.destructive }
            val bySection = regularActions.groupBy { it.section }
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Column {
                    LocalizedText("Действия чата", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
                    ChatQuotaMenuHeader(quota)
                }

                ChatResponseLengthSlider(
                    responseLength = responseLength,
                    enabled = responseLengthEnabled,
                    saving = responseLengthSaving,
                    error = responseLengthError,
                    onChange = onResponseLengthChange,
                )

                // Going through the enum entries instead of the map keys keeps sections in
                // declaration order, and the check below skips sections with no actions.
                ChatActionSection.entries.forEach { section ->
                    val sectionActions = bySection[section].orEmpty()
                    if (sectionActions.isNotEmpty()) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            LocalizedText(
                                section.title,
                                Modifier.semantics { heading() },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // With two columns, five actions become rows of 2, 2 and 1. Because
                            // each tile has weight(1f), the tiles in a row share its width
                            // equally, so a lone last tile fills the row.
                            sectionActions.chunked(columns).forEach { rowActions ->
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    rowActions.forEach { action ->
                                        ChatActionTile(action, Modifier.weight(1f), onDismiss)
                                    }
                                }
                            }
                        }
                    }
                }

                // Destructive tiles take the full width, one per line, and the divider is drawn
                // only when at least one exists.
                val destructiveActions = actions.filter { it.destructive }
                if (destructiveActions.isNotEmpty()) {
                    HorizontalDivider()
                    destructiveActions.forEach { action ->
                        ChatActionTile(action, Modifier.fillMaxWidth(), onDismiss)
                    }
                }
            }
        }
    }
}

/**
 * Compact response length slider for the chat action sheet.
 *
 * The selected length is reported to [onChange] once the drag ends.
 */
@Composable
private fun ChatResponseLengthSlider(
    responseLength: String,
    enabled: Boolean,
    saving: Boolean,
    error: String?,
    onChange: (String) -> Unit,
) {
    val options = RESPONSE_LENGTHS
    // A responseLength that matches no entry's key falls back to the "standard" entry. The
    // remember key below resets the local index whenever the caller's value changes.
    val index = options.indexOfFirst { it.first == responseLength }.takeIf { it >= 0 }
        ?: options.indexOfFirst { it.first == "standard" }
    // Local index so the thumb follows drags before the change is reported.
    var selectedIndex by remember(responseLength) { mutableIntStateOf(index) }
    // The hint is read from the local index, so the label beside the title updates while dragging,
    // before onChange is called.
    val hint = options[selectedIndex].second

    Column(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LocalizedText("Длина ответа", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            LocalizedText(hint, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        }
        // These strings are translated here so that screen readers announce the same localized
        // title and hint that the row above shows.
        val sliderLabel = tr("Длина ответа")
        val selectedHint = tr(hint)
        // The slider works on indices. With four options the range is 0..3 with two steps, so the
        // thumb stops at 0, 1, 2 or 3, and a value such as 1.6 is rounded to 2. When the drag
        // ends, the key at the selected index is passed to onChange.
        TaiExpressiveSlider(
            value = selectedIndex.toFloat(),
            onValueChange = { v -> selectedIndex = v.roundToInt() },
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = false) {
                    contentDescription = sliderLabel
                    stateDescription = selectedHint
                },
            valueRange = 0f..options.lastIndex.toFloat(),
            // N discrete positions → N-2 intermediate ticks.
            steps = options.size - 2,
            onValueChangeFinished = { onChange(options[selectedIndex].first) },
        )
        // Saving takes priority over an error. When neither is set, nothing is shown under the
        // slider.
        when {
            saving -> LocalizedText(
                "Сохраняем настройки…",
                style = MaterialTheme.typography.bodySmall,
            )
            error != null -> LocalizedText(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun ChatActionTile(action: ChatAction, modifier: Modifier, onDismiss: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    // Being disabled outranks being destructive: a disabled destructive action is drawn in faded
    // onSurface at alpha 0.38, not in the error color.
    val contentColor = when {
        !action.enabled -> colorScheme.onSurface.copy(alpha = 0.38f)
        action.destructive -> colorScheme.error
        else -> colorScheme.onSurface
    }
    // Only enabled, non-destructive actions get a primary-colored icon. In the other cases the
    // icon matches the text color.
    val iconColor = when {
        !action.enabled -> contentColor
        action.destructive -> contentColor
        else -> colorScheme.primary
    }
    // The 48dp minimum height keeps each tile a usable touch target. Destructive tiles use a lower
    // surface container so they stand apart from the grid.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(
                if (action.destructive) colorScheme.surfaceContainerLow
                else colorScheme.surfaceContainerHigh,
            )
            .clickable(enabled = action.enabled, role = Role.Button) {
                // The sheet is dismissed before the action runs. Clicks are ignored when the
                // action is disabled.
                onDismiss()
                action.onClick()
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label next to it already names the
        // action.
        Icon(action.icon, null, Modifier.size(20.dp), iconColor)
        LocalizedText(action.label, style = MaterialTheme.typography.bodyMedium, color = contentColor)
    }
}
