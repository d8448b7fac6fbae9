package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.OwnCharacterBannerRequest
import ru.gallanor.tai.data.api.TaiApi

/**
 * encoded is sent unchanged as content_base64; no encoding happens here.
 */
suspend fun updateOwnCharacterBanner(
    api: TaiApi,
    characterId: String,
    encoded: String,
) = api.updateOwnCharacterBanner(
    charId = characterId,
    request = OwnCharacterBannerRequest(content_base64 = encoded),
)
