/*
 * Stand-in for the app's backend, written from the app's own calls: the account routes —
 * api/v2/bootstrap (BootstrapResponse, read by AccessStateRefresher and the access gate),
 * api/v2/profile (UserProfileDto), api/v2/presence/heartbeat (MainActivity) and the onboarding
 * calls api/v2/onboarding/tos, privacy-consent and date-of-birth.
 */
package stubserver

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeParseException

fun Router.addAccountRoutes(state: State) {
    // SESSION, not ACTIVE: bootstrap is how a gated account learns its access_state.
    get("api/v2/bootstrap", Access.SESSION) { call ->
        val account = call.user
        linkedMapOf(
            "status" to "ok",
            "access_state" to account.accessState,
            "user" to bootstrapUser(state, account),
            "features" to state.features,
            "tos_version" to state.tosVersion,
            "privacy_consent_version" to state.privacyConsentVersion,
            "rc_per_request" to state.rcPerRequest,
        )
    }

    get("api/v2/profile") { call -> profile(state, call.user) }

    // Presence runs for gated accounts too: it only marks the account as seen.
    post("api/v2/presence/heartbeat", Access.SESSION) { call ->
        call.user.lastActive = state.now()
        ok()
    }

    // The body is {"version": ...}, the tos_version the app read from bootstrap. Accepting an older
    // version is recorded as such, so the account stays at tos_required until it accepts the current one.
    post("api/v2/onboarding/tos", Access.SESSION) { call ->
        call.user.tosAcceptedVersion = call.requireString("version")
        ok()
    }

    post("api/v2/onboarding/privacy-consent", Access.SESSION) { call ->
        call.user.privacyConsentVersion = call.requireString("version")
        ok()
    }

    // date_of_birth is ISO "YYYY-MM-DD" (the app sends LocalDate.toString()).
    post("api/v2/onboarding/date-of-birth", Access.SESSION) { call ->
        val date = try {
            LocalDate.parse(call.requireString("date_of_birth"))
        } catch (e: DateTimeParseException) {
            null
        }
        val today = state.today()
        if (date == null || date.isAfter(today) || date.isBefore(today.minusYears(MAX_AGE_YEARS))) {
            throw apiError(422, "invalid_date_of_birth", "Некорректная дата рождения.")
        }
        call.user.dateOfBirth = date
        ok()
    }
}

fun ok() = linkedMapOf("status" to "ok")

private const val MAX_AGE_YEARS = 120L

private fun bootstrapUser(state: State, account: Account): Map<String, Any?> {
    val age = account.age
    val quota = quota(state, account)
    return linkedMapOf(
        "id" to account.id,
        "username" to account.username,
        "language" to account.language,
        "date_of_birth" to account.dateOfBirth?.toString(),
        "age" to age,
        "age_restricted" to (age != null && age < ADULT_AGE),
        "age_suspicious" to account.ageSuspicious,
        "tos_accepted" to (account.tosAcceptedVersion == state.tosVersion),
        "tos_version" to account.tosAcceptedVersion,
        "privacy_consent_accepted" to (account.privacyConsentVersion == state.privacyConsentVersion),
        "privacy_consent_version" to account.privacyConsentVersion,
        "is_pro" to account.isPro,
        "is_ultra" to account.isUltra,
        "is_admin" to account.isAdmin,
        "rcoins" to account.rcoins,
        "tickets" to account.tickets,
        "paid_token_credits" to account.paidTokenCredits,
        "paid_credit_percent" to quota["paid_credit_percent"],
    )
}

private const val ADULT_AGE = 18

fun profile(state: State, account: Account): Map<String, Any?> = linkedMapOf(
    "status" to "ok",
    "user_id" to account.id,
    "username" to account.username,
    "profile_id" to account.profileId,
    "avatar_url" to account.avatarUrl,
    "model_preference" to account.modelPreference,
    "favorite_character" to account.favoriteCharacterId?.let { id -> state.characters.firstOrNull { it.id == id }?.name },
    "message_count" to account.messageCount,
    "rcoins" to account.rcoins,
    "tickets" to account.tickets,
    "referral_count" to account.referralCount,
    "last_active" to account.lastActive?.let(::iso),
    "is_online" to account.isOnline,
    "status_text" to if (account.isOnline) "В сети" else "Недавно в сети",
    "is_pro" to account.isPro,
    "pro_expires_at" to if (account.isPro) account.proUntil?.let(::iso) else null,
    "pro_via_boost" to (account.isPro && account.proViaBoost),
    "pro_boost_granted_at" to if (account.isPro && account.proViaBoost) account.proBoostGrantedAt?.let(::iso) else null,
    "is_ultra" to account.isUltra,
    "ultra_expires_at" to if (account.isUltra) account.ultraUntil?.let(::iso) else null,
    "quota" to quota(state, account),
    "badges" to account.badges.map {
        linkedMapOf("id" to it.id, "emoji" to it.emoji, "title" to it.title, "description" to it.description)
    },
    "paid_token_credits" to account.paidTokenCredits,
    "rc_per_request" to state.rcPerRequest,
)

/** ProfileQuotaDto: today's usage against the account's limits; it resets at the next UTC midnight. */
fun quota(state: State, account: Account): Map<String, Any?> {
    account.rollQuota()
    val budget = account.dailyTokenBudget
    val used = account.dailyTokenUsed.coerceAtMost(budget)
    val usedPercent = if (account.isUnlimited || budget == 0) 0.0 else percent(used, budget)
    val limitReached = account.dailyLimit?.let { account.dailyUsed >= it } == true || used >= budget
    return linkedMapOf(
        "daily_limit" to account.dailyLimit,
        "daily_used" to account.dailyUsed,
        "paid_requests" to account.paidRequests,
        "date" to account.quotaDate?.toString(),
        "is_unlimited" to account.isUnlimited,
        "daily_token_budget" to budget,
        "daily_token_used" to used,
        "daily_token_remaining" to budget - used,
        "daily_used_percent" to usedPercent,
        "daily_remaining_percent" to 100.0 - usedPercent,
        "paid_token_credits" to account.paidTokenCredits,
        "paid_credit_percent" to if (budget == 0) 0.0 else percent(account.paidTokenCredits, budget),
        "can_start" to (account.isUnlimited || !limitReached || account.paidTokenCredits > 0 || account.paidRequests > 0),
        "reset_at" to iso(state.today().plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant()),
    )
}

/** part of whole in percent, one decimal place. */
private fun percent(part: Int, whole: Int): Double = Math.round(part * 1000.0 / whole) / 10.0
