/*
 * Claims room roomId through the API, sending anonymous inside a P2PQueueRequest.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.P2PQueueRequest
import ru.gallanor.tai.data.api.TaiApi

internal suspend fun TaiApi.claimP2pRoom(roomId: Int, anonymous: Boolean) = claimP2pRoom(
    roomId,
    P2PQueueRequest(anonymous)
)
