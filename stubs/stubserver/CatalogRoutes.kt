/*
 * Stand-in for the app's backend, written from the app's own calls: the character catalogue —
 * api/v2/characters/random (RandomCharacterResponse, used by the drawer and the catalogue screen) —
 * and the small catalogue the server starts with.
 */
package stubserver

fun Router.addCatalogRoutes(state: State) {
    // Must stay ahead of any "api/v2/characters/{char_id}" route.
    get("api/v2/characters/random") { _ ->
        val public = state.characters.filter { it.isPublic }
        if (public.isEmpty()) throw apiError(404, "character_not_found", "Character not found")
        linkedMapOf("status" to "ok", "character" to characterDto(state, public[state.random.nextInt(public.size)]))
    }
}

/** CharacterDto: every field written, nulls included. */
fun characterDto(state: State, character: Character): Map<String, Any?> = linkedMapOf(
    "id" to character.id,
    "name" to character.name,
    "description" to character.description,
    "banner_id" to character.bannerId,
    "category_names" to character.categoryIds.mapNotNull { id -> state.categories.firstOrNull { it.id == id }?.name },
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
}
