/*
 * Accepts the privacy consent at the version carried in the current bootstrap response.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.MutableState

import ru.gallanor.tai.data.api.BootstrapResponse
import ru.gallanor.tai.data.api.GenericStatusResponse
import ru.gallanor.tai.data.api.PrivacyConsentAcceptRequest
import ru.gallanor.tai.data.api.TaiApi

internal suspend fun sendPrivacyConsent(
    api: TaiApi,
    bootstrap: MutableState<BootstrapResponse?>,
): GenericStatusResponse {
    // A null bootstrap makes this throw NullPointerException, which submitPrivacyConsent catches
    // and turns into an error message.
    val response = bootstrap.value!!
    return api.acceptPrivacyConsent(PrivacyConsentAcceptRequest(response.privacy_consent_version))
}
