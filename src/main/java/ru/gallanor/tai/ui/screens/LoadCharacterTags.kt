/*
 * Fetches character tags from the API and returns the result unchanged.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.TaiApi

suspend fun loadCharacterTags(api: TaiApi) =
    api.getCharacterTags()
