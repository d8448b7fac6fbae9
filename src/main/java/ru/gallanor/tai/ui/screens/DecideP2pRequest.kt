/*
 * Sends an accept or reject decision for requestId, wrapped in P2PRequestDecision.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.P2PRequestDecision
import ru.gallanor.tai.data.api.TaiApi

internal suspend fun TaiApi.decideP2pRequest(requestId: Int, accept: Boolean) = decideP2pRequest(
    requestId,
    P2PRequestDecision(accept)
)
