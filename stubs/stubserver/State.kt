/*
 * Stand-in for the app's backend, written from the app's own calls (data/api/TaiApi.kt): the
 * in-memory state every answer of the replacement server is computed from — accounts, sessions,
 * login codes, each account's recent chats and push installations, the character catalogue and the
 * published app versions.
 */
package stubserver

import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Random

class State(val random: Random, var clock: Clock) {
    /** Current versions of the terms and of the privacy consent; an account must have accepted these. */
    var tosVersion = "1.0"
    var privacyConsentVersion = "1.0"

    /** While true every call that needs a session answers 403 "maintenance". */
    var maintenance = false

    /** Cost of one paid request in rcoins, reported by bootstrap, profile and settings. */
    var rcPerRequest = 5

    /** The bootstrap "features" map; the app reads no key of it yet, so it starts empty. */
    val features = linkedMapOf<String, Boolean>()

    val accounts = mutableListOf<Account>()
    val sessions = mutableMapOf<String, Long>()
    val pendingCodes = mutableMapOf<Long, LoginCode>()
    val issuedCodes = mutableMapOf<String, String>()
    val categories = mutableListOf<Category>()
    val characters = mutableListOf<Character>()
    val tags = mutableListOf<Tag>()

    /** Every message a user sent to a character; trends, familiar characters and message counts come from it. */
    val messageEvents = mutableListOf<MessageEvent>()

    /** How many favourites an account may keep; from how many own messages a character counts as familiar. */
    var favoritesLimit = 50
    var familiarMessageThreshold = 50

    /** What api/v2/own-characters reports as max_slots and daily_publish_limit. */
    var ownCharacterSlots = 5
    var dailyPublishLimit = 2

    /** The version static/app/version.json announces; null announces the caller's own version. */
    var publishedVersion: AppVersion? = null

    /** The version static/app/version-beta.json announces; null: no beta channel (404). */
    var publishedBetaVersion: AppVersion? = null

    /** Where the APK files are served ("https://127.0.0.1:PORT/", ApkServer). */
    var apkBaseUrl = ""

    private val secureRandom = SecureRandom()
    private var nextAccountId = 1001L

    fun now(): Instant = clock.instant()

    fun today(): LocalDate = LocalDate.ofInstant(now(), ZoneOffset.UTC)

    fun accountById(id: Long): Account? = accounts.firstOrNull { it.id == id }

    fun accountByName(username: String): Account? =
        accounts.firstOrNull { it.username.equals(normalizeUsername(username), ignoreCase = true) }

    fun accountByProfileId(profileId: String): Account? = accounts.firstOrNull { it.profileId == profileId }

    fun createAccount(username: String): Account {
        val id = nextAccountId++
        var profileId: String
        do profileId = (10_000_000 + random.nextInt(90_000_000)).toString() while (accountByProfileId(profileId) != null)
        return Account(this, id, normalizeUsername(username), profileId).also { accounts += it }
    }

    fun newToken(): String {
        val bytes = ByteArray(32).also(secureRandom::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun newCode(): String = (100_000 + random.nextInt(900_000)).toString()

    companion object {
        fun normalizeUsername(username: String): String = username.trim().removePrefix("@")
    }
}

/** ISO-8601 UTC time to the second, e.g. "2025-01-31T12:00:00Z". */
fun iso(instant: Instant): String = instant.truncatedTo(ChronoUnit.SECONDS).toString()

/** A login code waiting for api/auth/verify-code. */
class LoginCode(val code: String, val expiresAt: Instant, var attemptsLeft: Int)

class AppVersion(val code: Int, val name: String, val changelog: String, val apkUrl: String)

class Category(val id: Int, val name: String, val description: String)

class Tag(val id: Int, val slug: String, val name: String, val description: String)

class MessageEvent(val accountId: Long, val characterId: String, val at: Instant)

class Character(
    val id: String,
    var name: String,
    var description: String,
    var categoryIds: List<Int>,
    /** An own character's instructions, first message and tags (api/v2/own-characters). */
    var prompt: String = "",
    var startMessage: String = "",
    var tagIds: List<Int> = emptyList(),
    var bannerId: String? = null,
    var isPublic: Boolean = true,
    val authorId: Long? = null,
)

/** One chat of an account with a character: when its last message was and how many it holds. */
class RecentChat(val characterId: String, var lastMessageAt: Instant, var messageCount: Int = 0)

class Badge(val id: String, val emoji: String, val title: String, val description: String?)

/**
 * One user. A new account has finished onboarding (terms and consent at the current versions, an
 * adult date of birth); tests move it into a gate with [accessState] or by changing the fields.
 */
class Account(private val state: State, val id: Long, var username: String, val profileId: String) {
    var language = "ru"
    var isAdmin = false
    var banned = false
    var banReason: String? = null
    var tosAcceptedVersion: String? = state.tosVersion
    var privacyConsentVersion: String? = state.privacyConsentVersion
    var dateOfBirth: LocalDate? = LocalDate.of(2000, 1, 1)
    var ageSuspicious = false
    var proUntil: Instant? = null
    var proViaBoost = false
    var proBoostGrantedAt: Instant? = null
    var ultraUntil: Instant? = null
    var rcoins = 0
    var tickets = 0
    var paidTokenCredits = 0
    var paidRequests = 0
    var messageCount = 0
    var referralCount = 0
    var modelPreference = "medium"
    var avatarUrl: String? = null
    var favoriteCharacterId: String? = null
    /** Favourite character ids, oldest first; and the trends filter (api/v2/catalog/preferences). */
    val favoriteIds = mutableListOf<String>()
    var hideFamiliarCharacters = false
    var lastActive: Instant? = null
    val badges = mutableListOf<Badge>()

    /** The Firebase installation IDs of the devices this account is signed in on (api/v2/push/installations). */
    val pushInstallations = mutableSetOf<String>()

    /** The characters this account has chatted with, in no order (api/v2/recents sorts them). */
    val recentChats = mutableListOf<RecentChat>()

    /** Daily usage; it counts for [quotaDate] only and starts from zero on a new (UTC) day. */
    var quotaDate: LocalDate? = null
    var dailyUsed = 0
    var dailyTokenUsed = 0

    val isPro: Boolean get() = proUntil?.isAfter(state.now()) == true
    val isUltra: Boolean get() = ultraUntil?.isAfter(state.now()) == true
    val isOnline: Boolean get() = lastActive?.isAfter(state.now().minusSeconds(ONLINE_WINDOW_SECONDS)) == true

    val age: Int? get() = dateOfBirth?.let { Period.between(it, state.today()).years }

    /**
     * What bootstrap reports as access_state, and the 403 code the gated calls answer with. A ban
     * comes first; it is answered with 403 "account_banned" before any access_state is computed.
     * Setting a gate state clears what that gate checks; "active" restores everything.
     */
    var accessState: String
        get() = when {
            banned -> "account_banned"
            tosAcceptedVersion != state.tosVersion -> "tos_required"
            privacyConsentVersion != state.privacyConsentVersion -> "privacy_consent_required"
            dateOfBirth == null -> "date_of_birth_required"
            ageSuspicious -> "age_suspicious"
            else -> "active"
        }
        set(value) {
            when (value) {
                "active" -> {
                    banned = false
                    tosAcceptedVersion = state.tosVersion
                    privacyConsentVersion = state.privacyConsentVersion
                    if (dateOfBirth == null) dateOfBirth = LocalDate.of(2000, 1, 1)
                    ageSuspicious = false
                }
                "account_banned", "banned" -> banned = true
                "tos_required" -> tosAcceptedVersion = null
                "privacy_consent_required" -> privacyConsentVersion = null
                "date_of_birth_required" -> dateOfBirth = null
                "age_suspicious" -> ageSuspicious = true
                else -> throw IllegalArgumentException("Unknown access state: $value")
            }
        }

    /** Ultra is unlimited; Pro and free accounts have a daily request limit and token budget. */
    val isUnlimited: Boolean get() = isUltra
    val dailyLimit: Int? get() = if (isUnlimited) null else if (isPro) PRO_DAILY_LIMIT else FREE_DAILY_LIMIT
    val dailyTokenBudget: Int get() = if (isUnlimited) 0 else if (isPro) PRO_TOKEN_BUDGET else FREE_TOKEN_BUDGET

    /**
     * Counts one message of this account's chat with a character: the chat becomes (or stays) recent
     * with [at] as its last message, and the account's message count grows.
     */
    fun noteChatMessage(characterId: String, at: Instant = state.now()) {
        val chat = recentChats.firstOrNull { it.characterId == characterId }
            ?: RecentChat(characterId, at).also { recentChats += it }
        chat.lastMessageAt = at
        chat.messageCount++
        messageCount++
    }

    fun rollQuota() {
        val today = state.today()
        if (quotaDate != today) {
            quotaDate = today
            dailyUsed = 0
            dailyTokenUsed = 0
        }
    }

    companion object {
        const val ONLINE_WINDOW_SECONDS = 5 * 60L
        const val FREE_DAILY_LIMIT = 30
        const val PRO_DAILY_LIMIT = 150
        const val FREE_TOKEN_BUDGET = 60_000
        const val PRO_TOKEN_BUDGET = 300_000
    }
}
