/*
 * Stand-in for the app's backend, written from the app's own calls: the character catalogue —
 * api/v2/catalog/search and trends (CharacterResponse, paged), api/v2/categories, api/v2/tags,
 * api/v2/catalog/preferences (the trends' familiar filter), api/v2/characters/random
 * (RandomCharacterResponse, used by the drawer and the catalogue screen), api/v2/characters/{id}
 * (CharacterDetailDto) — and the small catalogue the server starts with.
 */
package stubserver

import java.time.Duration
import java.time.Instant

fun Router.addCatalogRoutes(state: State) {
    get("api/v2/catalog/search") { call -> catalogPage(state, call, period = null) }

    // Trends order the catalogue by the messages users sent each character within the period.
    get("api/v2/catalog/trends") { call -> catalogPage(state, call, period = call.query["period"] ?: "day") }

    get("api/v2/categories") { _ ->
        linkedMapOf("status" to "ok", "categories" to state.categories.map {
            linkedMapOf("id" to it.id, "name" to it.name, "description" to it.description)
        })
    }

    get("api/v2/tags") { _ ->
        linkedMapOf("status" to "ok", "tags" to state.tags.map {
            linkedMapOf("id" to it.id, "slug" to it.slug, "name" to it.name, "description" to it.description)
        })
    }

    patch("api/v2/catalog/preferences") { call ->
        val hide = call.boolean("hide_familiar_characters") ?: throw invalid("hide_familiar_characters")
        call.user.hideFamiliarCharacters = hide
        linkedMapOf(
            "status" to "ok",
            "hide_familiar_characters" to hide,
            "familiar_message_threshold" to state.familiarMessageThreshold,
        )
    }

    // Must stay ahead of any "api/v2/characters/{char_id}" route.
    get("api/v2/characters/random") { _ ->
        val public = state.characters.filter { it.isPublic }
        if (public.isEmpty()) throw apiError(404, "character_not_found", "Character not found")
        linkedMapOf("status" to "ok", "character" to characterDto(state, public[state.random.nextInt(public.size)]))
    }

    get("api/v2/characters/{char_id}") { call ->
        val character = visibleCharacter(state, call.user, call.param("char_id"))
        linkedMapOf(
            "id" to character.id,
            "name" to character.name,
            "description" to character.description,
            "banner_id" to character.bannerId,
            "message_count" to state.messageEvents.count { it.characterId == character.id },
            "categories" to categoryNames(state, character),
            "is_favorite" to (character.id in call.user.favoriteIds),
            "can_edit" to (character.authorId == call.user.id),
        )
    }
}

/** A public character, or the caller's own; any other id is "not found". */
fun visibleCharacter(state: State, account: Account, id: String): Character =
    state.characters.firstOrNull { it.id == id && (it.isPublic || it.authorId == account.id) }
        ?: throw apiError(404, "character_not_found", "Character not found")

private val TREND_PERIODS = mapOf(
    "hour" to Duration.ofHours(1), "day" to Duration.ofDays(1), "week" to Duration.ofDays(7),
    "month" to Duration.ofDays(30), "all" to null,
)

/**
 * One page of public characters filtered by query (name or description), category_id and user_created=true;
 * with a period, ordered by messages in it, and without the caller's familiar ones if it hides them.
 */
private fun catalogPage(state: State, call: Call, period: String?): Map<String, Any?> {
    val query = call.query["query"]?.trim()?.takeIf { it.isNotEmpty() }
    val categoryId = call.query["category_id"]?.let { it.toIntOrNull() ?: throw invalid("category_id") }
    val userCreated = call.query["user_created"] == "true"
    val page = call.query["page"]?.let { it.toIntOrNull()?.takeIf { p -> p >= 1 } ?: throw invalid("page") } ?: 1
    val limit = call.query["limit"]?.let { it.toIntOrNull()?.takeIf { l -> l in 1..100 } ?: throw invalid("limit") } ?: 30
    if (period != null && period !in TREND_PERIODS) throw invalid("period")
    val account = call.user
    var found = state.characters.filter { character ->
        character.isPublic &&
            (query == null || character.name.contains(query, ignoreCase = true) ||
                character.description.contains(query, ignoreCase = true)) &&
            (categoryId == null || categoryId in character.categoryIds) &&
            (!userCreated || character.authorId != null)
    }
    if (period != null) {
        val since: Instant? = TREND_PERIODS.getValue(period)?.let { state.now().minus(it) }
        val recent = state.messageEvents.filter { since == null || it.at.isAfter(since) }
            .groupingBy { it.characterId }.eachCount()
        found = found.sortedByDescending { recent[it.id] ?: 0 }
        if (account.hideFamiliarCharacters) {
            val own = state.messageEvents.filter { it.accountId == account.id }.groupingBy { it.characterId }.eachCount()
            found = found.filter { (own[it.id] ?: 0) < state.familiarMessageThreshold }
        }
    }
    val from = ((page - 1).toLong() * limit).coerceAtMost(found.size.toLong()).toInt()
    val items = found.subList(from, minOf(found.size, from + limit))
    return linkedMapOf(
        "status" to "ok",
        "characters" to items.map { characterDto(state, it) },
        "page" to page,
        "limit" to limit,
        "total" to found.size,
        "has_more" to (from + items.size < found.size),
        "period" to period,
        "hide_familiar_characters" to account.hideFamiliarCharacters,
        "familiar_message_threshold" to state.familiarMessageThreshold,
    )
}

private fun categoryNames(state: State, character: Character): List<String> =
    character.categoryIds.mapNotNull { id -> state.categories.firstOrNull { it.id == id }?.name }

/** CharacterDto: every field written, nulls included. */
fun characterDto(state: State, character: Character): Map<String, Any?> = linkedMapOf(
    "id" to character.id,
    "name" to character.name,
    "description" to character.description,
    "banner_id" to character.bannerId,
    "category_names" to categoryNames(state, character),
    "is_user_created" to (character.authorId != null),
    "active_users" to null,
)

/** The catalogue a fresh server holds. */
fun seedCatalog(state: State) {
    state.categories += listOf(
        Category(1, "Приключения", "Путешествия, поиски и опасные дороги."),
        Category(2, "Фантастика", "Космос, машины и будущее."),
        Category(3, "Детектив", "Загадки, улики и расследования."),
        Category(4, "Повседневность", "Простые разговоры о жизни."),
    )
    state.characters += listOf(
        Character("101", "Капитан Стрела", "Бывалый капитан торгового судна, у которого на каждый порт есть своя история.", listOf(1)),
        Character("102", "Нова", "Бортовой ИИ исследовательской станции на орбите Юпитера.", listOf(2)),
        Character("103", "Сыщик Громов", "Петербургский детектив, который раскрывает дела по мелочам.", listOf(3)),
        Character("104", "Алиса", "Студентка-астроном, готовая часами говорить о звёздах.", listOf(4, 2)),
        Character("105", "Мастер Ён", "Спокойный наставник, который учит терпению и точности.", listOf(1, 4)),
    )
    state.tags += listOf(
        Tag(1, "fantasy", "Фэнтези", "Магия, драконы и древние королевства."),
        Tag(2, "romance", "Романтика", "Чувства и отношения."),
        Tag(3, "humor", "Юмор", "Лёгкие и смешные истории."),
        Tag(4, "mystery", "Мистика", "Тайны и необъяснимое."),
    )
}
