/*
 * Builds P2PDirectRequest bodies and sends them through createP2pRequest on TaiApi.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.P2PDirectRequest
import ru.gallanor.tai.data.api.TaiApi

internal suspend fun TaiApi.createP2pRequest(recipient: String, anonymous: Boolean) = createP2pRequest(
    P2PDirectRequest(recipient, anonymous)
)

/**
 * Takes the API as a parameter and gives P2PDirectRequest only the identifier.
 */
suspend fun createP2pRequest(api: TaiApi, identifier: String) = api.createP2pRequest(P2PDirectRequest(identifier))
