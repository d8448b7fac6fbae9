/*
 * Stand-in for the app's backend, written from the app's own calls (PersonasViewModel through
 * data/api/TaiApi.kt): the persona routes api/v2/personas (PersonasResponse, GenericStatusResponse),
 * with the account's limit, one active persona at a time, and avatars stored and served under
 * media/personas/{avatar_id}.
 */
package stubserver

import java.util.Base64

fun Router.addPersonaRoutes(state: State) {
    get("api/v2/personas") { call -> personasResponse(call.user) }

    post("api/v2/personas") { call ->
        state.addPersona(
            call.user,
            name = call.requireString("name"),
            description = call.string("description") ?: throw invalid("description"),
            age = call.string("age"),
            traits = call.string("traits"),
            preferences = call.string("preferences"),
        )
        ok()
    }

    // Must stay ahead of the "api/v2/personas/{persona_id}" routes.
    post("api/v2/personas/deactivate") { call ->
        call.user.activePersonaId = null
        ok()
    }

    post("api/v2/personas/{persona_id}/activate") { call ->
        call.user.activePersonaId = call.persona().id
        ok()
    }

    // Only the fields sent change; a blank optional field clears it, a blank name is refused.
    patch("api/v2/personas/{persona_id}") { call ->
        val persona = call.persona()
        if (call.body.has("name")) persona.name = call.requireString("name").trim()
        call.string("description")?.let { persona.description = it.trim() }
        if (call.body.has("age")) persona.age = call.string("age").clean()
        if (call.body.has("traits")) persona.traits = call.string("traits").clean()
        if (call.body.has("preferences")) persona.preferences = call.string("preferences").clean()
        ok()
    }

    delete("api/v2/personas/{persona_id}") { call ->
        val persona = call.persona()
        persona.avatarId?.let(state.personaAvatars::remove)
        call.user.personas.remove(persona)
        if (call.user.activePersonaId == persona.id) call.user.activePersonaId = null
        ok()
    }

    // A new upload replaces the stored avatar under a new avatar_id, so its URL changes too.
    post("api/v2/personas/{persona_id}/avatar") { call ->
        val persona = call.persona()
        val bytes = try {
            Base64.getMimeDecoder().decode(call.requireString("content_base64"))
        } catch (e: IllegalArgumentException) {
            throw apiError(422, "invalid_image", "Invalid base64 image")
        }
        if (bytes.size > MAX_AVATAR_BYTES) throw apiError(413, "image_too_large", "Аватар должен быть не больше 6 МБ.")
        val type = imageType(bytes) ?: throw apiError(415, "unsupported_image", "Supported formats: JPEG, PNG, WEBP")
        persona.avatarId?.let(state.personaAvatars::remove)
        val avatarId = state.newToken()
        state.personaAvatars[avatarId] = RawBody(type, bytes)
        persona.avatarId = avatarId
        ok()
    }

    delete("api/v2/personas/{persona_id}/avatar") { call ->
        val persona = call.persona()
        persona.avatarId?.let(state.personaAvatars::remove)
        persona.avatarId = null
        ok()
    }

    get("media/personas/{avatar_id}") { call ->
        state.personaAvatars[call.param("avatar_id")] ?: throw ApiError(404, "Not Found")
    }
}

/** Creates a persona for the account, refused once the account holds its limit. */
fun State.addPersona(
    account: Account,
    name: String,
    description: String = "",
    age: String? = null,
    traits: String? = null,
    preferences: String? = null,
): Persona {
    if (account.personas.size >= account.personaLimit) {
        throw apiError(403, "persona_limit_reached", "Достигнут лимит персон: ${account.personaLimit}.")
    }
    val persona = Persona(nextPersonaId++, name.trim(), description.trim(), age.clean(), traits.clean(), preferences.clean())
    account.personas += persona
    return persona
}

private fun personasResponse(account: Account): Map<String, Any?> = linkedMapOf(
    "status" to "ok",
    "personas" to account.personas.map { persona ->
        linkedMapOf(
            "id" to persona.id,
            "name" to persona.name,
            "description" to persona.description,
            "age" to persona.age,
            "traits" to persona.traits,
            "preferences" to persona.preferences,
            "avatar_id" to persona.avatarId,
            "avatar_thumbnail_url" to persona.avatarId?.let { "/media/personas/$it" },
            "is_active" to (persona.id == account.activePersonaId),
        )
    },
    "count" to account.personas.size,
    "limit" to account.personaLimit,
    "can_create" to (account.personas.size < account.personaLimit),
    "active_persona_id" to account.activePersonaId,
)

/** The caller's persona named by the path; another account's persona is as unknown as a missing one. */
private fun Call.persona(): Persona =
    param("persona_id").toIntOrNull()?.let { id -> user.personas.firstOrNull { it.id == id } }
        ?: throw apiError(404, "persona_not_found", "Persona not found")

private fun String?.clean(): String? = this?.trim()?.ifEmpty { null }

/** The MIME type of a JPEG, PNG or WEBP image, told by its first bytes; null for anything else. Also checks own-character banners. */
fun imageType(bytes: ByteArray): String? {
    fun startsWith(offset: Int, vararg signature: Int) =
        bytes.size >= offset + signature.size && signature.indices.all { bytes[offset + it] == signature[it].toByte() }
    return when {
        startsWith(0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
        startsWith(0, 0x89, 'P'.code, 'N'.code, 'G'.code) -> "image/png"
        startsWith(0, 'R'.code, 'I'.code, 'F'.code, 'F'.code) && startsWith(8, 'W'.code, 'E'.code, 'B'.code, 'P'.code) -> "image/webp"
        else -> null
    }
}

private const val MAX_AVATAR_BYTES = 6 * 1024 * 1024
