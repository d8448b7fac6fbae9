/*
 * Stand-in for the app's backend, written from the app's own calls: api/v2/recents
 * (RecentCharactersResponse, read by the home dashboard and the recents screen) — the characters the
 * account has chatted with, the most recent chat first.
 */
package stubserver

fun Router.addRecentsRoutes(state: State) {
    // No limit gives every recent chat; a chat whose character is gone is left out.
    get("api/v2/recents") { call ->
        val limit = call.query["limit"]?.let { it.toIntOrNull()?.takeIf { n -> n > 0 } ?: throw invalid("limit") }
        val characters = call.user.recentChats
            .sortedByDescending { it.lastMessageAt }
            .mapNotNull { chat -> state.characters.firstOrNull { it.id == chat.characterId } }
            .take(limit ?: Int.MAX_VALUE)
        linkedMapOf("status" to "ok", "characters" to characters.map { recentCharacterDto(state, it) })
    }
}

/** RecentCharacterDto: every field written, nulls included. */
private fun recentCharacterDto(state: State, character: Character): Map<String, Any?> = linkedMapOf(
    "id" to character.id,
    "name" to character.name,
    "description" to character.description,
    "banner_id" to character.bannerId,
    "category_names" to character.categoryIds.mapNotNull { id -> state.categories.firstOrNull { it.id == id }?.name },
)
