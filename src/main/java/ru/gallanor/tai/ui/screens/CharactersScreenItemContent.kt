/*
 * Adds one lazy-list row per character, drawn by CharacterRowCard with its category label,
 * favorite flags and click callbacks. Rows near the end of the list also start loading the next
 * page through the view model.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.gallanor.tai.data.api.CategoryDto
import ru.gallanor.tai.data.api.CharacterDto
import ru.gallanor.tai.ui.viewmodels.CharactersViewModel

internal fun LazyListScope.CharactersScreenItemContent(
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
    itemsIndexed(chars) { index, c ->
        // Near the end of the list, load the next page.
        if (index >= chars.lastIndex - 4) {
            // Because of these keys, the load runs again when the list grows or the category,
            // query or view mode changes, and not on every recomposition.
            LaunchedEffect(index, chars.size, selectedCategoryId.value, searchQuery.value, isListView.value) {
                loadNextPageSuspendFromList(viewModel)
            }
        }
        val categoryLabel = resolveCategoryLabel(c, categoryItems, selectedCategoryId.value)
        // Keyed on the callback and the character, so the card gets the same lambda across
        // recompositions until one of them changes.
        val onCharacterClickCallback = remember(onCharacterClick, c) {
            { onCharacterClick(c) }
        }
        val onAvatarClickCallback = remember(onAvatarClick, c) {
            { onAvatarClick(c) }
        }
        // Reading both sets through State recomposes the row whenever either set changes.
        val isFavorite = favoriteIds.value.contains(c.id)
        val isFavoriteBusy = favoriteBusyIds.value.contains(c.id)
        val onFavoriteClickCallback = remember(viewModel, c) {
            FavoriteToggleAction(viewModel, c)
        }
        CharacterRowCard(
            character = c,
            categoryLabel = categoryLabel,
            onClick = onCharacterClickCallback,
            onAvatarClick = onAvatarClickCallback,
            isFavorite = isFavorite,
            isFavoriteBusy = isFavoriteBusy,
            onFavoriteClick = onFavoriteClickCallback
        )
    }
}
