/*
 * Sends a P2P message, with its text content wrapped in P2PMessageRequest.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.P2PMessageRequest
import ru.gallanor.tai.data.api.TaiApi

internal suspend fun TaiApi.sendP2pMessage(content: String) = sendP2pMessage(
    P2PMessageRequest(content)
)
