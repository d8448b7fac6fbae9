/*
 * Passes the character id unchanged to TaiApi.removeFavorite and returns its result.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.TaiApi

suspend fun removeFavorite(api: TaiApi, characterId: String) = api.removeFavorite(characterId)
