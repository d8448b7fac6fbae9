/*
 * Stand-in for the app's backend, written from the app's own calls: static/app/version.json and
 * static/app/version-beta.json (AppVersionDto, read by data/remote/AppVersionRepository.kt and
 * update/UpdateManager.kt for the update check), and the APK files they name, served over HTTPS as
 * UpdateManager's download requires.
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.Executor
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** The app's own version (BuildConfig.VERSION_CODE / VERSION_NAME), used when a call names none. */
const val APP_VERSION_CODE = 97
const val APP_VERSION_NAME = "1.12.11"

private val USER_AGENT_VERSION = Regex("""TaiAndroidApp/(\S+)""")

fun Router.addAppRoutes(state: State) {
    // Until a test publishes a version, the announced one is the caller's own (from the headers the
    // app sends on every call), so the app finds itself up to date.
    get("static/app/version.json", Access.PUBLIC) { call ->
        versionDto(state.publishedVersion ?: run {
            val code = call.header("X-TAI-Android-Version-Code")?.toIntOrNull() ?: APP_VERSION_CODE
            val name = call.header("User-Agent")?.let { USER_AGENT_VERSION.find(it)?.groupValues?.get(1) } ?: APP_VERSION_NAME
            AppVersion(code, name, "", apkUrl(state, name))
        })
    }

    // Until a beta is published there is no beta channel: 404, which UpdateManager reads as such.
    get("static/app/version-beta.json", Access.PUBLIC) { _ ->
        versionDto(state.publishedBetaVersion ?: throw ApiError(404, "Not Found"))
    }
}

private fun versionDto(version: AppVersion) = linkedMapOf(
    "versionCode" to version.code,
    "versionName" to version.name,
    "apk_url" to version.apkUrl,
    "changelog" to version.changelog,
)

/** Where a version's APK is published: on the HTTPS port of [ApkServer], at the same host as the API. */
fun apkUrl(state: State, versionName: String): String = "${state.apkBaseUrl}static/app/tai-$versionName.apk"

/**
 * The APK files of the published versions, static/app/tai-NAME.apk from [dir] (the build makes one
 * there with aapt: pom.xml, scripts/update-apk.sh), over HTTPS on a second port of 127.0.0.1 with a
 * self-signed certificate made at start by the JDK's keytool. [trustStore] (PKCS12, [PASSWORD]) holds
 * that certificate for the clients that must trust it: the tests and the start command.
 */
class ApkServer(private val dir: File, executor: Executor) {
    private val tls: File = Files.createTempDirectory("tai-tls").toFile().apply { deleteOnExit() }
    val trustStore = File(tls, "trust.p12").apply { deleteOnExit() }
    private val https: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String = "https://127.0.0.1:${https.address.port}/"

    init {
        val keyStore = File(tls, "server.p12").apply { deleteOnExit() }
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", ALIAS,
            "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
            "-validity", "30", "-storetype", "PKCS12", "-keystore", keyStore.path,
            "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = keytool.inputStream.readBytes().toString(UTF_8)
        check(keytool.waitFor() == 0) { "keytool failed: $output" }
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry(ALIAS, keys.getCertificate(ALIAS))
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        https.executor = executor
        https.createContext("/static/app/") { exchange -> serve(exchange) }
    }

    fun start() = https.start()

    fun stop() = https.stop(0)

    private fun serve(exchange: HttpExchange) {
        try {
            val name = exchange.requestURI.path.removePrefix("/static/app/")
            val file = File(dir, name).takeIf { exchange.requestMethod == "GET" && APK_NAME.matches(name) && it.isFile }
            if (file == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                println("[tai-server] sending $name (${file.length()} bytes)")
                exchange.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(exchange.responseBody) }
            }
        } finally {
            exchange.close()
        }
    }

    companion object {
        const val PASSWORD = "tai-test"
        private const val ALIAS = "tai"
        private val APK_NAME = Regex("""tai-[0-9A-Za-z.\-]+\.apk""")
    }
}
