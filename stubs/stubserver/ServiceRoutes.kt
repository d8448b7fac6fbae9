/*
 * Stand-in for the app's backend, written from the app's own calls (data/api/TaiApi.kt, read as maps by
 * the services screen): the wallet — api/v2/wallet, transfers of RC and tickets between accounts
 * (idempotent on their key, never above the balance) and the review reward (once per account); ULTRA
 * Duo — api/v2/ultra/duo, where an ULTRA account links and unlinks one participant; public profiles —
 * api/v2/profiles/random, search and ratings; and P2P role-play between two accounts — api/v2/p2p/...:
 * a queue matched on fandom whose waiting places are open rooms another account may claim, invitations
 * and their decisions, the session's messages, a report and the end of the session.
 */
package stubserver

fun Router.addServiceRoutes(state: State) {
    get("api/v2/wallet") { call -> wallet(state, call.user) }

    post("api/v2/wallet/rcoins/transfer") { call -> transfer(state, call, "rcoins") }

    post("api/v2/wallet/tickets/transfer") { call -> transfer(state, call, "tickets") }

    post("api/v2/wallet/review-reward") { call ->
        val account = call.user
        val text = call.requireString("review_text").trim()
        if (account.reviewRewarded) throw apiError(409, "review_reward_claimed", "Награда за отзыв уже получена.")
        if (text.length < MIN_REVIEW_LENGTH) {
            throw apiError(422, "review_too_short", "Отзыв должен содержать не меньше $MIN_REVIEW_LENGTH символов.")
        }
        account.reviewRewarded = true
        account.rcoins += state.reviewRewardRcoins
        wallet(state, account) + ("reward_rcoins" to state.reviewRewardRcoins)
    }

    get("api/v2/ultra/duo") { call -> duo(state, call) }

    // Only an account with ULTRA of its own links, one participant at a time.
    post("api/v2/ultra/duo") { call ->
        val owner = call.user
        if (!owner.hasOwnUltra) throw apiError(403, "ultra_required", "ULTRA Duo доступен с подпиской ULTRA.")
        val member = findAccount(state, call.requireString("identifier"))
            ?.takeIf { it.id != owner.id && !it.hasOwnUltra }
            ?: throw apiError(422, "invalid_duo_member", "Invalid Duo member")
        if (duoOwnerOf(state, member) != null || member.duoPartnerId != null) {
            throw apiError(409, "duo_member_taken", "User already linked to another Duo")
        }
        if (owner.duoPartnerId != null) throw apiError(409, "duo_link_failed", "Could not link Duo member")
        owner.duoPartnerId = member.id
        duo(state, call)
    }

    // The owner disconnects its participant, or the participant leaves.
    delete("api/v2/ultra/duo") { call ->
        val account = call.user
        val owner = if (account.duoPartnerId != null) account else duoOwnerOf(state, account)
        owner ?: throw apiError(404, "duo_not_linked", "Участник Duo не привязан.")
        owner.duoPartnerId = null
        duo(state, call)
    }

    get("api/v2/profiles/random") { call ->
        val others = state.accounts.filter { it.id != call.user.id }.shuffled(state.random)
        linkedMapOf("status" to "ok", "profiles" to others.take(limit(call, 12)).map(::publicProfile))
    }

    // By T-ID (its beginning) or by a part of the username, "@" optional.
    get("api/v2/profiles/search") { call ->
        val query = State.normalizeUsername(call.query["q"].orEmpty())
        if (query.length < 2) throw invalid("q")
        val found = state.accounts.filter { it.profileId.startsWith(query) || it.username.contains(query, ignoreCase = true) }
        linkedMapOf("status" to "ok", "profiles" to found.take(MAX_LIMIT).map(::publicProfile))
    }

    // The most active users by their messages.
    get("api/v2/profiles/ratings") { call ->
        val top = state.accounts.sortedByDescending { it.messageCount }.take(limit(call, 20))
        linkedMapOf("status" to "ok", "rating" to top.mapIndexed { index, account -> publicProfile(account) + ("rank" to index + 1) })
    }

    get("api/v2/p2p/status") { call -> p2pStatus(state, call.user) }

    // The open rooms of the others, newest first.
    get("api/v2/p2p/rooms") { call ->
        val rooms = state.p2pRooms.filter { it.ownerId != call.user.id }.sortedByDescending { it.id }
        linkedMapOf("status" to "ok", "rooms" to rooms.take(limit(call, 20)).map { roomMap(state, it) })
    }

    // The current session's messages after after_id; without a session there are none.
    get("api/v2/p2p/messages") { call ->
        val account = call.user
        val afterId = call.query["after_id"]?.let { it.toIntOrNull() ?: throw invalid("after_id") } ?: 0
        val session = activeSession(state, account)
        val messages = session?.messages.orEmpty().filter { it.id > afterId }
        linkedMapOf("status" to "ok", "messages" to messages.take(limit(call, 100)).map { messageMap(state, account, session!!, it) })
    }

    post("api/v2/p2p/queue") { call ->
        surface(call)
        state.p2pJoin(call.user, call.string("fandom"), anonymous(call))
    }

    delete("api/v2/p2p/queue") { call ->
        state.p2pRooms.removeAll { it.ownerId == call.user.id }
        p2pStatus(state, call.user)
    }

    post("api/v2/p2p/rooms/{room_id}/claim") { call ->
        surface(call)
        val account = call.user
        val room = state.p2pRooms.firstOrNull { it.id.toString() == call.param("room_id") && it.ownerId != account.id }
            ?: throw apiError(409, "room_unavailable", "Room is no longer available")
        requireNoSession(state, account)
        val owner = state.accountById(room.ownerId)!!
        state.p2pStart(owner, room.anonymous, account, anonymous(call), room.fandom)
        p2pStatus(state, account)
    }

    post("api/v2/p2p/requests") { call ->
        surface(call)
        val account = call.user
        val recipient = findAccount(state, call.requireString("recipient"))?.takeIf { it.id != account.id }
            ?: throw apiError(404, "invalid_recipient", "Invalid recipient")
        requireNoSession(state, account)
        val request = state.p2pRequests.firstOrNull { it.fromId == account.id && it.toId == recipient.id && it.status == "pending" }
            ?: P2pRequest(state.nextP2pId++, account.id, recipient.id, anonymous(call), state.now()).also { state.p2pRequests += it }
        linkedMapOf("status" to "ok", "request" to requestMap(state, request, request.toId))
    }

    post("api/v2/p2p/requests/{request_id}/decision") { call ->
        surface(call)
        val accept = call.boolean("accept") ?: throw invalid("accept")
        state.p2pDecide(call.user, call.param("request_id").toIntOrNull() ?: -1, accept)
    }

    post("api/v2/p2p/messages") { call ->
        surface(call)
        state.p2pSend(call.user, call.string("content").orEmpty())
    }

    post("api/v2/p2p/report") { call ->
        val account = call.user
        val reason = call.string("reason").orEmpty().trim()
        if (reason.length !in 5..2000) throw apiError(422, "invalid_report", "Report must contain 5–2000 characters")
        val session = activeSession(state, account) ?: throw noSession()
        state.p2pReports += P2pReport(session.id, account.id, reason, state.now())
        ok()
    }

    delete("api/v2/p2p/session") { call ->
        val account = call.user
        val session = activeSession(state, account) ?: throw noSession()
        session.endedAt = state.now()
        p2pStatus(state, account)
    }
}

private const val MIN_REVIEW_LENGTH = 10
private const val MAX_TRANSFER = 1000
private const val MAX_LIMIT = 100
private const val MAX_FANDOM_LENGTH = 30
private val SURFACES = setOf("android", "telegram", "web")

private fun wallet(state: State, account: Account): Map<String, Any?> = linkedMapOf(
    "status" to "ok",
    "rcoins" to account.rcoins,
    "tickets" to account.tickets,
    "review_reward_available" to !account.reviewRewarded,
    "review_reward_rcoins" to state.reviewRewardRcoins,
)

/**
 * Moves amount of the currency to the recipient (T-ID or username). A key this account has used for the
 * currency answers that transfer's result again and moves nothing.
 */
private fun transfer(state: State, call: Call, currency: String): Map<String, Any?> {
    val account = call.user
    val key = call.string("idempotency_key")?.trim().orEmpty()
    if (key.length !in 8..128) throw apiError(422, "invalid_idempotency_key", "Invalid idempotency key")
    account.transfersByKey["$currency:$key"]?.let { return it }
    val amount = call.long("amount")?.takeIf { it in 1..MAX_TRANSFER }?.toInt()
        ?: throw apiError(422, "invalid_amount", "Amount must be between 1 and 1000")
    val recipient = findAccount(state, call.requireString("recipient"))?.takeIf { it.id != account.id }
        ?: throw apiError(404, "invalid_recipient", "Invalid recipient")
    if (currency == "rcoins") {
        if (amount > account.rcoins) throw apiError(409, "insufficient_rcoins", "Недостаточно RC: на балансе ${account.rcoins}.")
        account.rcoins -= amount
        recipient.rcoins += amount
    } else {
        if (amount > account.tickets) throw apiError(409, "insufficient_tickets", "Недостаточно билетов: на балансе ${account.tickets}.")
        account.tickets -= amount
        recipient.tickets += amount
    }
    return (wallet(state, account) + mapOf("amount" to amount, "recipient" to publicProfile(recipient)))
        .also { account.transfersByKey["$currency:$key"] = it }
}

/** An account by T-ID (all digits) or username ("@" optional). */
private fun findAccount(state: State, identifier: String): Account? {
    val id = identifier.trim()
    return if (id.isNotEmpty() && id.all(Char::isDigit)) state.accountByProfileId(id) else state.accountByName(id)
}

private fun duoOwnerOf(state: State, member: Account): Account? = state.accounts.firstOrNull { it.duoPartnerId == member.id }

/** The caller's Duo: its role in one, the other member, and for an ULTRA account the link to share. */
private fun duo(state: State, call: Call): Map<String, Any?> {
    val account = call.user
    val owner = duoOwnerOf(state, account)
    val partner = account.duoPartnerId?.let(state::accountById) ?: owner
    return linkedMapOf(
        "status" to "ok",
        "is_ultra" to account.isUltra,
        "can_link" to (account.hasOwnUltra && account.duoPartnerId == null),
        "role" to when {
            account.duoPartnerId != null -> "owner"
            owner != null -> "participant"
            else -> null
        },
        "partner" to partner?.let(::publicProfile),
        "invite_link" to if (account.hasOwnUltra) "http://${call.header("Host")}/duo/${account.profileId}" else null,
    )
}

fun publicProfile(account: Account): Map<String, Any?> = linkedMapOf(
    "profile_id" to account.profileId,
    "username" to account.username,
    "avatar_url" to account.avatarUrl,
    "message_count" to account.messageCount,
    "is_online" to account.isOnline,
    "status_text" to if (account.isOnline) "В сети" else "Недавно в сети",
    "is_pro" to account.isPro,
    "is_ultra" to account.isUltra,
)

private fun limit(call: Call, default: Int): Int =
    call.query["limit"]?.let { it.toIntOrNull()?.takeIf { l -> l in 1..MAX_LIMIT } ?: throw invalid("limit") } ?: default

private fun surface(call: Call) {
    if ((call.string("surface") ?: "android") !in SURFACES) throw apiError(422, "unknown_surface", "Unknown delivery surface")
}

private fun anonymous(call: Call): Boolean = call.boolean("anonymous") ?: false

private fun noSession() = apiError(409, "no_p2p_session", "No active P2P session")

private fun activeSession(state: State, account: Account): P2pSession? =
    state.p2pSessions.firstOrNull { it.endedAt == null && account.id in it.memberIds }

private fun requireNoSession(state: State, account: Account) {
    if (activeSession(state, account) != null) throw apiError(409, "p2p_session_active", "You already have an active P2P session")
}

/** How one member is shown to the other: by name, or as "Аноним" if it asked so. */
private fun memberName(state: State, accountId: Long, anonymous: Boolean): String =
    if (anonymous) "Аноним" else state.accountById(accountId)?.username ?: "?"

/**
 * Puts the account in the queue with its fandom (case aside, blank being none): an open room of another
 * account with the same fandom starts a session at once; else the account's own room waits.
 */
fun State.p2pJoin(account: Account, fandom: String?, anonymous: Boolean): Map<String, Any?> {
    requireNoSession(this, account)
    val topic = fandom?.trim()?.ifEmpty { null }
    if (topic != null && topic.length > MAX_FANDOM_LENGTH) throw apiError(422, "fandom_too_long", "Fandom is limited to 30 characters")
    p2pRooms.removeAll { it.ownerId == account.id }
    val match = p2pRooms.firstOrNull { it.fandom.equals(topic, ignoreCase = true) }
    if (match != null) {
        p2pStart(accountById(match.ownerId)!!, match.anonymous, account, anonymous, match.fandom)
    } else {
        p2pRooms += P2pRoom(nextP2pId++, account.id, topic, anonymous, now())
    }
    return p2pStatus(this, account)
}

/** Starts the session of two accounts; neither waits in the queue any longer. */
fun State.p2pStart(first: Account, firstAnonymous: Boolean, second: Account, secondAnonymous: Boolean, fandom: String?): P2pSession {
    p2pRooms.removeAll { it.ownerId == first.id || it.ownerId == second.id }
    val anonymousIds = setOfNotNull(first.id.takeIf { firstAnonymous }, second.id.takeIf { secondAnonymous })
    return P2pSession(nextP2pId++, listOf(first.id, second.id), anonymousIds, fandom, now()).also { p2pSessions += it }
}

/** The recipient accepts (a session starts) or declines an invitation; its sender may only cancel it. */
fun State.p2pDecide(account: Account, requestId: Int, accept: Boolean): Map<String, Any?> {
    val request = p2pRequests.firstOrNull {
        it.id == requestId && (it.toId == account.id || (it.fromId == account.id && !accept))
    } ?: throw apiError(404, "request_not_found", "Request not found")
    if (request.status != "pending") throw apiError(409, "request_processed", "Request already processed")
    if (account.id == request.fromId) {
        request.status = "cancelled"
    } else if (accept) {
        val sender = accountById(request.fromId)!!
        requireNoSession(this, account)
        requireNoSession(this, sender)
        request.status = "accepted"
        p2pStart(sender, request.anonymous, account, false, null)
    } else {
        request.status = "declined"
    }
    return p2pStatus(this, account)
}

fun State.p2pSend(account: Account, content: String): Map<String, Any?> {
    if (content.isBlank() || content.length > 10_000) {
        throw apiError(422, "invalid_message", "Message must contain 1–10000 characters")
    }
    val session = activeSession(this, account) ?: throw noSession()
    val message = P2pMessage(nextP2pId++, account.id, content, now())
    session.messages += message
    return linkedMapOf("status" to "ok", "message" to messageMap(this, account, session, message))
}

/**
 * "active" with the session, "queued" with the account's open room, else "idle"; and the invitations
 * waiting for the account's answer (incoming) or for the other's (outgoing).
 */
private fun p2pStatus(state: State, account: Account): Map<String, Any?> {
    val session = activeSession(state, account)
    val room = state.p2pRooms.firstOrNull { it.ownerId == account.id }
    val pending = state.p2pRequests.filter { it.status == "pending" }
    return linkedMapOf(
        "status" to "ok",
        "state" to when {
            session != null -> "active"
            room != null -> "queued"
            else -> "idle"
        },
        "session" to session?.let {
            val partnerId = it.memberIds.first { id -> id != account.id }
            val partner = state.accountById(partnerId)
            linkedMapOf(
                "id" to it.id,
                "fandom" to it.fandom,
                "started_at" to iso(it.startedAt),
                "partner_name" to memberName(state, partnerId, partnerId in it.anonymousIds),
                "partner_online" to (partner?.isOnline == true),
            )
        },
        "queue" to room?.let { roomMap(state, it) },
        "incoming" to pending.filter { it.toId == account.id }.map { requestMap(state, it, it.fromId) },
        "outgoing" to pending.filter { it.fromId == account.id }.map { requestMap(state, it, it.toId) },
    )
}

private fun roomMap(state: State, room: P2pRoom): Map<String, Any?> = linkedMapOf(
    "id" to room.id,
    "fandom" to room.fandom,
    "host_name" to memberName(state, room.ownerId, room.anonymous),
    "created_at" to iso(room.createdAt),
)

/** An invitation as one side sees it: other is the account on the other side. */
private fun requestMap(state: State, request: P2pRequest, other: Long): Map<String, Any?> = linkedMapOf(
    "id" to request.id,
    "name" to memberName(state, other, other == request.fromId && request.anonymous),
    "created_at" to iso(request.createdAt),
)

/** A message as account sees it; session is the one the message was sent in. */
private fun messageMap(state: State, account: Account, session: P2pSession, message: P2pMessage): Map<String, Any?> = linkedMapOf(
    "id" to message.id,
    "content" to message.content,
    "mine" to (message.authorId == account.id),
    "author" to memberName(state, message.authorId, message.authorId in session.anonymousIds),
    "created_at" to iso(message.at),
)
