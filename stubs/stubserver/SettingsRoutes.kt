/*
 * Stand-in for the app's backend, written from the app's own calls: the settings routes —
 * api/v2/settings (UserSettingsDto, UpdateSettingsRequest, read and saved by SettingsViewModel),
 * api/v2/api-key/{provider} (ApiKeyRequest; keys are reported back only masked),
 * api/v2/settings/login-privacy (LoginPrivacyDto), api/v2/credits (CreditsDto) and the device-link
 * sign-in (DeviceLinkCreateRequest, DeviceLinkClaimRequest and the approval by a signed-in account).
 */
package stubserver

import com.google.gson.JsonElement

private val MODELS = listOf("low", "medium", "high", "very_high")
private val RESPONSE_LENGTHS = setOf("micro", "standard", "large")
private val LANGUAGES = setOf("ru", "en", "be")
private val API_KEY_PROVIDERS = setOf("gemini", "openrouter")

private const val DEVICE_LINK_TTL_SECONDS = 5 * 60L
private const val DEVICE_LINK_POLL_SECONDS = 5

fun Router.addSettingsRoutes(state: State) {
    // What the settings' "Кредиты" sheet lists until a test changes it.
    state.credits += listOf(
        Credit("tai_team", "Разработка приложения и сервера"),
        Credit("tai_support", "Поддержка пользователей и модерация"),
    )

    get("api/v2/settings") { call -> settings(state, call.user) }

    // Every field is optional; all given ones are checked before any is saved.
    post("api/v2/settings") { call ->
        val account = call.user
        val temperature = call.number("temperature")?.also { if (it !in 0.0..2.0) throw invalid("temperature") }
        val topP = call.number("top_p")?.also { if (it !in 0.0..1.0) throw invalid("top_p") }
        // The plan is checked for a change of model only, so other settings still save when a plan ended.
        val model = call.string("model_preference")?.takeIf { it != account.modelPreference }?.also { model ->
            if (model !in MODELS) throw invalid("model_preference")
            if (model == "very_high" && !account.isUltra) {
                throw apiError(403, "plan_required", "Эта модель доступна с подпиской ULTRA.")
            }
            if (model == "high" && !account.isPro && !account.isUltra) {
                throw apiError(403, "plan_required", "Эта модель доступна с подпиской PRO.")
            }
        }
        val length = call.string("response_length")?.also {
            if (it !in RESPONSE_LENGTHS) throw apiError(422, "validation_error", "Unknown response length")
        }
        val language = call.string("language")?.also {
            if (it !in LANGUAGES) throw apiError(422, "validation_error", "Unsupported language")
        }
        temperature?.let { account.temperature = it }
        topP?.let { account.topP = it }
        model?.let { account.modelPreference = it }
        length?.let { account.responseLength = it }
        language?.let { account.language = it }
        linkedMapOf("status" to "ok", "updated" to linkedMapOf("model_preference" to account.modelPreference))
    }

    post("api/v2/api-key/{provider}") { call ->
        val provider = apiKeyProvider(call)
        val key = call.string("api_key")?.trim().orEmpty()
        if (key.isEmpty()) throw apiError(422, "validation_error", "api_key cannot be empty")
        call.user.apiKeys[provider] = key
        ok()
    }

    delete("api/v2/api-key/{provider}") { call ->
        call.user.apiKeys.remove(apiKeyProvider(call))
        ok()
    }

    get("api/v2/settings/login-privacy") { call -> loginPrivacy(call.user) }

    post("api/v2/settings/login-privacy") { call ->
        val disabled = call.boolean("tid_login_disabled") ?: throw invalid("tid_login_disabled")
        call.user.tidLoginDisabled = disabled
        loginPrivacy(call.user)
    }

    get("api/v2/credits") { _ ->
        linkedMapOf(
            "people" to state.credits.map { credit ->
                linkedMapOf(
                    "profile_id" to credit.accountId?.let { state.accountById(it)?.profileId },
                    "username" to credit.username,
                    "contribution" to credit.contribution,
                )
            },
            "thanks" to state.creditsThanks,
        )
    }

    // The device that wants to sign in asks for a code to show and a token to poll with.
    post("api/auth/device-link", Access.PUBLIC) { call ->
        var code: String
        do code = state.newCode() while (code in state.deviceLinks)
        val link = DeviceLink(
            code = code,
            claimToken = state.newToken(),
            client = call.string("client")?.takeIf { it.isNotBlank() } ?: "android",
            expiresAt = state.now().plusSeconds(DEVICE_LINK_TTL_SECONDS),
        )
        state.deviceLinks[code] = link
        linkedMapOf(
            "code" to link.code,
            "claim_token" to link.claimToken,
            "expires_in" to DEVICE_LINK_TTL_SECONDS,
            "retry_after" to DEVICE_LINK_POLL_SECONDS,
        )
    }

    // Polled by that device: "pending" until an account approves its code, then one session for it.
    post("api/auth/device-link/claim", Access.PUBLIC) { call ->
        val token = call.requireString("claim_token")
        val link = state.deviceLinks.values.firstOrNull { it.claimToken == token }
            ?: return@post deviceLinkClaim(false, "not_found")
        if (!state.now().isBefore(link.expiresAt)) {
            state.deviceLinks.remove(link.code)
            return@post deviceLinkClaim(false, "expired")
        }
        val account = link.approvedAccountId?.let { state.accountById(it) }
            ?: return@post deviceLinkClaim(true, "pending")
        state.deviceLinks.remove(link.code)
        val session = state.newToken().also { state.sessions[it] = account.id }
        deviceLinkClaim(true, "approved", session, account)
    }

    post("api/auth/device-link/{code}/approve") { call ->
        val link = state.deviceLinks[call.param("code").trim()]
            ?: throw apiError(404, "not_found", "Код не найден. Проверьте его на другом устройстве.")
        if (!state.now().isBefore(link.expiresAt)) {
            state.deviceLinks.remove(link.code)
            throw apiError(410, "expired", "Код устарел. Запросите новый на другом устройстве.")
        }
        link.approvedAccountId = call.user.id
        linkedMapOf("success" to true, "client" to link.client)
    }
}

private fun settings(state: State, account: Account): Map<String, Any?> = linkedMapOf(
    "status" to "ok",
    "temperature" to account.temperature,
    "top_p" to account.topP,
    "model_preference" to account.modelPreference,
    "response_length" to account.responseLength,
    "language" to account.language,
    "is_pro" to account.isPro,
    "is_ultra" to account.isUltra,
    "api_keys" to API_KEY_PROVIDERS.associateWith { maskKey(account.apiKeys[it]) },
    "username" to account.username,
    "message_count" to account.messageCount,
    "paid_token_credits" to account.paidTokenCredits,
    "rc_per_request" to state.rcPerRequest,
)

/** A stored key as the app may see it: its first and last four characters; "" when there is none. */
private fun maskKey(key: String?): String = when {
    key == null -> ""
    key.length <= 8 -> "•".repeat(key.length)
    else -> key.take(4) + "…" + key.takeLast(4)
}

private fun apiKeyProvider(call: Call): String =
    call.param("provider").takeIf { it in API_KEY_PROVIDERS }
        ?: throw apiError(404, "not_found", "Unknown provider")

private fun loginPrivacy(account: Account) = linkedMapOf("tid_login_disabled" to account.tidLoginDisabled)

private fun deviceLinkClaim(success: Boolean, status: String, sessionToken: String? = null, account: Account? = null) =
    linkedMapOf(
        "success" to success,
        "status" to status,
        "session_token" to sessionToken,
        "user_id" to account?.id,
        "username" to account?.username,
    )

/** A number field of the body, or null when absent or JSON null. */
private fun Call.number(name: String): Double? = body.get(name)?.takeUnless(JsonElement::isJsonNull)?.let {
    if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asDouble else throw invalid(name)
}
