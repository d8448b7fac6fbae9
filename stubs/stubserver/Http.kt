/*
 * Stand-in for the app's backend, written from the app's own calls (data/api/TaiApi.kt): the small
 * router, request wrapper and JSON helpers that every route file of the replacement server uses.
 */
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

/**
 * Nulls are written out: the app decodes with Gson, which leaves Kotlin defaults unapplied, so every
 * field of a response DTO is sent, null ones included.
 */
val json: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** An HTTP error answered as {"detail": detail}, the shape util/ApiErrorMapper.kt reads. */
class ApiError(val status: Int, val detail: Any?) : RuntimeException("HTTP $status: $detail")

/** {"detail": {"code": code, "message": message, ...extra}}; extra carries e.g. reason or channels. */
fun apiError(status: Int, code: String, message: String, vararg extra: Pair<String, Any?>): ApiError =
    ApiError(status, linkedMapOf<String, Any?>("code" to code, "message" to message).apply { putAll(extra) })

/**
 * A handler's answer sent as these bytes with this Content-Type instead of as JSON (e.g. a stored image,
 * or the "lab" page).
 */
class RawBody(val contentType: String, val bytes: ByteArray)

fun invalid(field: String): ApiError = apiError(422, "validation_error", "Invalid field: $field")

/**
 * Who may call a route. PUBLIC needs no session. SESSION needs a known token and an account that is
 * neither banned nor shut out by maintenance. ACTIVE also needs onboarding done (access_state
 * "active"); the bootstrap and onboarding calls are SESSION so that a gated account can finish it.
 */
enum class Access { PUBLIC, SESSION, ACTIVE }

/** A route such as "api/v2/characters/{char_id}"; a {name} segment matches any one path segment. */
class Route(val method: String, pattern: String, val access: Access, val handler: (Call) -> Any?) {
    private val segments = pattern.split('/')

    fun match(path: List<String>): Map<String, String>? {
        if (path.size != segments.size) return null
        val params = mutableMapOf<String, String>()
        for ((pattern, actual) in segments.zip(path)) {
            if (pattern.startsWith("{") && pattern.endsWith("}")) {
                params[pattern.substring(1, pattern.length - 1)] = actual
            } else if (pattern != actual) {
                return null
            }
        }
        return params
    }
}

/** Routes are tried in the order they were added, so a fixed path must come before a {param} one. */
class Router {
    private val routes = mutableListOf<Route>()

    fun get(pattern: String, access: Access = Access.ACTIVE, handler: (Call) -> Any?) = add("GET", pattern, access, handler)
    fun post(pattern: String, access: Access = Access.ACTIVE, handler: (Call) -> Any?) = add("POST", pattern, access, handler)
    fun patch(pattern: String, access: Access = Access.ACTIVE, handler: (Call) -> Any?) = add("PATCH", pattern, access, handler)
    fun delete(pattern: String, access: Access = Access.ACTIVE, handler: (Call) -> Any?) = add("DELETE", pattern, access, handler)

    private fun add(method: String, pattern: String, access: Access, handler: (Call) -> Any?) {
        routes += Route(method, pattern, access, handler)
    }

    /** The route and its path parameters; 404 when no route has the path, 405 when none has the method. */
    fun find(method: String, path: List<String>): Pair<Route, Map<String, String>> {
        var pathKnown = false
        for (route in routes) {
            val params = route.match(path) ?: continue
            if (route.method == method) return route to params
            pathKnown = true
        }
        throw if (pathKnown) ApiError(405, "Method Not Allowed") else ApiError(404, "Not Found")
    }
}

/** One request as the route handlers see it. account is set once the token has been checked. */
class Call(val exchange: HttpExchange, val params: Map<String, String>) {
    var account: Account? = null

    val user: Account get() = account ?: throw IllegalStateException("route has no session")

    fun param(name: String): String = params.getValue(name)

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    val query: Map<String, String> by lazy {
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            decode(key) to decode(value)
        }
    }

    /** The session token: "Authorization: Bearer X" first, else the "tai_session" cookie. */
    val token: String? by lazy {
        header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }
            ?: exchange.requestHeaders["Cookie"].orEmpty()
                .flatMap { it.split(';') }
                .map { it.trim() }
                .firstOrNull { it.startsWith("tai_session=") }
                ?.removePrefix("tai_session=")
                ?.ifEmpty { null }
    }

    /** The JSON object body; an empty body reads as {}. */
    val body: JsonObject by lazy {
        val text = exchange.requestBody.readBytes().toString(UTF_8)
        if (text.isBlank()) {
            JsonObject()
        } else {
            runCatching { JsonParser.parseString(text).asJsonObject }
                .getOrElse { throw apiError(422, "validation_error", "Body must be a JSON object") }
        }
    }

    /** A string field of the body, or null when absent or JSON null. */
    fun string(name: String): String? = body.field(name)?.let {
        if (it.isJsonPrimitive) it.asString else throw invalid(name)
    }

    fun long(name: String): Long? = body.field(name)?.let {
        if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asLong else throw invalid(name)
    }

    /** A boolean field of the body, or null when absent, JSON null or not a boolean. */
    fun boolean(name: String): Boolean? = body.field(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

    fun requireString(name: String): String = string(name)?.takeIf { it.isNotBlank() } ?: throw invalid(name)

    private fun JsonObject.field(name: String): JsonElement? = get(name)?.takeUnless { it.isJsonNull }

    companion object {
        fun decode(text: String): String = URLDecoder.decode(text, UTF_8)
    }
}
