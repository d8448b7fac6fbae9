/*
 * Builds the one OkHttp client and Retrofit API for the backend and keeps session credentials
 * bound to the API origin. Application interceptors run in the order they were added: auth sets
 * headers and the token, session expiry reacts to 401 and 403 responses, then logging, then the
 * generation timeout. The network interceptor strips credentials on every hop that leaves the
 * origin. Session endings and access problems are reported through AppSettings and
 * AppDataRepository.
 */
package ru.gallanor.tai.data.api

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.gallanor.tai.AccessIssue
import ru.gallanor.tai.AppSettings
import ru.gallanor.tai.BuildConfig
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.data.remote.AppDataRepository

object RetrofitClient {
    /**
     * Retrofit needs the trailing slash. Scheme, host and port here also define the only origin
     * that receives credentials. The system property tai.api.base.url overrides the build's address
     * (tests and local runs point it at the replacement server on this machine).
     */
    val BASE_URL: String = System.getProperty("tai.api.base.url") ?: BuildConfig.API_BASE_URL

    /**
     * While null, no stored token is sent, and 401 and 403 handling returns early because no
     * current session can match.
     */
    var sessionManager: SessionManager? = null

    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        val builder = original.newBuilder()
            .header("User-Agent", "TaiAndroidApp/${BuildConfig.VERSION_NAME}")
            .header("X-TAI-Android-Version-Code", BuildConfig.VERSION_CODE.toString())

        // A token already set on the request wins over the stored one.
        val requestToken = bearerToken(original)
        val token = requestToken ?: sessionManager?.getToken()
        if (token != null) {
            // The token is attached only for the API origin.
            val authToken = token.takeIf { isApiOrigin(original.url) }
            if (authToken != null) {
                builder.header("Authorization", "Bearer $authToken")
                builder.header("Cookie", "tai_session=$authToken")
            }
        }
        chain.proceed(builder.build())
    }

    /**
     * As a network interceptor it runs on each hop, including redirects, so a redirect to another
     * host loses the credential headers.
     */
    private val credentialBoundaryInterceptor = Interceptor { chain ->
        val request = chain.request()
        chain.proceed(
            if (isApiOrigin(request.url)) {
                request
            } else {
                // Credentials are stripped from every hop that leaves the API origin.
                request.newBuilder()
                    .removeHeader("Authorization")
                    .removeHeader("Cookie")
                    .build()
            }
        )
    }

    private val sessionExpiryInterceptor = Interceptor { chain ->
        val request = chain.request()
        val requestToken = bearerToken(request)
        // The token is read before proceeding, so the checks below compare it with the session
        // stored when the response arrives.
        val response = chain.proceed(request)
        if (response.code == 401 && requestToken != null) {
            // A late 401 for an old token, arriving after a new login, leaves the new session
            // alone.
            if (!isCurrentRequestSession(requestToken, sessionManager?.getToken())) return@Interceptor response
            // Only the session that made this request is ended.
            sessionManager?.logout()
            AppDataRepository.clear()
            AppSettings.isAdmin.value = false
            AppSettings.accessIssue.value = null
            AppSettings.sessionExpiredSignal.value += 1
        } else if (response.code == 403 && requestToken != null) {
            try {
                // peekBody reads at most 64 KiB without consuming the body, so the caller can
                // still read it. The expected shape is {"detail": {"code", "message", "reason"}}.
                val detail = JSONObject(response.peekBody(64 * 1024L).string()).optJSONObject("detail")
                val code = detail?.optString("code").orEmpty()
                if (code in setOf(
                        "account_banned",
                        "maintenance",
                        "tos_required",
                        "privacy_consent_required",
                        "date_of_birth_required",
                        "age_suspicious",
                    )
                ) {
                    if (!isCurrentRequestSession(requestToken, sessionManager?.getToken())) return@Interceptor response
                    // A blank message falls back to fixed text, and a blank reason becomes null.
                    AppSettings.accessIssue.value = AccessIssue(
                        code,
                        detail?.optString("message").orEmpty().ifBlank { "Доступ ограничен" },
                        detail?.optString("reason").orEmpty().ifBlank { null },
                    )
                    // Only a ban ends the session and clears data. The other codes keep the
                    // session but still raise the signal.
                    if (code == "account_banned") sessionManager?.logout()
                    if (code == "account_banned") {
                        AppDataRepository.clear()
                        AppSettings.isAdmin.value = false
                    }
                    AppSettings.sessionExpiredSignal.value += 1
                }
            } catch (e: Exception) {
                // An unreadable error body leaves the response as it is.
            }
        }
        response
    }

    /**
     * Chat send, continue, repeat and image or voice generation get a 10-minute read timeout
     * instead of 30 seconds. The regex must match the whole path, so "/api/v2/chat/abc/send"
     * matches and "/api/v2/chat/abc/send/x" does not.
     */
    private val generationTimeoutInterceptor = Interceptor { chain ->
        val longRunning = Regex("""/api/v2/chat/[^/]+/(send|continue|repeat|generate-image|generate-voice)""")
            .matches(chain.request().url.encodedPath)
        val call = if (longRunning) chain.withReadTimeout(10, TimeUnit.MINUTES) else chain
        call.proceed(chain.request())
    }

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Logging is off; credential headers are redacted should it be turned on.
        redactHeader("Authorization")
        redactHeader("Cookie")
        level = HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Auth must come before session expiry so that bearerToken finds the header auth added. The
     * call timeout still caps every call at 10 minutes.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(sessionExpiryInterceptor)
        .addInterceptor(loggingInterceptor)
        .addInterceptor(generationTimeoutInterceptor)
        .addNetworkInterceptor(credentialBoundaryInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()

    /**
     * Lazy, so Retrofit is built on first use with BASE_URL fixed at that point.
     */
    val api: TaiApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TaiApi::class.java)
    }

    fun getOkHttpClient(): OkHttpClient = okHttpClient

    internal fun isApiOrigin(url: HttpUrl): Boolean {
        val trusted = BASE_URL.toHttpUrl()
        return url.scheme == trusted.scheme &&
            url.host == trusted.host &&
            url.port == trusted.port
    }

    /**
     * A null or unparseable URL, another origin, or a path other than a 32-hex-character generated
     * image (png, jpg, webp, gif) or wav audio file gives an empty map. For example,
     * "/media/generated/rp_audio/<32 hex>.wav" on the API origin gets both headers.
     */
    fun mediaHeaders(url: String?): Map<String, String> {
        val parsed = runCatching { url?.toHttpUrl() }.getOrNull() ?: return emptyMap()
        if (!isApiOrigin(parsed) ||
            !parsed.encodedPath.matches(
                Regex("""/media/generated/(rp_images/[a-f0-9]{32}\.(png|jpg|webp|gif)|rp_audio/[a-f0-9]{32}\.wav)""")
            )
        ) {
            return emptyMap()
        }
        val token = sessionManager?.getToken() ?: return emptyMap()
        return mapOf(
            "Authorization" to "Bearer $token",
            "Cookie" to "tai_session=$token",
        )
    }

    /**
     * "Bearer abc" gives "abc". "Bearer " gives null, and so do "Basic x" and a missing header.
     */
    internal fun bearerToken(request: Request): String? {
        val value = request.header("Authorization") ?: return null
        if (!value.startsWith("Bearer ")) return null
        return value.removePrefix("Bearer ").ifBlank { null }
    }

    // True only when the request carried a token and it is the one stored now.
    internal fun isCurrentRequestSession(requestToken: String?, currentToken: String?): Boolean =
        requestToken != null && requestToken == currentToken
}
