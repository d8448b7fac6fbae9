package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.OwnCharacterBannerRequest
import ru.gallanor.tai.data.api.TaiApi

/**
 * encoded is sent unchanged as banner_image; no encoding happens here.
 */
suspend fun updateOwnCharacterBanner(
    api: TaiApi,
    characterId: String,
    encoded: String,
) = api.updateOwnCharacterBanner(
    characterId = characterId,
    payload = OwnCharacterBannerRequest(banner_image = encoded),
)
