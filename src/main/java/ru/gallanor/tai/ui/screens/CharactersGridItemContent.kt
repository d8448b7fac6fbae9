/*
 * Draws one cell of the character grid and, near the end of the grid, asks the view model for the
 * next page. The grid calls invoke with a cell index. It reads the packed item at that index and
 * shows a PackedCharacterGridCard with the current favourite and busy id sets. Clicks go to the
 * given callback and to a CharacterFavoriteAction over the view model.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.gallanor.tai.data.api.CharacterDto
import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal class CharactersGridItemContent(
    private val items: List<PackedCharacterGridItem>,
    private val gridItems: List<Any>,
    private val chars: List<Any>,
    private val viewModel: CharactersViewModel,
    private val onCharacterClick: (CharacterDto) -> Unit,
    private val selectedCategoryId: MutableState<Int?>,
    private val searchQuery: MutableState<String>,
    private val isListView: MutableState<Boolean>,
    private val favoriteIds: State<Set<String>>,
    private val favoriteBusyIds: State<Set<String>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        self: LazyGridItemScope,
        index: Int,
    ) {
        items[index].let { item ->
            if (index >= gridItems.lastIndex - 4) {
                // The effect restarts when any key changes, such as chars.size growing after a
                // page arrives, or a new category, query or view mode.
                LaunchedEffect(
                    index,
                    chars.size,
                    selectedCategoryId.value,
                    searchQuery.value,
                    isListView.value,
                ) {
                    loadNextPageSuspend(viewModel)
                }
            }
            PackedCharacterGridCard(
                item = item,
                favoriteIds = favoriteIds.value,
                favoriteBusyIds = favoriteBusyIds.value,
                onClick = remember(onCharacterClick) { { c -> onCharacterClick(c) } },
                onFavoriteClick = remember(viewModel) { CharacterFavoriteAction(viewModel) },
            )
        }
    }
}
