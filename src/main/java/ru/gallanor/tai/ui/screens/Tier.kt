/*
 * Defines the three subscription tiers, each pairing a lowercase API key with a display title and
 * a Russian tagline.
 */
package ru.gallanor.tai.ui.screens

internal enum class Tier(
    val apiKey: String,
    val title: String,
    val tagline: String,
) {
    /**
     * PRO passes its arguments by position, so their order must stay apiKey, title, tagline.
     */
    PRO(
        "pro", "PRO", "Вчетверо больше сообщений и длинные заметки",
    ),
    ULTRA(
        apiKey = "ultra",
        title = "ULTRA",
        tagline = "Без лимита сообщений, картинки и озвучка постов",
    ),
    ULTRA_DUO(
        apiKey = "ultra_duo",
        title = "ULTRA Duo",
        tagline = "Все возможности ULTRA для двух аккаунтов",
    ),
}
