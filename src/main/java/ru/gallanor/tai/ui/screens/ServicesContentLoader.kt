/*
 * Picks the API call that matches the selected section key and returns its response as a map,
 * reshaping profile and p2p data; an unknown key gives an empty map.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState
import ru.gallanor.tai.data.api.TaiApi

internal suspend fun loadServicesContent(
    api: TaiApi,
    selected: MutableState<String>,
    profileMode: MutableState<String>,
    query: MutableState<String>,
): Map<String, Any?> {
    return when (selected.value) {
        "wallet" -> api.getWallet()
        "duo" -> api.getUltraDuo()
        "characters" -> api.getOwnCharacters()
        "favorites" -> api.getFavorites()
        "profiles" -> {
            // Ratings mode ignores the query; otherwise only a trimmed query of two or more
            // characters is searched, so " a " (length 1) gets random profiles.
            val response = when (profileMode.value) {
                "ratings" -> api.getProfileRatings()
                else -> if (query.value.trim().length >= 2) api.searchProfiles(query.value.trim()) else api.getRandomProfiles()
            }
            // Profile responses are normalized so that "profiles" is always present
            val normalized = response.toMutableMap()
            if (normalized["profiles"] == null) {
                // Fallback order: the "rating" value, then the "profile" map wrapped as a one-item
                // list, then an empty list.
                normalized["profiles"] = normalized["rating"]
                    ?: mapValue(normalized, "profile")?.let { listOf(it) }
                    ?: emptyList<Any?>()
            }
            normalized
        }

        "p2p" -> api.getP2pStatus().toMutableMap().apply {
            // Rooms and messages come from two further sequential calls; a missing key becomes an
            // empty list.
            put("rooms", api.getP2pRooms()["rooms"] ?: emptyList<Any?>())
            put("messages", api.getP2pMessages()["messages"] ?: emptyList<Any?>())
        }

        else -> emptyMap()
    }
}
