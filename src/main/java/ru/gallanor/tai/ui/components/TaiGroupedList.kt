/*
 * Builds settings-style grouped lists in Compose: a full-width section column, clickable rows
 * whose corner shape and bottom gap depend on their place in a group, a centered identity header,
 * and a radio-button choice list. Callers compute each row's position with taiSegmentPosition from
 * its index and the group size, then pass it to TaiSettingsRow, which turns it into a shape
 * through taiSegmentShape. A run of rows then reads as one block with 16 dp outer corners and 4 dp
 * inner ones. Choice lists hold no selection state: the caller passes the selected key and updates
 * it from onSelect.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.gallanor.tai.ui.localization.LocalizedText

/**
 * Adds no spacing of its own, so rows stacked inside are separated only by their own bottom
 * padding.
 */
@Composable
fun TaiGroupedSection(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(modifier = modifier.fillMaxWidth(), content = content)
}

/**
 * A count of 0 or 1 always gives Single, whatever the index; for count 3, indexes 0, 1 and 2 give
 * First, Middle and Last, and for count 2 there is no Middle.
 */
fun taiSegmentPosition(index: Int, count: Int): TaiSegmentPosition = when {
    count <= 1 -> TaiSegmentPosition.Single
    index == 0 -> TaiSegmentPosition.First
    index == count - 1 -> TaiSegmentPosition.Last
    else -> TaiSegmentPosition.Middle
}

/**
 * Corners on the outside of a group are 16 dp and corners where two segments meet are 4 dp, so
 * First rounds only its top strongly and Last only its bottom.
 */
fun taiSegmentShape(position: TaiSegmentPosition): RoundedCornerShape = when (position) {
    TaiSegmentPosition.Single -> RoundedCornerShape(16.dp)
    TaiSegmentPosition.First -> RoundedCornerShape(
        topStart = 16.dp,
        topEnd = 16.dp,
        bottomStart = 4.dp,
        bottomEnd = 4.dp
    )
    TaiSegmentPosition.Middle -> RoundedCornerShape(4.dp)
    TaiSegmentPosition.Last -> RoundedCornerShape(
        topStart = 4.dp,
        topEnd = 4.dp,
        bottomStart = 16.dp,
        bottomEnd = 16.dp
    )
}

@Composable
fun TaiSettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    value: String? = null,
    separateAfter: Boolean = true,
    position: TaiSegmentPosition = TaiSegmentPosition.Single,
    onClick: () -> Unit,
    iconTone: TaiSettingsIconTone = taiSettingsIconTone(icon),
    trailingContent: (@Composable () -> Unit)? = null
) {
    // The padding comes before the Surface paints its shape, so the 3 dp gap shows the background
    // between segments and is not part of the clickable card.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            // Small gap below every segment that is followed by another one in the group
            .padding(bottom = if (
                position == TaiSegmentPosition.First ||
                position == TaiSegmentPosition.Middle ||
                (position == TaiSegmentPosition.Single && separateAfter)
            ) {
                3.dp
            } else {
                // Last, and Single with separateAfter false, get no gap, so whatever follows sits
                // directly below.
                0.dp
            }),
        shape = taiSegmentShape(position),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column {
            // Minimum height rises from 50 to 60 dp when a subtitle adds a second line; 18 dp
            // separates icon, text column, trailing content and value.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (subtitle == null) 50.dp else 60.dp)
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TaiSettingsIcon(icon = icon, tone = iconTone)
                // Weight 1 gives the text column all width left over, pushing trailing content and
                // value to the end edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    LocalizedText(
                        text = title,
                        fontWeight = FontWeight.Normal,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    if (subtitle != null) {
                        LocalizedText(
                            text = subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Trailing content is placed before the value, so when both are given the value is
                // rightmost.
                trailingContent?.invoke()
                if (value != null) {
                    // Capped at 100 dp wide so a long value cannot squeeze the title column.
                    LocalizedText(
                        text = value,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.widthIn(max = 100.dp)
                    )
                }
            }
        }
    }
}

/**
 * The 4 dp spacer plus two 6 dp arrangement gaps put the avatar 16 dp above the name, while name
 * and subtitle stay 6 dp apart.
 */
@Composable
fun TaiIdentityHeader(
    name: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    avatar: @Composable () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        avatar()
        Spacer(Modifier.height(4.dp))
        LocalizedText(
            text = name,
            style = MaterialTheme.typography.headlineSmall.copy(fontSize = 25.sp),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        LocalizedText(
            text = subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * A row shows as selected when its key equals selected, so duplicate keys would all show selected
 * and a selected value matching no key selects nothing.
 */
@Composable
fun TaiSettingsChoices(
    options: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean = true,
    onSelect: (String) -> Unit
) {
    // selectableGroup exposes the rows to accessibility services as one radio set.
    Column(modifier = Modifier.fillMaxWidth().selectableGroup()) {
        // The click lambda is remembered on onSelect and key, so a changed option or callback gets
        // a fresh one.
        options.forEach { (key, label) ->
            val selectionModifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .selectable(
                    selected = key == selected,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = remember(onSelect, key) { { onSelect(key) } }
                )
                .padding(horizontal = 4.dp, vertical = 8.dp)
            Row(
                modifier = selectionModifier,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null so the button takes no clicks itself; the row's selectable
                // handles them and the button only shows state.
                RadioButton(selected = key == selected, onClick = null, enabled = enabled)
                LocalizedText(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = if (enabled) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}
