/*
 * Wraps the Material 3 switch so it takes its colors from the current theme, shows a check icon in
 * the thumb only while checked, and can attach a translated content description. The composable
 * reads the color scheme, builds a semantics modifier from the label, and passes both, with the
 * caller's modifier, to the switch.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import ru.gallanor.tai.ui.localization.tr

/**
 * Shared Material 3 switch that shows a checkmark in the thumb while checked.
 *
 * When [label] is given, its localized text is used as the content description.
 */
@Composable
fun TaiExpressiveSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null
) {
    // Read on each recomposition, so a theme change recolors the switch.
    val colors = MaterialTheme.colorScheme

    // Keyed on label, so the semantics modifier is rebuilt only when the label changes. A null
    // label adds an empty Modifier, which changes nothing.
    val labeledModifier =
        if (label == null) Modifier else remember(label) { Modifier.semantics { contentDescription = tr(label) } }

    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        modifier = modifier.then(labeledModifier),
        thumbContent = if (checked) {
            { Icon(Icons.Filled.Check, null) }
        } else {
            // Unchecked, the thumb slot stays empty.
            null
        },
        colors = SwitchDefaults.colors(
            checkedThumbColor = colors.onPrimary,
            checkedTrackColor = colors.primary,
            checkedIconColor = colors.primary,
            uncheckedThumbColor = colors.outline,
            uncheckedTrackColor = colors.surfaceContainerHighest,
            uncheckedBorderColor = colors.outline
        )
    )
}
