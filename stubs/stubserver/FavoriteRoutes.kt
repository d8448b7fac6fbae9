/*
 * Stand-in for the app's backend, written from the app's own calls: the favourites —
 * api/v2/favorites (FavoritesResponse, and the same answer read as a map by the services screen) and
 * POST / DELETE api/v2/favorites/{char_id}, up to State.favoritesLimit per account.
 */
package stubserver

fun Router.addFavoriteRoutes(state: State) {
    get("api/v2/favorites") { call ->
        val account = call.user
        val characters = account.favoriteIds.mapNotNull { id ->
            state.characters.firstOrNull { it.id == id && (it.isPublic || it.authorId == account.id) }
        }
        linkedMapOf(
            "status" to "ok",
            "characters" to characters.map { characterDto(state, it) },
            "count" to characters.size,
            "limit" to state.favoritesLimit,
        )
    }

    post("api/v2/favorites/{char_id}") { call ->
        val account = call.user
        val character = visibleCharacter(state, account, call.param("char_id"))
        if (character.id !in account.favoriteIds) {
            if (account.favoriteIds.size >= state.favoritesLimit) {
                throw apiError(409, "favorites_limit", "В избранном уже ${state.favoritesLimit} персонажей — это предел.")
            }
            account.favoriteIds += character.id
        }
        favoriteAnswer(state, account, true)
    }

    // Removing is allowed for any id, so a favourite whose character is gone can still be dropped.
    delete("api/v2/favorites/{char_id}") { call ->
        call.user.favoriteIds.remove(call.param("char_id"))
        favoriteAnswer(state, call.user, false)
    }
}

private fun favoriteAnswer(state: State, account: Account, isFavorite: Boolean) = linkedMapOf(
    "status" to "ok",
    "is_favorite" to isFavorite,
    "count" to account.favoriteIds.size,
    "limit" to state.favoritesLimit,
)
