package ru.gallanor.tai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.LoadingIndicatorDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.gallanor.tai.ui.localization.LocalizedText

/** The app's busy indicator: material3's expressive loading indicator in the given colour. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun TaiLoadingIndicator(
    modifier: Modifier = Modifier,
    color: Color = LoadingIndicatorDefaults.indicatorColor,
) {
    LoadingIndicator(modifier = modifier, color = color)
}

/** The busy indicator with a line telling what is loading, centred in the space it is given. */
@Composable
fun TaiLoadingState(message: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TaiLoadingIndicator()
        LocalizedText(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
