/*
 * Runs chat send requests with at most one active request per key built from draft owner, session
 * token and character, and exposes each request's streamed text. sendStreaming builds the key and
 * reuses an active request for it. Otherwise it starts a lazy async job on a shared IO scope,
 * gathers stream events into a buffer, and publishes that buffer to a per-key StateFlow. pending
 * and stream rebuild the key from the current identity's user id, so they only find requests whose
 * owner is that user.
 */
package ru.gallanor.tai.data.remote

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.gallanor.tai.data.api.ChatSendResponse
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.local.ChatDraftStore

/**
 * Keeps chat generation tied to the session/user/character that started it.
 */
object ChatSendCoordinator {
    /**
     * SupervisorJob keeps one failed request from cancelling the scope's other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inFlight = ConcurrentHashMap<String, Deferred<ChatSendResponse>>()
    private val liveText = ConcurrentHashMap<String, MutableStateFlow<String?>>()
    private const val STREAM_PUBLISH_MIN_CHARS = 48
    /**
     * 80,000,000 ns is 80 ms.
     */
    private const val STREAM_PUBLISH_MAX_INTERVAL_NANOS = 80_000_000L

    /**
     * Adapts a non-streaming request by ignoring the stream callback, then reenters the same
     * object monitor in sendStreaming.
     */
    @Synchronized
    fun send(
        characterId: String,
        draft: String?,
        owner: Long = ChatDraftStore.currentOwner(),
        request: suspend (String) -> ChatSendResponse
    ): Deferred<ChatSendResponse> = sendStreaming(characterId, draft, owner) { token, _ ->
        request(token)
    }

    @Synchronized
    fun sendStreaming(
        characterId: String,
        draft: String?,
        owner: Long = ChatDraftStore.currentOwner(),
        request: suspend (String, suspend (ChatStreamEvent) -> Unit) -> ChatSendResponse
    ): Deferred<ChatSendResponse> {
        val manager = RetrofitClient.sessionManager
        val identity = manager?.identity()
        val token = identity?.token.orEmpty()
        // Owner 7, token "abc" and character "c1" give "7:abc:c1"; without an identity the token
        // part is empty.
        val key = "$owner:$token:$characterId"
        // A second call while the job is active gets the same job, and its own draft and request
        // are dropped.
        inFlight[key]?.takeIf(Deferred<ChatSendResponse>::isActive)?.let { return it }
        val liveFlow = MutableStateFlow<String?>(null).also { liveText[key] = it }
        val streamText = StringBuilder()
        var publishedLength = 0
        var lastPublishedAt = 0L

        fun publishStream(force: Boolean = false) {
            val now = System.nanoTime()
            // Example: if 10 chars are published and the buffer holds 50, the gap is 40, below 48,
            // so nothing is published unless 80 ms have passed.
            val changedEnough = publishedLength == 0 ||
                    streamText.length - publishedLength >= STREAM_PUBLISH_MIN_CHARS ||
                    now - lastPublishedAt >= STREAM_PUBLISH_MAX_INTERVAL_NANOS
            if (!force && !changedEnough) return
            liveFlow.value = streamText.toString()
            publishedLength = streamText.length
            lastPublishedAt = now
        }

        fun applyStreamEvent(event: ChatStreamEvent) {
            when (event) {
                // Zeroing publishedLength makes the next delta publish at once.
                ChatStreamEvent.Reset -> {
                    streamText.setLength(0)
                    publishedLength = 0
                    lastPublishedAt = 0L
                    liveFlow.value = ""
                }
                is ChatStreamEvent.Delta -> {
                    streamText.append(event.text)
                    publishStream()
                }
            }
        }

        // LAZY start lets the job be registered and its completion handler attached before the
        // body runs at start().
        val deferred = scope.async(start = CoroutineStart.LAZY) {
            try {
                // A CancellationException ends the deferred as cancelled, and the catch below
                // still saves the draft.
                if (identity == null || identity.userId != owner || token.isBlank() ||
                    token != RetrofitClient.sessionManager?.getToken()) {
                    throw CancellationException("Session changed")
                }
                val response = request(token, ::applyStreamEvent)
                // Force publishes any tail held back by the throttle.
                if (streamText.isNotEmpty()) publishStream(force = true)
                if (token != RetrofitClient.sessionManager?.getToken()) throw CancellationException("Session changed")
                if (response.status != "ok" && draft != null) {
                    ChatDraftStore.save(characterId, draft, owner)
                }
                if (response.status == "ok" && draft != null) {
                    ChatDraftStore.completeRequest(characterId, owner)
                }
                response
            } catch (e: Throwable) {
                // On any failure the draft is stored again before rethrowing.
                if (draft != null) ChatDraftStore.save(characterId, draft, owner)
                throw e
            }
        }
        inFlight[key] = deferred
        deferred.invokeOnCompletion {
            // Two-argument remove deletes only these exact entries, so a newer job registered
            // under the same key is kept.
            inFlight.remove(key, deferred)
            liveText.remove(key, liveFlow)
        }
        deferred.start()
        return deferred
    }

    fun pending(characterId: String): Deferred<ChatSendResponse>? {
        val identity = RetrofitClient.sessionManager?.identity() ?: return null
        return inFlight["${identity.userId}:${identity.token.orEmpty()}:$characterId"]
            ?.takeIf { it.isActive }
    }

    fun stream(characterId: String): StateFlow<String?>? {
        val identity = RetrofitClient.sessionManager?.identity() ?: return null
        return liveText["${identity.userId}:${identity.token.orEmpty()}:$characterId"]?.asStateFlow()
    }
}
