/*
 * Holds ready-made composable lambdas for the screen's icons, search placeholder, tab labels and
 * loading rows, each kept in a val so every use gets the same lambda instance. None of them takes
 * parameters or reads state; every visible or spoken text goes through tr or LocalizedText from
 * the localization package.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

// Shared stateless composable lambdas used by CharactersScreen.
object ComposableSingletonsCharactersScreenKt {

    /**
     * The content description comes from tr, so screen readers announce whatever tr returns for
     * this key.
     */
    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = tr("Открыть меню")
        )
    }

    internal val randomCharacterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Casino,
            contentDescription = tr("Случайный персонаж")
        )
    }

    /**
     * Shows the sample query through LocalizedText rather than a plain Text, so it uses the same
     * localization path as the labels.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        LocalizedText("Например: Ячмень")
    }

    /**
     * A null content description marks this icon as decorative, unlike the other icons here, which
     * carry a spoken label.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null
        )
    }

    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = tr("Очистить")
        )
    }

    /**
     * This lambda and the next give separate icons with their own labels for the list and grid
     * layout choices.
     */
    internal val listViewIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ViewAgenda,
            contentDescription = tr("Список")
        )
    }

    internal val gridViewIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.GridView,
            contentDescription = tr("Сетка")
        )
    }

    internal val catalogTabText: @Composable () -> Unit = {
        LocalizedText("Каталог")
    }

    internal val trendsTabText: @Composable () -> Unit = {
        LocalizedText("Тренды")
    }

    /**
     * With no progress value the bar is indeterminate, and it stretches across the whole list
     * item.
     */
    internal val loadingMoreListItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * The same bar as the list version, duplicated because grid item content needs a
     * LazyGridItemScope receiver instead of LazyItemScope.
     */
    internal val loadingMoreGridItem: @Composable LazyGridItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
