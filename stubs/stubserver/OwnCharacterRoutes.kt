/*
 * Stand-in for the app's backend, written from the app's own calls: one's own characters (those whose
 * Character.authorId is the caller) — api/v2/own-characters (OwnCharactersResponse), the update
 * PATCH api/v2/own-characters/{char_id} (OwnCharacterUpdateRequest) and the banner upload and removal.
 */
package stubserver

import java.util.Base64

fun Router.addOwnCharacterRoutes(state: State) {
    get("api/v2/own-characters") { call ->
        val own = state.characters.filter { it.authorId == call.user.id }
        linkedMapOf(
            "status" to "ok",
            "characters" to own.map { ownCharacterDto(it) },
            "used_slots" to own.size,
            "max_slots" to state.ownCharacterSlots,
            "daily_publish_limit" to state.dailyPublishLimit,
        )
    }

    // Every field is optional; the ones sent are checked as the creation flow checks them.
    patch("api/v2/own-characters/{char_id}") { call ->
        val character = ownCharacter(state, call)
        val name = call.string("name")?.trim()
        val prompt = call.string("prompt")
        val startMessage = call.string("start_message")
        if (name != null && (name.isEmpty() || name.length > 200)) throw apiError(422, "invalid_name", "Invalid name")
        if (prompt != null && (prompt.isBlank() || prompt.length > 50_000)) throw apiError(422, "invalid_prompt", "Invalid prompt")
        if (startMessage != null && (startMessage.isBlank() || startMessage.length > 10_000)) {
            throw apiError(422, "invalid_start_message", "Invalid start message")
        }
        val tagIds = call.body.get("tag_ids")?.takeUnless { it.isJsonNull }?.let { element ->
            if (!element.isJsonArray) throw invalid("tag_ids")
            element.asJsonArray.map { tag ->
                val id = runCatching { tag.asInt }.getOrNull()
                id?.takeIf { known -> state.tags.any { it.id == known } } ?: throw invalid("tag_ids")
            }.distinct()
        }
        name?.let { character.name = it }
        prompt?.let { character.prompt = it }
        startMessage?.let { character.startMessage = it }
        call.string("description")?.let { character.description = it }
        tagIds?.let { character.tagIds = it }
        linkedMapOf("status" to "ok", "character" to ownCharacterDto(character))
    }

    post("api/v2/own-characters/{char_id}/banner") { call ->
        val character = ownCharacter(state, call)
        val bytes = try {
            Base64.getDecoder().decode(call.requireString("content_base64"))
        } catch (e: IllegalArgumentException) {
            throw apiError(422, "invalid_image", "Invalid base64 image")
        }
        if (bytes.size > MAX_BANNER_BYTES) throw apiError(413, "banner_too_large", "Banner must be no larger than 6 MB")
        if (!isJpegPngOrWebp(bytes)) throw apiError(422, "unsupported_image", "Supported formats: JPEG, PNG, WEBP")
        character.bannerId = "banner_" + state.newToken().take(16)
        linkedMapOf("status" to "ok", "banner_id" to character.bannerId)
    }

    delete("api/v2/own-characters/{char_id}/banner") { call ->
        ownCharacter(state, call).bannerId = null
        ok()
    }
}

/** The caller's own character with the path's id; another's or a missing one is "not found". */
fun ownCharacter(state: State, call: Call): Character =
    state.characters.firstOrNull { it.id == call.param("char_id") && it.authorId == call.user.id }
        ?: throw apiError(404, "character_not_found", "Character not found")

/** OwnCharacterDto: a public character counts as published, any other as a draft. */
fun ownCharacterDto(character: Character): Map<String, Any?> {
    val status = if (character.isPublic) "published" else "draft"
    return linkedMapOf(
        "id" to character.id,
        "name" to character.name,
        "prompt" to character.prompt,
        "start_message" to character.startMessage,
        "banner_id" to character.bannerId,
        "is_public" to character.isPublic,
        "status" to status,
        "revision_status" to status,
        "tag_ids" to character.tagIds,
        "deleted_until" to null,
    )
}

private const val MAX_BANNER_BYTES = 6 * 1024 * 1024

private fun isJpegPngOrWebp(bytes: ByteArray): Boolean {
    fun startsWith(offset: Int, vararg expected: Int) =
        bytes.size >= offset + expected.size && expected.indices.all { bytes[offset + it].toInt() and 0xFF == expected[it] }
    return startsWith(0, 0xFF, 0xD8, 0xFF) ||
        startsWith(0, 0x89, 0x50, 0x4E, 0x47) ||
        (startsWith(0, 0x52, 0x49, 0x46, 0x46) && startsWith(8, 0x57, 0x45, 0x42, 0x50))
}
