package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

import ru.gallanor.tai.ui.components.TaiLoadingState
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

/**
 * Each value is built once when this object loads and then shared, so every caller gets the same
 * lambda instance.
 */
internal object `ComposableSingletons$SubscriptionsScreenKt` {
    /**
     * The 10dp padding around the 28dp icon gives a 48dp box (10 + 28 + 10). A null description
     * makes accessibility services skip the icon.
     */
    val lambda864758557App: @Composable () -> Unit = { Icon(imageVector = Icons.Default.WorkspacePremium, contentDescription = null,
        modifier = Modifier.padding(10.dp).size(28.dp), tint = MaterialTheme.colorScheme.onSurface) }
    val lambda1521242607App: @Composable () -> Unit = { Icon(imageVector = Icons.Default.AutoAwesome, contentDescription = null) }
    /**
     * The RowScope receiver lets this fit a button's content slot.
     */
    val lambda864244312App: @Composable (RowScope.() -> Unit) = { LocalizedText(text = "Понятно") }
    val lambda1056060783App: @Composable () -> Unit = { LocalizedText(text = "Не удалось перейти к оплате") }
    val lambda1405677513App: @Composable () -> Unit = { LocalizedText(text = "Не удалось активировать пробный период") }
    val lambda1806378510App: @Composable () -> Unit = { LocalizedText(text = "Пробный период активирован") }
    val lambda364694091App: @Composable (RowScope.() -> Unit) = { LocalizedText(text = "Отлично") }
    val lambda452341218App: @Composable (RowScope.() -> Unit) = { LocalizedText(text = "Понятно") }
    val lambda601313954App: @Composable () -> Unit = {  }
    val lambda1959564071App: @Composable (RowScope.() -> Unit) = { LocalizedText(text = "Управлять ULTRA Duo") }
    val lambda453961042App: @Composable () -> Unit = { Icon(imageVector = Icons.Default.WorkspacePremium, contentDescription = null) }
    /**
     * The AutoMirrored arrow flips in right-to-left layouts. This is the one icon with a spoken
     * description.
     */
    val lambda427725234App: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Назад")) }
    /**
     * Applying the padding it receives keeps the loading state clear of the content insets.
     */
    val lambda171808947App: @Composable (PaddingValues) -> Unit = { paddingValues ->
        Box(modifier = androidx.compose.ui.Modifier.fillMaxSize().padding(paddingValues)) { TaiLoadingState(message = "Загружаем тарифы") }
    }
}
