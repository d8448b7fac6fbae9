/*
 * Wraps each character in its own grid item, keeping input order, and renders an item as a card
 * whose favorite and pending flags come from id sets.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.Composable
import ru.gallanor.tai.data.api.CharacterDto

fun packCharacterGridItems(characters: List<CharacterDto>): List<PackedCharacterGridItem> =
    characters.map { character -> PackedCharacterGridItem(character = character) }


@Composable
fun PackedCharacterGridCard(
    item: PackedCharacterGridItem,
    favoriteIds: Set<String>,
    favoriteBusyIds: Set<String>,
    onClick: (CharacterDto) -> Unit,
    onFavoriteClick: (CharacterDto) -> Unit,
) {
    val character = item.character
    // Both flags are looked up by character.id, and each callback receives the whole character.
    CharacterCardUI(
        character = character,
        onClick = { onClick(character) },
        isFavorite = favoriteIds.contains(character.id),
        isFavoritePending = favoriteBusyIds.contains(character.id),
        onFavoriteClick = { onFavoriteClick(character) },
    )
}
