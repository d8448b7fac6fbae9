package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.P2PDirectRequest
import ru.gallanor.tai.data.api.TaiApi

/**
 * The identifier goes into P2PDirectRequest unchanged, with no validation here.
 */
suspend fun createP2pRequest(api: TaiApi, identifier: String) = api.createP2pRequest(P2PDirectRequest(identifier))
