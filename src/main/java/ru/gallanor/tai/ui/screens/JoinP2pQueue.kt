/*
 * Joins the P2P queue, sending anonymous and fandom together in one P2PQueueRequest.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.P2PQueueRequest
import ru.gallanor.tai.data.api.TaiApi

internal suspend fun TaiApi.joinP2pQueue(anonymous: Boolean, fandom: String) = joinP2pQueue(
    P2PQueueRequest(anonymous, fandom)
)
