/*
 * Sends a chat message to the streaming endpoint on the IO dispatcher and reads the
 * server-sent-event reply line by line. Data lines build up until a blank line; the event name
 * then decides whether to pass a text delta or reset to onEvent, return the final response, or
 * throw HttpException. A 404 falls back to the plain non-streaming API call.
 */
package ru.gallanor.tai.data.remote

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import ru.gallanor.tai.data.api.ChatSendRequest
import ru.gallanor.tai.data.api.ChatSendResponse
import ru.gallanor.tai.data.api.RetrofitClient

/** Клиент потокового API v2: события delta/reset через onEvent, затем финальный JSON ответа. */
object ChatStreamClient {
    private val gson = Gson()
    /**
     * The read timeout limits silence between lines, while the ten-minute call timeout caps the
     * whole stream.
     */
    private val client = RetrofitClient.getOkHttpClient().newBuilder()
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()
    /**
     * The default keeps text empty when a delta has no text field, so that delta is skipped.
     */
    private data class StreamDelta(val text: String = "")

    suspend fun send(
        characterId: String,
        body: ChatSendRequest,
        token: String,
        onEvent: suspend (ChatStreamEvent) -> Unit = {},
    ): ChatSendResponse = withContext(Dispatchers.IO) {
        // Gives BASE_URL plus api/v2/chat/{characterId}/stream, with characterId added as one
        // encoded segment.
        val url = RetrofitClient.BASE_URL.toHttpUrl().newBuilder()
            .addPathSegments("api/v2/chat").addPathSegment(characterId).addPathSegment("stream")
            .build()
        val json = gson.toJson(body)
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            // 404: откат на обычный (не потоковый) запрос
            if (response.code == 404) return@withContext RetrofitClient.api.sendMessage(characterId, body, "Bearer $token")
            if (!response.isSuccessful) {
                val raw = response.body?.string().orEmpty()
                // Wraps the raw error body the same way Retrofit does, so callers handle both
                // paths alike.
                throw HttpException(retrofit2.Response.error<Any>(response.code,
                    raw.toResponseBody(null)))
            }
            val source = response.body?.source() ?: throw IOException("Пустой поток ответа")
            val data = StringBuilder()
            var event = ""
            while (true) {
                // A null line means the stream ended before complete or error, which counts as a
                // failure; trimming '\r' handles CRLF endings.
                val line = (source.readUtf8Line() ?: throw IOException("Соединение прервалось. Повтор безопасен: идентификатор отправки сохранён.")).trimEnd('\r')
                when {
                    line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                    line.startsWith("data:") -> {
                        // Several data lines are joined by newlines, e.g. "data: a" and "data: b"
                        // give "a\nb".
                        if (data.isNotEmpty()) data.append('\n')
                        data.append(line.removePrefix("data:").removePrefix(" "))
                    }
                    // Пустая строка завершает SSE-событие
                    line.isEmpty() -> {
                        if (event == "delta") {
                            // Malformed delta JSON or empty text is dropped without an event.
                            runCatching { gson.fromJson(data.toString(), StreamDelta::class.java)?.text }.getOrNull()
                                .orEmpty().takeIf { it.isNotEmpty() }?.let { onEvent(ChatStreamEvent.Delta(it)) }
                        }
                        if (event == "reset") onEvent(ChatStreamEvent.Reset)
                        if (event == "complete") return@withContext gson.fromJson(data.toString(),
                            ChatSendResponse::class.java)
                        if (event == "error") {
                            val error = JsonParser().parse(data.toString()).asJsonObject
                            // Missing status means 500, and missing detail wraps the whole object,
                            // e.g. {"status":429,"detail":"x"} becomes 429 with body
                            // {"detail":"x"}.
                            val code = error["status"]?.asInt ?: 500
                            val detail = error["detail"] ?: error
                            throw HttpException(retrofit2.Response.error<Any>(code,
                                """{"detail":$detail}""".toResponseBody(null)))
                        }
                        // Cleared after every event, so unknown event names are dropped.
                        data.setLength(0); event = ""
                    }
                }
            }
            // The loop ends only by return or throw.
            error("unreachable")
        }
    }
}
