/*
 * Stand-in for the app's backend, written from the app's own calls (data/api/TaiApi.kt and
 * data/remote/ChatStreamClient.kt): an account's chat with a character — history with
 * before_message_id paging, sending through the event stream api/v2/chat/{id}/stream (delta, reset,
 * complete, error) or its plain form /send, both de-duplicated on request_id, repeating the last
 * reply as a new variant and choosing a variant, continuing it, truncate, undo and clear. The
 * language model is not rebuilt: a reply is made plainly from the user's message. Each reply counts
 * against the daily quota (AccountRoutes.quota); past it, prepaid requests or token credits are used,
 * and with neither the answer is 402 "quota_exhausted".
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import java.nio.charset.StandardCharsets.UTF_8

fun Router.addChatRoutes(state: State) {
    // The page is the newest `limit` messages older than before_message_id, oldest first.
    get("api/v2/chat/{char_id}/history") { call ->
        val thread = thread(state, call)
        val before = call.query["before_message_id"]?.toLongOrNull()
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, MAX_PAGE) ?: MAX_PAGE
        val older = thread.messages.filter { before == null || it.id < before }
        linkedMapOf("status" to "ok", "history" to older.takeLast(limit).map(::messageDto))
    }

    // An unknown character answers 404 before the stream starts, so the app falls back to /send.
    post("api/v2/chat/{char_id}/stream") { call ->
        val character = character(state, call)
        try {
            val (response, replayed) = send(state, call, character)
            val deltas = chunks(response["reply"] as String).map { "delta" to linkedMapOf("text" to it) }
            // A repeated request_id replays the stored reply; "reset" drops what an earlier try showed.
            EventStream((if (replayed) listOf("reset" to null) else emptyList()) + deltas + ("complete" to response))
        } catch (e: ApiError) {
            EventStream(listOf("error" to linkedMapOf("status" to e.status, "detail" to e.detail)))
        }
    }

    post("api/v2/chat/{char_id}/send") { call -> send(state, call, character(state, call)).first }

    // A new variant of the last reply, made from the user's message before it; it is shown at once.
    post("api/v2/chat/{char_id}/repeat") { call ->
        val thread = thread(state, call)
        val last = lastReply(thread)
        val user = thread.messages.getOrNull(thread.messages.size - 2)?.takeIf { it.role == "user" }
            ?: throw apiError(400, "nothing_to_repeat", "No user message to repeat")
        val variant = last.variants.size
        val reply = replyTo(user.content, variant)
        charge(call.user, user.inputTokens + tokens(reply))
        last.variants += reply
        last.variantIndex = variant
        last.content = reply
        last.outputTokens = tokens(reply)
        thread.updatedAt = state.now()
        sendResponse(null, last)
    }

    // A further reply after the last one, about the user's message it answered; charged like a send.
    post("api/v2/chat/{char_id}/continue") { call ->
        val thread = thread(state, call)
        thread.messages.lastOrNull()?.takeIf { it.role == "model" && it.type == "text" }
            ?: throw apiError(400, "nothing_to_continue", "Нет ответа, который можно продолжить.")
        val user = thread.messages.lastOrNull { it.role == "user" }?.content.orEmpty()
        val reply = CONTINUATION.format(escapeHtml(user))
        charge(call.user, tokens(user) + tokens(reply))
        val message = ChatMessage(
            state.newMessageId(), "model", reply, state.now(), variants = mutableListOf(reply),
            model = call.user.modelPreference, inputTokens = tokens(user), outputTokens = tokens(reply),
        )
        thread.messages += message
        thread.updatedAt = message.timestamp
        sendResponse(null, message)
    }

    // current_index must still be the variant shown, or another client changed the reply meanwhile.
    post("api/v2/chat/{char_id}/repeat/select") { call ->
        val last = lastReply(thread(state, call))
        val target = call.long("variant_index")?.toInt() ?: throw invalid("variant_index")
        val current = call.long("current_index")?.toInt() ?: throw invalid("current_index")
        if (current != last.variantIndex) throw apiError(409, "reply_changed", "Last response changed; retry")
        if (target !in last.variants.indices) throw invalid("variant_index")
        last.variantIndex = target
        last.content = last.variants[target]
        linkedMapOf(
            "status" to "ok",
            "reply" to last.content,
            "reply_variants" to last.variants,
            "reply_variant_index" to target,
            "debug_metadata" to debugMetadata(last),
        )
    }

    // before_message_id names the first message removed; without it the first keep_count stay.
    post("api/v2/chat/{char_id}/truncate") { call ->
        val messages = thread(state, call).messages
        val keep = call.long("keep_count")?.toInt()?.takeIf { it >= 0 } ?: throw invalid("keep_count")
        val cut = call.long("before_message_id")?.let { id ->
            messages.indexOfFirst { it.id == id }.takeIf { it >= 0 }
                ?: throw apiError(404, "message_not_found", "Сообщение не найдено. Обновите историю.")
        } ?: keep.coerceAtMost(messages.size)
        messages.subList(cut, messages.size).clear()
        ok()
    }

    // The last exchange: the last user message and every reply after it.
    post("api/v2/chat/{char_id}/undo") { call ->
        val messages = thread(state, call).messages
        val lastUser = messages.indexOfLast { it.role == "user" }
        if (lastUser < 0) throw apiError(400, "nothing_to_undo", "Nothing to undo")
        messages.subList(lastUser, messages.size).clear()
        ok()
    }

    delete("api/v2/chat/{char_id}/history") { call ->
        val thread = thread(state, call)
        thread.messages.clear()
        thread.answers.clear()
        ok()
    }
}

/**
 * A text/event-stream answer, written after the state lock is released: each event is flushed in
 * turn, the deltas a moment apart as a model would produce them.
 */
class EventStream(private val events: List<Pair<String, Any?>>) {
    fun send(exchange: HttpExchange) {
        exchange.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        for ((name, data) in events) {
            if (name == "delta") Thread.sleep(DELTA_PAUSE_MILLIS)
            val text = "event: $name\n" + (data?.let { "data: ${json.toJson(it)}\n" } ?: "") + "\n"
            out.write(text.toByteArray(UTF_8))
            out.flush()
        }
    }
}

private const val MAX_PAGE = 200
private const val DELTA_PAUSE_MILLIS = 80L
private const val QUOTA_EXHAUSTED = "Дневной баланс и токен-кредиты исчерпаны."

private const val CONTINUATION = "И ещё о «%s»: история на этом не заканчивается."

private val REPLIES = listOf(
    "«%s» — понимаю. Расскажи об этом подробнее.",
    "Ты говоришь: «%s». Что было дальше?",
    "Интересно: «%s». Продолжай, я слушаю.",
)

/** A public character, or the caller's own one. */
fun character(state: State, call: Call): Character =
    state.characters.firstOrNull { it.id == call.param("char_id") && (it.isPublic || it.authorId == call.user.id) }
        ?: throw apiError(404, "character_not_found", "Character not found")

fun thread(state: State, call: Call): ChatThread =
    call.user.chats.getOrPut(character(state, call).id) { ChatThread() }

private fun lastReply(thread: ChatThread): ChatMessage =
    thread.messages.lastOrNull()?.takeIf { it.role == "model" && it.type == "text" }
        ?: throw apiError(400, "nothing_to_repeat", "No model response to repeat")

/** The response and whether it was stored already under the request's request_id. */
private fun send(state: State, call: Call, character: Character): Pair<Map<String, Any?>, Boolean> {
    val account = call.user
    val thread = account.chats.getOrPut(character.id) { ChatThread() }
    val text = call.string("message")?.trim().orEmpty()
    if (text.isEmpty()) throw apiError(422, "empty_message", "Empty message")
    val requestId = call.string("request_id")?.ifBlank { null }
    requestId?.let { thread.answers[it] }?.let { answer ->
        val user = thread.messages.firstOrNull { it.id == answer.userMessageId }
        val model = thread.messages.firstOrNull { it.id == answer.modelMessageId }
        if (user != null && model != null) return sendResponse(user, model) to true
    }
    val reply = replyTo(text, 0)
    charge(account, tokens(text) + tokens(reply))
    val now = state.now()
    val model = call.string("model_preference") ?: account.modelPreference
    val user = ChatMessage(state.newMessageId(), "user", text, now, inputTokens = tokens(text))
    val modelMessage = ChatMessage(
        state.newMessageId(), "model", reply, now, variants = mutableListOf(reply), model = model,
        inputTokens = tokens(text), outputTokens = tokens(reply),
    )
    thread.messages += listOf(user, modelMessage)
    requestId?.let { thread.answers[it] = ChatAnswer(user.id, modelMessage.id) }
    thread.updatedAt = now
    account.noteChatMessage(character.id, now)
    return sendResponse(user, modelMessage) to false
}

/** Today's quota first, then a prepaid request, then token credits; with none left, 402. */
private fun charge(account: Account, tokens: Int) {
    account.rollQuota()
    val limitReached = account.dailyLimit?.let { account.dailyUsed >= it } == true ||
        account.dailyTokenUsed >= account.dailyTokenBudget
    when {
        account.isUnlimited || !limitReached -> {
            account.dailyUsed++
            account.dailyTokenUsed += tokens
        }
        account.paidRequests > 0 -> account.paidRequests--
        account.paidTokenCredits > 0 -> account.paidTokenCredits = (account.paidTokenCredits - tokens).coerceAtLeast(0)
        else -> throw apiError(402, "quota_exhausted", QUOTA_EXHAUSTED)
    }
}

/** Variant n of the reply to [text]; the model messages are HTML, so the quoted text is escaped. */
private fun replyTo(text: String, variant: Int): String {
    val reply = REPLIES[variant % REPLIES.size].format(escapeHtml(text))
    return if (variant >= REPLIES.size) "$reply (${variant + 1})" else reply
}

private fun escapeHtml(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

private fun tokens(text: String): Int = (text.length / 4).coerceAtLeast(1)

/** The reply cut after every few words, as the stream's deltas. */
private fun chunks(reply: String): List<String> =
    Regex("""(\S+\s*){1,3}""").findAll(reply).map { it.value }.toList().ifEmpty { listOf(reply) }

/** ChatSendResponse. */
private fun sendResponse(user: ChatMessage?, model: ChatMessage): Map<String, Any?> = linkedMapOf(
    "status" to "ok",
    "reply" to model.content,
    "model_label" to model.model,
    "requested_model" to model.model,
    "actual_model" to model.model,
    "fallback_used" to false,
    "code" to null,
    "reply_variants" to model.variants,
    "reply_variant_index" to model.variantIndex,
    "debug_metadata" to debugMetadata(model),
    "user_message" to user?.let(::messageDto),
    "model_message" to messageDto(model),
)

/** ChatMessageDto: every field written, nulls included. */
fun messageDto(message: ChatMessage): Map<String, Any?> = linkedMapOf(
    "role" to message.role,
    "content" to message.content,
    "timestamp" to iso(message.timestamp),
    "message_type" to message.type,
    "media_url" to message.mediaUrl,
    "media_mime_type" to message.mediaMimeType,
    "media_model" to message.mediaModel,
    "reply_variants" to message.variants.ifEmpty { null },
    "reply_variant_index" to if (message.variants.isEmpty()) null else message.variantIndex,
    "debug_metadata" to debugMetadata(message),
    "message_id" to message.id,
)

/** ChatDebugMetadataDto of a generated message; null for the user's own. */
private fun debugMetadata(message: ChatMessage): Map<String, Any?>? = message.model?.let { model ->
    linkedMapOf(
        "provider" to "local",
        "model" to model,
        "key_fingerprint" to null,
        "finish_reason" to "stop",
        "estimated_input_tokens" to message.inputTokens,
        "estimated_output_tokens" to message.outputTokens,
        "prompt_tokens" to message.inputTokens,
        "output_tokens" to message.outputTokens,
        "thought_tokens" to 0,
        "total_tokens" to message.inputTokens + message.outputTokens,
        "requested_model" to model,
        "actual_model" to model,
        "fallback_used" to false,
    )
}
