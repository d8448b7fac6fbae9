/*
 * Stand-in for the app's backend, written from the app's own calls: category suggestions —
 * POST api/v2/tags/suggestions (CharacterTagSuggestionRequest → CharacterTagSuggestionResponse). A name
 * that is already a category or already suggested is answered with that one; a new one waits for the
 * admins' moderation.
 */
package stubserver

fun Router.addTagSuggestionRoutes(state: State) {
    post("api/v2/tags/suggestions") { call ->
        val name = call.requireString("name").trim()
        state.tags.firstOrNull { it.name.equals(name, ignoreCase = true) }?.let {
            return@post suggestionAnswer(it.id, alreadyExists = true, moderationStatus = "approved")
        }
        state.tagSuggestions.firstOrNull { it.name.equals(name, ignoreCase = true) }?.let {
            return@post suggestionAnswer(it.id, alreadyExists = true, moderationStatus = it.status)
        }
        val id = state.newTagSuggestionId()
        state.tagSuggestions += TagSuggestion(id, name, call.string("description").orEmpty(), call.user.id)
        suggestionAnswer(id, alreadyExists = false, moderationStatus = "pending")
    }
}

/** Suggestions are numbered after every category and earlier suggestion. */
fun State.newTagSuggestionId(): Int = (tags.map { it.id } + tagSuggestions.map { it.id }).maxOrNull()?.plus(1) ?: 1

private fun suggestionAnswer(tagId: Int, alreadyExists: Boolean, moderationStatus: String) = linkedMapOf(
    "status" to "ok",
    "tag_id" to tagId,
    "already_exists" to alreadyExists,
    "moderation_status" to moderationStatus,
)
