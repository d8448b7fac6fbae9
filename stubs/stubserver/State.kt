/*
 * Stand-in for the app's backend, written from the app's own calls (data/api/TaiApi.kt): the
 * in-memory state every answer of the replacement server is computed from — accounts, sessions,
 * login codes, each account's recent chats, orders and push installations, the character catalogue,
 * personas with their avatars, the images and voice messages generated in chats, the shop and the
 * subscription prices, the admin panel's queues and request log, and the published app versions.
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

    /** The bootstrap "features" map: the services screen hides the section whose capability is false. */
    val features = linkedMapOf(
        "favorites" to true, "own_characters" to true, "profiles" to true,
        "wallet" to true, "ultra_duo" to true, "p2p" to true,
    )

    val accounts = mutableListOf<Account>()
    val sessions = mutableMapOf<String, Long>()
    val pendingCodes = mutableMapOf<Long, LoginCode>()
    val issuedCodes = mutableMapOf<String, String>()
    val categories = mutableListOf<Category>()
    val characters = mutableListOf<Character>()
    val tags = mutableListOf<Tag>()

    /** Categories users suggested (api/v2/tags/suggestions), waiting for the admins. */
    val tagSuggestions = mutableListOf<TagSuggestion>()

    /** Every message a user sent to a character; trends, familiar characters and message counts come from it. */
    val messageEvents = mutableListOf<MessageEvent>()

    /** How many favourites an account may keep; from how many own messages a character counts as familiar. */
    var favoritesLimit = 50
    var familiarMessageThreshold = 50

    /** What api/v2/own-characters reports as max_slots and daily_publish_limit. */
    var ownCharacterSlots = 5
    var dailyPublishLimit = 2

    /** The people api/v2/credits names (an account's profile id where one is linked) and its closing line. */
    val credits = mutableListOf<Credit>()
    var creditsThanks = "Спасибо всем, кто пользуется T-AI."

    /** Sign-in codes another device shows until an account approves them (api/auth/device-link), by code. */
    val deviceLinks = mutableMapOf<String, DeviceLink>()

    /** Persona ids are unique across accounts; avatars are kept by their avatar_id. */
    var nextPersonaId = 1
    val personaAvatars = mutableMapOf<String, RawBody>()

    /** Generated chat media by their path under media/generated/ (e.g. "rp_images/<32 hex>.png"). */
    val generatedMedia = mutableMapOf<String, GeneratedMedia>()
    /** The shop's items (api/v2/shop/catalog) and the subscription prices per sub_type: months to roubles. */
    val shopItems = mutableListOf<ShopItem>()
    val subscriptionPlans = linkedMapOf<String, Map<Int, Int>>()

    /** How long the one-time PRO trial lasts; the number the next order or payment link gets. */
    var trialDays = 3L
    var nextPaymentId = 1

    /**
     * The admin panel's queues (LabRoutes.kt): revisions of own characters sent for review (publishing
     * appends one with submitRevision), reports on characters, appeals (and tagSuggestions); the texts each
     * character was last approved with, by id; the phrases the revision check looks for; the log of the
     * server's own requests.
     */
    val revisions = mutableListOf<Revision>()
    val reports = mutableListOf<CharacterReport>()
    val appeals = mutableListOf<Appeal>()
    val liveVersions = mutableMapOf<String, Map<String, String>>()
    val blockedPhrases = mutableListOf<String>()
    val requestLog = ArrayDeque<RequestLogLine>()
    private var nextLabId = 1L

    /** The version static/app/version.json announces; null announces the caller's own version. */
    var publishedVersion: AppVersion? = null

    /** The version static/app/version-beta.json announces; null: no beta channel (404). */
    var publishedBetaVersion: AppVersion? = null

    /** Where the APK files are served ("https://127.0.0.1:PORT/", ApkServer). */
    var apkBaseUrl = ""

    /** RC the review reward pays, once per account (api/v2/wallet/review-reward). */
    var reviewRewardRcoins = 50

    /** P2P role-play (ServiceRoutes.kt): the queue's open rooms, invitations, sessions and reports. */
    val p2pRooms = mutableListOf<P2pRoom>()
    val p2pRequests = mutableListOf<P2pRequest>()
    val p2pSessions = mutableListOf<P2pSession>()
    val p2pReports = mutableListOf<P2pReport>()
    var nextP2pId = 1

    private val secureRandom = SecureRandom()
    private var nextAccountId = 1001L
    private var nextMessageId = 1L

    fun newMessageId(): Long = nextMessageId++

    /** 32 lowercase hex digits, the name form of generated media and of snapshot ids. */
    fun newHexId(): String = "%016x%016x".format(random.nextLong(), random.nextLong())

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

    fun newLabId(): Long = nextLabId++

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

class TagSuggestion(val id: Int, val name: String, val description: String, val accountId: Long, var status: String = "pending")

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
    /** An own character sent to publication stays "pending" until the admins decide. */
    var moderationStatus: String? = null,
)

/** One chat of an account with a character: when its last message was and how many it holds. */
class RecentChat(val characterId: String, var lastMessageAt: Instant, var messageCount: Int = 0)

class Credit(val username: String, val contribution: String, val accountId: Long? = null)

/** A device waiting to be signed in: it shows [code] and polls with [claimToken]; an approval names the account. */
class DeviceLink(val code: String, val claimToken: String, val client: String, val expiresAt: Instant) {
    var approvedAccountId: Long? = null
}

/** One chat of an account with a character: its messages, oldest first, and the answers given per request_id. */
class ChatThread {
    val messages = mutableListOf<ChatMessage>()
    val answers = mutableMapOf<String, ChatAnswer>()
    var updatedAt: Instant? = null
}

/** A stored message; a model reply keeps every variant made by "repeat" and the one shown. */
class ChatMessage(
    val id: Long,
    val role: String,
    var content: String,
    val timestamp: Instant,
    val type: String = "text",
    val mediaUrl: String? = null,
    val mediaMimeType: String? = null,
    val mediaModel: String? = null,
    val variants: MutableList<String> = mutableListOf(),
    var variantIndex: Int = 0,
    var model: String? = null,
    var inputTokens: Int = 0,
    var outputTokens: Int = 0,
)

/** The messages one send (one request_id) produced, so a repeated request answers them again. */
class ChatAnswer(val userMessageId: Long, val modelMessageId: Long)

class Persona(
    val id: Int,
    var name: String,
    var description: String,
    var age: String? = null,
    var traits: String? = null,
    var preferences: String? = null,
    var avatarId: String? = null,
)

/** A generated image or voice message, served only to the account it was made for. */
class GeneratedMedia(val ownerId: Long, val contentType: String, val bytes: ByteArray)

/** A saved copy of one chat's messages, to be restored in place of the thread. */
class Snapshot(
    val id: String,
    val characterId: String,
    val title: String?,
    val createdAt: Instant,
    val messages: List<ChatMessage>,
)

class ShopItem(
    val typeId: String,
    val name: String,
    val category: String?,
    val requiresDescription: Boolean = false,
    val price: Int? = null,
    val priceOriginal: Int? = null,
    val ticketCost: Int? = null,
    val maxQuantity: Int = 1,
)

/** An order; a "pending_payment" one stays so, since the stand-in payment pages never pay. */
class ShopOrder(
    val id: String,
    val description: String,
    val type: String,
    val price: Int?,
    val quantity: Int,
    val paymentMethod: String,
    var status: String,
    val at: Instant,
)

class Badge(val id: String, val emoji: String, val title: String, val description: String?)

/**
 * One user. A new account has finished onboarding (terms and consent at the current versions, an
 * adult date of birth), except one made by a first sign-in (AuthRoutes.kt); tests move it into a gate
 * with [accessState] or by changing the fields.
 */
class Account(private val state: State, val id: Long, var username: String, val profileId: String) {
    var language = "ru"
    var isAdmin = false
    /** What an admin may open in the lab: "all", or some of "stats", "characters", "categories", "users", "logs". */
    var labPermissions = listOf("all")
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
    /** The rest of api/v2/settings, the provider keys by provider, and whether sign-in by T-ID is off. */
    var temperature = 0.9
    var topP = 0.9
    var responseLength = "standard"
    val apiKeys = mutableMapOf<String, String>()
    var tidLoginDisabled = false
    var avatarUrl: String? = null
    var favoriteCharacterId: String? = null
    /** Favourite character ids, oldest first; and the trends filter (api/v2/catalog/preferences). */
    val favoriteIds = mutableListOf<String>()
    var hideFamiliarCharacters = false

    /** Own characters created, by the idempotency key of their request; when each publication was asked for. */
    val createdByKey = mutableMapOf<String, String>()
    val publishRequests = mutableListOf<Instant>()
    var lastActive: Instant? = null
    val badges = mutableListOf<Badge>()

    /** The Firebase installation IDs of the devices this account is signed in on (api/v2/push/installations). */
    val pushInstallations = mutableSetOf<String>()

    /** Shop and RC orders, oldest first; whether the PRO trial was taken; whether the ULTRA is a Duo. */
    val orders = mutableListOf<ShopOrder>()
    var trialUsed = false
    var ultraDuo = false

    /** The characters this account has chatted with, in no order (api/v2/recents sorts them). */
    val recentChats = mutableListOf<RecentChat>()

    /** The account's chat with each character, by character id (ChatRoutes.kt). */
    val chats = mutableMapOf<String, ChatThread>()

    /** The account's personas, at most [personaLimit]; at most one of them is active. */
    val personas = mutableListOf<Persona>()
    var activePersonaId: Int? = null
    var personaLimit = PERSONA_LIMIT

    /** Wallet: each transfer's answer by its currency and idempotency key; whether the review reward was paid. */
    val transfersByKey = mutableMapOf<String, Map<String, Any?>>()
    var reviewRewarded = false

    /** The participant this ULTRA account has linked to its Duo; the participant has ULTRA through it. */
    var duoPartnerId: Long? = null
    /** The note for each character (by id), and saved snapshots of chats, at most [snapshotLimit] per chat. */
    val notes = mutableMapOf<String, String>()
    val snapshots = mutableListOf<Snapshot>()

    /** Daily usage; it counts for [quotaDate] only and starts from zero on a new (UTC) day. */
    var quotaDate: LocalDate? = null
    var dailyUsed = 0
    var dailyTokenUsed = 0
    /** Images and voice messages made today, in units of their cost against [mediaLimit]. */
    var mediaUsed = 0.0

    val isPro: Boolean get() = proUntil?.isAfter(state.now()) == true
    val hasOwnUltra: Boolean get() = ultraUntil?.isAfter(state.now()) == true
    val isUltra: Boolean get() = hasOwnUltra || state.accounts.any { it.duoPartnerId == id && it.hasOwnUltra }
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

    /** Generated media per day (past it they cost rcoins), a note's length and the snapshots per chat. */
    val mediaLimit: Double get() = if (isUltra) ULTRA_MEDIA_LIMIT else if (isPro) PRO_MEDIA_LIMIT else FREE_MEDIA_LIMIT
    val noteMaxLength: Int get() = if (isPro || isUltra) PRO_NOTE_LENGTH else FREE_NOTE_LENGTH
    val snapshotLimit: Int get() = if (isUltra) ULTRA_SNAPSHOTS else if (isPro) PRO_SNAPSHOTS else FREE_SNAPSHOTS

    /**
     * Counts one message of this account's chat with a character: the chat becomes (or stays) recent
     * with [at] as its last message, the account's message count grows, and the catalog's trends count it.
     */
    fun noteChatMessage(characterId: String, at: Instant = state.now()) {
        val chat = recentChats.firstOrNull { it.characterId == characterId }
            ?: RecentChat(characterId, at).also { recentChats += it }
        chat.lastMessageAt = at
        chat.messageCount++
        messageCount++
        state.messageEvents += MessageEvent(id, characterId, at)
    }

    fun rollQuota() {
        val today = state.today()
        if (quotaDate != today) {
            quotaDate = today
            dailyUsed = 0
            dailyTokenUsed = 0
            mediaUsed = 0.0
        }
    }

    companion object {
        const val ONLINE_WINDOW_SECONDS = 5 * 60L
        const val FREE_DAILY_LIMIT = 30
        const val PRO_DAILY_LIMIT = 150
        const val FREE_TOKEN_BUDGET = 60_000
        const val PRO_TOKEN_BUDGET = 300_000
        const val PERSONA_LIMIT = 3
        const val FREE_MEDIA_LIMIT = 3.0
        const val PRO_MEDIA_LIMIT = 10.0
        const val ULTRA_MEDIA_LIMIT = 30.0
        const val FREE_NOTE_LENGTH = 1000
        const val PRO_NOTE_LENGTH = 4000
        const val FREE_SNAPSHOTS = 2
        const val PRO_SNAPSHOTS = 5
        const val ULTRA_SNAPSHOTS = 10
    }
}

/** An account waiting in the P2P queue: an open room with its fandom, which another account may claim. */
class P2pRoom(val id: Int, val ownerId: Long, val fandom: String?, val anonymous: Boolean, val createdAt: Instant)

/** An invitation to P2P role-play: "pending" until the recipient accepts or declines or the sender cancels. */
class P2pRequest(val id: Int, val fromId: Long, val toId: Long, val anonymous: Boolean, val createdAt: Instant) {
    var status = "pending"
}

/** A P2P session of two accounts; the anonymous ones are shown to the other without their name. */
class P2pSession(val id: Int, val memberIds: List<Long>, val anonymousIds: Set<Long>, val fandom: String?, val startedAt: Instant) {
    val messages = mutableListOf<P2pMessage>()
    var endedAt: Instant? = null
}

class P2pMessage(val id: Int, val authorId: Long, val content: String, val at: Instant)

class P2pReport(val sessionId: Int, val reporterId: Long, val reason: String, val at: Instant)
