/*
 * Accepts the terms of service at the tos_version found in the current bootstrap response.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState

import ru.gallanor.tai.data.api.BootstrapResponse
import ru.gallanor.tai.data.api.GenericStatusResponse
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.data.api.TosAcceptRequest

internal suspend fun sendTosAcceptance(
    api: TaiApi,
    bootstrap: MutableState<BootstrapResponse?>,
): GenericStatusResponse {
    // Throws NullPointerException if the bootstrap has not been loaded yet.
    val response = bootstrap.value!!
    return api.acceptTos(TosAcceptRequest(response.tos_version))
}
