/*
 * Stand-in for the app's backend, written from the app's own calls: one's own characters (those whose
 * Character.authorId is the caller) — api/v2/own-characters (OwnCharactersResponse), the creation
 * POST api/v2/own-characters (OwnCharacterCreateRequest: one character per idempotency key, within
 * State.ownCharacterSlots), the update PATCH api/v2/own-characters/{char_id} (OwnCharacterUpdateRequest),
 * publication (to moderation, State.dailyPublishLimit a day), deletion and the banner upload and removal.
 */
package stubserver

import java.time.LocalDate
import java.time.ZoneOffset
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

    // The same key answers with the character it created, so a repeated request creates no second one.
    post("api/v2/own-characters") { call ->
        val account = call.user
        val key = call.string("idempotency_key")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw apiError(422, "invalid_idempotency_key", "Invalid idempotency key")
        state.characters.firstOrNull { it.id == account.createdByKey[key] && it.authorId == account.id }?.let {
            return@post linkedMapOf("status" to "ok", "character" to ownCharacterDto(it))
        }
        val fields = ownCharacterFields(state, call)
        if (fields.name == null) throw apiError(422, "invalid_name", "Invalid name")
        if (fields.prompt == null) throw apiError(422, "invalid_prompt", "Invalid prompt")
        if (fields.startMessage == null) throw apiError(422, "invalid_start_message", "Invalid start message")
        if (state.characters.count { it.authorId == account.id } >= state.ownCharacterSlots) {
            throw apiError(409, "own_character_slots_full", "Все ${state.ownCharacterSlots} слотов для своих персонажей заняты.")
        }
        var id: String
        do id = "own-" + state.newToken().take(12) while (state.characters.any { it.id == id })
        val character = Character(
            id, fields.name, call.string("description").orEmpty(), emptyList(), prompt = fields.prompt,
            startMessage = fields.startMessage, tagIds = fields.tagIds.orEmpty(), isPublic = false, authorId = account.id,
        )
        state.characters += character
        account.createdByKey[key] = id
        linkedMapOf("status" to "ok", "character" to ownCharacterDto(character))
    }

    // Every field is optional; the ones sent are checked as the creation flow checks them.
    patch("api/v2/own-characters/{char_id}") { call ->
        val character = ownCharacter(state, call)
        val (name, prompt, startMessage, tagIds) = ownCharacterFields(state, call)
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
        if (imageType(bytes) == null) throw apiError(422, "unsupported_image", "Supported formats: JPEG, PNG, WEBP")
        character.bannerId = "banner_" + state.newToken().take(16)
        linkedMapOf("status" to "ok", "banner_id" to character.bannerId)
    }

    delete("api/v2/own-characters/{char_id}/banner") { call ->
        ownCharacter(state, call).bannerId = null
        ok()
    }

    // Publication goes to moderation; the catalogue shows the character once the admins approve it.
    post("api/v2/own-characters/{char_id}/publish") { call ->
        val character = ownCharacter(state, call)
        val account = call.user
        if (character.isPublic || character.moderationStatus == "pending") {
            throw apiError(409, "already_submitted", "Персонаж уже опубликован или ждёт модерации.")
        }
        val today = state.today()
        if (account.publishRequests.count { LocalDate.ofInstant(it, ZoneOffset.UTC) == today } >= state.dailyPublishLimit) {
            throw apiError(429, "daily_publish_limit", "Лимит публикаций на сегодня исчерпан: ${state.dailyPublishLimit} в день.")
        }
        account.publishRequests += state.now()
        character.moderationStatus = "pending"
        state.submitRevision(character)
        linkedMapOf("status" to "ok", "moderation_status" to "pending", "character" to ownCharacterDto(character))
    }

    delete("api/v2/own-characters/{char_id}") { call ->
        state.characters.remove(ownCharacter(state, call))
        ok()
    }
}

/**
 * The text fields and tags of a create or update body, each null when not sent; a sent one is checked
 * as the app's CharacterCreationRules check it.
 */
private data class OwnCharacterFields(val name: String?, val prompt: String?, val startMessage: String?, val tagIds: List<Int>?)

private fun ownCharacterFields(state: State, call: Call) = OwnCharacterFields(
    call.string("name")?.trim()?.also { if (it.isEmpty() || it.length > 200) throw apiError(422, "invalid_name", "Invalid name") },
    call.string("prompt")?.also {
        if (it.isBlank() || it.length > 50_000) throw apiError(422, "invalid_prompt", "Invalid prompt")
    },
    call.string("start_message")?.also {
        if (it.isBlank() || it.length > 10_000) throw apiError(422, "invalid_start_message", "Invalid start message")
    },
    call.body.get("tag_ids")?.takeUnless { it.isJsonNull }?.let { element ->
        if (!element.isJsonArray) throw invalid("tag_ids")
        element.asJsonArray.map { tag ->
            val id = runCatching { tag.asInt }.getOrNull()
            id?.takeIf { known -> state.tags.any { it.id == known } } ?: throw invalid("tag_ids")
        }.distinct()
    },
)

/** The caller's own character with the path's id; another's or a missing one is "not found". */
fun ownCharacter(state: State, call: Call): Character =
    state.characters.firstOrNull { it.id == call.param("char_id") && it.authorId == call.user.id }
        ?: throw apiError(404, "character_not_found", "Character not found")

/** OwnCharacterDto: a public character counts as published, one sent to publication has its moderation status, any other is a draft. */
fun ownCharacterDto(character: Character): Map<String, Any?> {
    val status = if (character.isPublic) "published" else character.moderationStatus ?: "draft"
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
