/*
 * Draws settings-screen controls: a small rounded tile behind a settings icon, a switch wrapper,
 * and a grid picker for accent colors. The icon tile takes a tone from taiSettingsIconTone and
 * turns it into colors through harmoniousIconPalette and the current color scheme. AppSettings'
 * icon color style and icon depth then override those colors and choose the fill and shadow. The
 * accent picker lays appAccentOptions out in rows sized by font scale and marks the entry whose id
 * equals selected. It reports taps through onSelect, so the caller owns the selection state.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.gallanor.tai.AppSettings
import ru.gallanor.tai.data.local.appAccentOptions
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.theme.harmoniousIconPalette
import ru.gallanor.tai.ui.theme.readableColor

// Picks a tone from the icon's simple name (the part after the last '.').
fun taiSettingsIconTone(icon: ImageVector): TaiSettingsIconTone =
    when (icon.name.substringAfterLast('.')) {
        "ConfirmationNumber", "Translate" -> TaiSettingsIconTone.ROSE
        "VpnKey", "Devices", "Navigation", "Key", "Link" -> TaiSettingsIconTone.CYAN
        "Wallet", "Savings", "ChatBubble", "Tune", "Forum", "QuestionAnswer", "MonetizationOn" ->
            TaiSettingsIconTone.ORANGE
        "BatterySaver", "VerifiedUser", "Security", "CheckCircle" -> TaiSettingsIconTone.GREEN
        "AutoAwesome", "ColorLens", "Star", "FontDownload", "Palette" -> TaiSettingsIconTone.PURPLE
        else -> TaiSettingsIconTone.BLUE
    }

/**
 * Renders the icon on a 28dp tile with 10dp corners; the default tone comes from the icon's name,
 * and callers can pass another tone.
 */
@Composable
fun TaiSettingsIcon(
    icon: ImageVector,
    tone: TaiSettingsIconTone = taiSettingsIconTone(icon)
) {
    val scheme = MaterialTheme.colorScheme
    // The palette is recomputed only when the color scheme or tone changes, so recompositions for
    // other reasons reuse it.
    val palette = remember(scheme, tone) { harmoniousIconPalette(scheme, tone.hueOffset) }
    // The "mono" style uses primary for both gradient ends and onPrimary for the glyph, so the
    // tone has no visible effect in that style.
    val topColor = if (AppSettings.iconColorStyle.value == "mono") scheme.primary else palette.top
    val bottomColor = if (AppSettings.iconColorStyle.value == "mono") scheme.primary else palette.bottom
    val glyphColor = if (AppSettings.iconColorStyle.value == "mono") scheme.onPrimary else palette.glyph
    // Only "flat" and "deep" are checked; any other value gives a two-color gradient with no
    // shadow.
    val iconDepth = AppSettings.iconDepth.value
    // Keyed on both colors and the depth, so the brush is rebuilt when the theme, style or depth
    // setting changes.
    val gradient = remember(topColor, bottomColor, iconDepth) {
        // With "flat", both stops are topColor, so the gradient paints one solid color.
        Brush.verticalGradient(listOf(topColor, if (iconDepth == "flat") topColor else bottomColor))
    }
    Box(
        modifier = Modifier
            .size(28.dp)
            .then(if (iconDepth == "deep") Modifier.shadow(2.dp, RoundedCornerShape(10.dp)) else Modifier)
            .clip(RoundedCornerShape(10.dp))
            .background(gradient),
        contentAlignment = Alignment.Center
    ) {
        // A null content description means accessibility services do not announce the glyph on its
        // own.
        Icon(
            icon,
            null,
            modifier = Modifier.size(22.dp),
            tint = glyphColor
        )
    }
}

/**
 * Forwards every argument unchanged to TaiExpressiveSwitch, so settings screens use one switch
 * signature.
 */
@Composable
fun TaiSettingsSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
    enabled: Boolean = true
) {
    TaiExpressiveSwitch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        label = label
    )
}

@Composable
fun TaiAccentPicker(
    selected: String,
    onSelect: (String) -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    val fontScale = LocalDensity.current.fontScale
    // At fontScale 1.3 or above the grid uses 2 columns, otherwise 4; for example, 1.0 gives 4 and
    // 1.5 gives 2.
    val columns = if (fontScale >= 1.3f) 2 else 4
    val options = appAccentOptions
    // chunked can leave a shorter last row; for example, 10 options with 4 columns give rows of 4,
    // 4 and 2.
    val rows = options.chunked(columns)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each row holds at most `columns` tiles, spaced 4dp apart; rows are spaced 8dp apart by
        // the parent Column.
        rows.forEach { rowOptions ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // An accent counts as selected when its id equals selected; if no id matches, no
                // tile is marked.
                rowOptions.forEach { accent ->
                    val isSelected = selected == accent.id
                    // weight(1f) splits each row evenly among its own tiles, so the two tiles in a
                    // shorter last row each take half the width. Clipping before selectable keeps
                    // the touch ripple inside the rounded shape. Role.RadioButton inside the
                    // selectableGroup lets accessibility services treat the grid as one choice
                    // group.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 76.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .selectable(
                                selected = isSelected,
                                onClick = { onSelect(accent.id) },
                                role = Role.RadioButton
                            )
                            .padding(horizontal = 1.dp, vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // The outer 42dp box draws a 2dp primary-colored ring only around the
                        // selected swatch. The inner 34dp swatch leaves a 4dp gap on each side, so
                        // the ring does not cover the color.
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .then(
                                    if (isSelected) {
                                        Modifier.border(2.dp, scheme.primary, CircleShape)
                                    } else {
                                        Modifier
                                    }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(34.dp)
                                    .background(Color(accent.rgb), CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                if (isSelected) {
                                    // The check mark's tint comes from readableColor, given white,
                                    // the swatch color and 3.0.
                                    Icon(
                                        Icons.Default.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = readableColor(
                                            Color.White,
                                            listOf(Color(accent.rgb)),
                                            3.0
                                        )
                                    )
                                }
                            }
                        }
                        // The label switches to SemiBold when selected, so the choice also shows
                        // in text; a fixed 11sp size with 14sp line height keeps tiles uniform.
                        LocalizedText(
                            text = accent.label,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = 11.sp,
                                lineHeight = 14.sp
                            ),
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
