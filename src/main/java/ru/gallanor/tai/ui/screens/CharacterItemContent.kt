/*
 * Emits a CharacterRowCard for each entry of items, with its resolved category label and favorite
 * flags, and asks the view model for more when an item near the end of chars is composed.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.gallanor.tai.data.api.CharacterDto
import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal fun LazyListScope.characterItems(
    items: List<CharacterDto>,
    chars: List<CharacterDto>,
    viewModel: CharactersViewModel,
    categoryItems: List<CategoryDto>,
    onCharacterClick: (CharacterDto) -> Unit,
    onAvatarClick: (CharacterDto) -> Unit,
    selectedCategoryId: MutableState<Int?>,
    searchQuery: MutableState<String>,
    isListView: MutableState<Boolean>,
    favoriteIds: State<Set<String>>,
    favoriteBusyIds: State<Set<String>>
) {
    itemsIndexed(items) { index, char ->
        // Request the next page once one of the last five items is composed
        if (index >= chars.lastIndex - 4) {
            // The effect reruns only when the index, chars.size, category, query or view mode
            // changes, so recomposition with the same keys does not repeat the request. The index
            // comes from items but the bound comes from chars: with 20 chars the bound is 15, and
            // with none it is -5, so every item qualifies.
            LaunchedEffect(
                index,
                chars.size,
                selectedCategoryId.value,
                searchQuery.value,
                isListView.value
            ) {
                viewModel.loadMore()
            }
        }
        val categoryLabel = resolveCategoryLabel(
            char,
            categoryItems,
            selectedCategoryId.value
        )
        CharacterRowCard(
            char = char,
            categoryLabel = categoryLabel,
            onClick = { onCharacterClick(char) },
            onAvatarClick = { onAvatarClick(char) },
            isFavorite = favoriteIds.value.contains(char.id),
            isFavoriteLoading = favoriteBusyIds.value.contains(char.id),
            onToggleFavorite = { viewModel.toggleFavorite(char) }
        )
    }
}
