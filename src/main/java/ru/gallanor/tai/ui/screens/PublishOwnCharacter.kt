/*
 * Passes the character id unchanged to TaiApi.publishOwnCharacter and returns its result.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.TaiApi

suspend fun publishOwnCharacter(api: TaiApi, characterId: String) = api.publishOwnCharacter(characterId)
