package ru.gallanor.tai.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import ru.gallanor.tai.ui.localization.LocalizedText

/**
 * The app's top bar: a one-line localized title, an optional navigation icon and actions. Under the
 * fresh interface it is transparent over the glass haze of the screen behind it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaiTopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = lambda_noActions,
) {
    val fresh = LocalInterfaceStyle.current == INTERFACE_STYLE_FRESH
    TopAppBar(
        title = { LocalizedText(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = if (fresh) modifier.freshHazeEffect() else modifier,
        navigationIcon = navigationIcon,
        actions = actions,
        colors = if (fresh) TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        else TopAppBarDefaults.topAppBarColors(),
    )
}
