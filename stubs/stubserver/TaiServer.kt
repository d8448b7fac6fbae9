/*
 * Stand-in for the app's backend: a small in-memory replacement server written from the app's own
 * calls (data/api/TaiApi.kt, RetrofitClient.kt). It listens on 127.0.0.1 only, keeps all state in
 * memory and computes every answer from the request and that state. Tests start it in their JVM and
 * set up accounts through the helpers below; `main` runs it alone.
 *
 * Auth: a session token from api/auth/verify-code, sent as "Authorization: Bearer <token>" (or the
 * "tai_session" cookie the app sends beside it). No or an unknown token → 401; a banned account →
 * 403 "account_banned" (with "reason"); maintenance → 403 "maintenance"; an account with onboarding
 * left → 403 with its access_state as the code, except on bootstrap, onboarding and presence.
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Clock
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TaiServer(port: Int = 0, random: Random = Random()) {
    val state = State(random, Clock.systemUTC())
    private val router = Router()
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { task ->
        Thread(task, "tai-server").apply { isDaemon = true }
    }
    private val apks = ApkServer(File("target/app-updates"), executor)

    /** "http://127.0.0.1:PORT/", with the trailing slash Retrofit needs. */
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/"

    /** The PKCS12 trust store (password ApkServer.PASSWORD) holding the certificate of the HTTPS port that serves APKs. */
    val trustStore: File get() = apks.trustStore

    init {
        seedCatalog(state)
        seedLab(state)
        router.addAuthRoutes(state)
        router.addAccountRoutes(state)
        router.addCatalogRoutes(state)
        router.addFavoriteRoutes(state)
        router.addOwnCharacterRoutes(state)
        router.addTagSuggestionRoutes(state)
        router.addPersonaRoutes(state)
        router.addAppRoutes(state)
        router.addRecentsRoutes(state)
        router.addSettingsRoutes(state)
        router.addChatRoutes(state)
        router.addServiceRoutes(state)
        router.addChatToolRoutes(state)
        router.addShopRoutes(state)
        router.addLabRoutes(state)
        router.addPushRoutes(state)
        state.apkBaseUrl = apks.baseUrl
        http.executor = executor
        http.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): TaiServer = apply {
        http.start()
        apks.start()
    }

    fun stop() {
        http.stop(0)
        apks.stop()
        executor.shutdownNow()
    }

    /** The last sign-in code issued for a username ("@" optional), as Telegram would have delivered it. */
    fun lastCode(username: String): String? = synchronized(state) {
        state.issuedCodes[State.normalizeUsername(username).lowercase()]
    }

    /** The account with this username, created (onboarded, active) if there is none yet. */
    fun account(username: String): Account = synchronized(state) {
        state.accountByName(username) ?: state.createAccount(username)
    }

    /** A session token for the account, as a finished sign-in would give (e.g. to seed SessionManager). */
    fun createSession(username: String): String = synchronized(state) {
        state.newToken().also { state.sessions[it] = account(username).id }
    }

    /** Announces a new app version at static/app/version.json (with [beta], at static/app/version-beta.json). */
    fun publishVersion(code: Int, name: String, changelog: String = "", beta: Boolean = false) {
        synchronized(state) {
            val version = AppVersion(code, name, changelog, apkUrl(state, name))
            if (beta) state.publishedBetaVersion = version else state.publishedVersion = version
        }
    }

    var maintenance: Boolean
        get() = synchronized(state) { state.maintenance }
        set(value) = synchronized(state) { state.maintenance = value }

    /** Run a change to the state under the server's lock, e.g. `server.update { it.tosVersion = "2.0" }`. */
    fun <T> update(change: (State) -> T): T = synchronized(state) { change(state) }

    private fun handle(exchange: HttpExchange) {
        try {
            val (status, body) = answer(exchange)
            synchronized(state) { logRequest(state, exchange.requestMethod, exchange.requestURI.rawPath, status) }
            if (body is EventStream) return body.send(exchange)
            val raw = body as? RawBody
            val bytes = raw?.bytes ?: json.toJson(body).toByteArray(UTF_8)
            val type = raw?.contentType ?: "application/json; charset=utf-8"
            exchange.responseHeaders.set("Content-Type", type)
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun answer(exchange: HttpExchange): Pair<Int, Any?> = try {
        val path = exchange.requestURI.rawPath.trim('/').split('/').map { Call.decode(it.replace("+", "%2B")) }
        val (route, params) = router.find(exchange.requestMethod, path)
        val call = Call(exchange, params)
        200 to synchronized(state) {
            authorize(call, route.access)
            route.handler(call)
        }
    } catch (e: ApiError) {
        e.status to linkedMapOf("detail" to e.detail)
    } catch (e: Exception) {
        System.err.println("[tai-server] ${exchange.requestMethod} ${exchange.requestURI}: $e")
        500 to linkedMapOf("detail" to "Internal Server Error")
    }

    private fun authorize(call: Call, access: Access) {
        if (access == Access.PUBLIC) return
        val account = call.token?.let { state.sessions[it] }?.let { state.accountById(it) }
            ?: throw apiError(401, "not_authenticated", "Not authenticated")
        call.account = account
        if (account.banned) {
            throw apiError(403, "account_banned", "Аккаунт заблокирован.", "reason" to account.banReason)
        }
        if (state.maintenance) {
            throw apiError(403, "maintenance", "Идут технические работы. Попробуйте позже.")
        }
        if (access == Access.ACTIVE) {
            val gate = account.accessState
            if (gate != "active") throw apiError(403, gate, GATE_MESSAGES.getValue(gate))
        }
    }

    companion object {
        /** The texts AccessStateRefresher shows for the same states; the app shows detail.message as is. */
        private val GATE_MESSAGES = mapOf(
            "tos_required" to "Перед продолжением необходимо принять условия использования.",
            "privacy_consent_required" to "Перед продолжением необходимо подтвердить согласие на обработку персональных данных.",
            "date_of_birth_required" to "Перед продолжением необходимо указать дату рождения.",
            "age_suspicious" to "Необходимо подтвердить возраст.",
        )
    }
}

/** Runs the server alone: `TaiServer [port]` (default 8080), until the process is stopped. */
fun main(args: Array<String>) {
    val server = TaiServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("[tai-server] listening on ${server.baseUrl}, APKs on ${apkUrl(server.state, "NAME")}")
    Thread.currentThread().join()
}
