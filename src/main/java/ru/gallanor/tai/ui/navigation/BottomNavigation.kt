/*
 * Defines the five top-level tabs and the two bottom bars that switch between them. The classic
 * bar delegates to Material's NavigationBar. The capsule bar draws a glass backdrop, a rounded
 * indicator and a row of equal-width tab slots. The capsule measures its own width and divides it
 * into slots. It then animates the indicator offset to the selected slot and hands the same offset
 * state to a drag handler. Both bars only report the tapped route through onNavigate and leave the
 * stack change to the caller. selectedIndex must be an index into bottomNavigationItems, or -1 for
 * none.
 */
package ru.gallanor.tai.ui.navigation

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import kotlin.math.roundToInt
import ru.gallanor.tai.ui.components.LocalAppHazeState
import ru.gallanor.tai.ui.components.TaiGlassBackdrop
import ru.gallanor.tai.ui.localization.LocalizedText

/** The app's top-level tabs, in bar order. */
internal val bottomNavigationItems = listOf(
    BottomNavItem(MainRoute, Icons.Default.Home, "Главная"),
    BottomNavItem(RecentsRoute, Icons.Default.Forum, "Недавние"),
    BottomNavItem(CharactersRoute, Icons.Default.List, "Персонажи"),
    BottomNavItem(ProfileRoute, Icons.Default.Person, "Профиль"),
    BottomNavItem(SettingsRoute, Icons.Default.Settings, "Настройки"),
)

/** The tab whose slot is nearest to the capsule indicator at offsetPx (slots of itemWidthPx each). */
internal fun bottomNavigationIndexForOffset(offsetPx: Float, itemWidthPx: Float): Int =
    navigationNearestTab(
        center = offsetPx + itemWidthPx / 2f,
        widths = navigationTabWidths(bottomNavigationItems.size, itemWidthPx * bottomNavigationItems.size),
    )

/** The spring the navigation chrome moves with. */
internal fun <T> navigationSpring(): AnimationSpec<T> =
    spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow)

/** The classic bar: one item per tab. */
@Composable
internal fun MonolithBottomBar(selectedIndex: Int, onNavigate: (NavKey) -> Unit) {
    // NavigationBar gives each item an equal share of the width and draws Material's own selection
    // pill, so no offset state is needed here.
    NavigationBar {
        // Items follow list order, so selectedIndex refers to the same order. A selectedIndex of
        // -1 marks no item as selected.
        bottomNavigationItems.forEachIndexed { index, item ->
            NavigationBarItem(
                selected = index == selectedIndex,
                onClick = { onNavigate(item.route) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { LocalizedText(item.title, maxLines = 1) },
            )
        }
    }
}

/** The capsule bar of the fresh interface: a glass capsule whose indicator springs to the tab, or is dragged after a long press. */
@Composable
internal fun CapsuleBottomBar(selectedIndex: Int, onNavigate: (NavKey) -> Unit) {
    // The host view is passed on to CapsuleDragHandler and is not used anywhere else in this
    // composable.
    val view = LocalView.current
    // Density converts the slot width from pixels to dp for the indicator's width modifier.
    val density = LocalDensity.current
    // The width is 0 until the first onSizeChanged callback, so on the first frame itemWidthPx is
    // 0 and the indicator has no width.
    val barWidthPx = remember { mutableFloatStateOf(0f) }
    // Each tab gets an equal slot. For a 1000 px capsule and 5 items, the slot is 200 px and tab 3
    // starts at 600 px.
    val itemWidthPx = barWidthPx.floatValue / bottomNavigationItems.size
    // This flag is shared between the drag handler and animateCapsuleIndicator, and both receive
    // the same state object.
    val isDragging = remember { mutableStateOf(false) }
    // This is the indicator's left edge in pixels from the capsule's left edge. Both the spring
    // animation and the drag handler write it.
    val indicatorOffsetPx = remember { mutableFloatStateOf(0f) }
    // The keys restart the animation when the selected tab changes or the slot width changes,
    // which includes the first measure from 0. A running animation is cancelled when either key
    // changes.
    LaunchedEffect(selectedIndex, itemWidthPx) {
        animateCapsuleIndicator(selectedIndex, itemWidthPx, isDragging, indicatorOffsetPx)
    }
    // Padding comes before onSizeChanged, so barWidthPx is the capsule's inner width without the
    // 20dp side margins. pointerInput is keyed on itemWidthPx, so gesture detection restarts with
    // the new slot width. maxOffsetPx is the last slot's left edge: 200 px × 4 = 800 px for 200 px
    // slots.
    Box(
        Modifier
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .fillMaxWidth()
            .height(64.dp)
            .onSizeChanged { barWidthPx.floatValue = it.width.toFloat() }
            .pointerInput(
                itemWidthPx,
                CapsuleDragHandler(
                    view = view,
                    isDragging = isDragging,
                    itemWidthPx = itemWidthPx,
                    onNavigate = onNavigate,
                    indicatorOffsetPx = indicatorOffsetPx,
                    maxOffsetPx = itemWidthPx * (bottomNavigationItems.size - 1),
                ),
            ),
    ) {
        // The backdrop is drawn first and uses matchParentSize, so it sits under the indicator and
        // the items without affecting how the capsule is measured.
        TaiGlassBackdrop(
            modifier = Modifier.matchParentSize(),
            shape = CircleShape,
            state = LocalAppHazeState.current,
            tint = MaterialTheme.colorScheme.surfaceContainerHigh,
        )
        // The offset lambda reads the float state during placement, so a moving indicator
        // relayouts without recomposing. The 4dp padding insets the pill inside its slot.
        Box(
            Modifier
                .offset { IntOffset(indicatorOffsetPx.floatValue.roundToInt(), 0) }
                .width(with(density) { itemWidthPx.toDp() })
                .fillMaxHeight()
                .padding(4.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
        )
        // Giving each column weight(1f) yields equal slots, which matches the barWidth / size
        // arithmetic the indicator uses. Without it, taps and the indicator would drift apart.
        Row(Modifier.matchParentSize()) {
            // Item colour follows selectedIndex, not the indicator position, so while dragging the
            // highlight text stays on the currently selected tab.
            bottomNavigationItems.forEachIndexed { index, item ->
                val color = if (index == selectedIndex) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.onSurfaceVariant
                // clip comes before clickable so the touch ripple is bounded by the pill shape.
                // Tapping reports the route directly and bypasses the drag handler.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .clickable { onNavigate(item.route) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // contentDescription is null because the label below the icon already names
                    // the tab.
                    Icon(item.icon, contentDescription = null, tint = color)
                    // labelSmall and maxLines = 1 keep long translated titles on one line within a
                    // fifth of the bar.
                    LocalizedText(item.title, color = color, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            }
        }
    }
}
