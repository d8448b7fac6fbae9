/*
 * Holds reusable composable lambdas for a subscriptions screen: icons, dialog titles, button
 * labels and a loading placeholder. Each one is a val created once with the object, so callers can
 * pass the same lambda instance as a slot argument instead of building a new one on every
 * recomposition. Text is given as source strings to LocalizedText or tr, which resolve it for
 * display.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.gallanor.tai.ui.components.TaiLoadingState
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

@Suppress("ktlint")
internal object ComposableSingletonsSubscriptionsScreenKt {
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = tr("Назад"),
        )
    }

    val trialFailedTitle: @Composable () -> Unit = {
        LocalizedText("Не удалось активировать пробный период")
    }

    /**
     * The RowScope receiver lets these lambdas fill row-scoped content slots, such as the content
     * of a button.
     */
    val manageDuoButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Управлять ULTRA Duo")
    }

    /**
     * Unlike tierIcon, this icon sets its own padding, size and onSurface tint. A null
     * contentDescription marks it as decorative, so accessibility services skip it.
     */
    val currentPlanIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.WorkspacePremium,
            contentDescription = null,
            modifier = Modifier.padding(10.dp).size(28.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    val paymentFailedUnderstoodButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Понятно")
    }

    val paymentFailedTitle: @Composable () -> Unit = {
        LocalizedText("Не удалось перейти к оплате")
    }

    /**
     * This has the same content as paymentFailedUnderstoodButtonContent but is kept as a separate
     * instance.
     */
    val trialFailedUnderstoodButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Понятно")
    }

    val trialActivatedTitle: @Composable () -> Unit = {
        LocalizedText("Пробный период активирован")
    }

    val greatButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("Отлично")
    }

    val tierIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.WorkspacePremium,
            contentDescription = null,
        )
    }

    val trialIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.AutoAwesome,
            contentDescription = null,
        )
    }

    /**
     * The passed content padding is applied inside fillMaxSize, so the loading state stays out of
     * the space that padding reserves. TopStart alignment pins it to the top-left corner.
     */
    val plansLoadingContent: @Composable (PaddingValues) -> Unit = { contentPadding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            TaiLoadingState("Загружаем тарифы")
        }
    }

    // Intentionally renders nothing.
    val emptyContent: @Composable () -> Unit = {
    }
}
