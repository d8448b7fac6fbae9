/*
 * Hands the character id straight to TaiApi.deleteOwnCharacter and returns its result.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.TaiApi

suspend fun deleteOwnCharacter(api: TaiApi, characterId: String) = api.deleteOwnCharacter(characterId)
