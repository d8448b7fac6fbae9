/*
 * Keeps the signed-in session and the app's appearance and per-user settings in one private
 * SharedPreferences file. Before the session token is written, it is encrypted with an AES-GCM key
 * held in the Android Keystore. getToken decrypts it on each read and moves a plaintext value from
 * LEGACY_KEY_TOKEN into the encrypted key. If decryption or that move throws, getToken wipes the
 * session. The access-state and admin caches are keyed by the stored user id and do nothing until
 * saveSession has stored a positive id, while appearance values pass through allow-lists with
 * fixed fallbacks.
 */
package ru.gallanor.tai.data.local

import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

class SessionManager(context: Context) {
    /**
     * Only the application context is kept, so holding this instance never keeps the passed
     * Activity alive.
     */
    private val applicationContext = context.applicationContext
    private val prefs: SharedPreferences = applicationContext
        .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * The encrypted token is written and the plaintext key removed in the same edit, so a later
     * getToken never sees both. If encryptToken throws, the edit is never applied and nothing is
     * stored.
     */
    @Synchronized
    fun saveSession(token: String, userId: Long, username: String) {
        prefs.edit().apply {
            putString(KEY_ENCRYPTED_TOKEN, encryptToken(token))
            remove(LEGACY_KEY_TOKEN)
            putLong(KEY_USER_ID, userId)
            putString(KEY_USERNAME, username)
            apply()
        }
    }

    @Synchronized
    fun getToken(): String? {
        // A token that can no longer be decrypted invalidates the whole session.
        prefs.getString(KEY_ENCRYPTED_TOKEN, null)?.let { encryptedToken ->
            return runCatching { decryptToken(encryptedToken) }
                .getOrElse {
                    // Clearing also removes the user id and username, so isLoggedIn turns false
                    // and the per-user caches stop resolving to a user.
                    clearSession()
                    null
                }
        }

        // Migrate a plaintext token stored by older versions to the encrypted form.
        val legacyToken = prefs.getString(LEGACY_KEY_TOKEN, null) ?: return null
        // If encryption fails here, the session is cleared and null is returned, so the plaintext
        // token is dropped rather than kept.
        return runCatching {
            prefs.edit().apply {
                putString(KEY_ENCRYPTED_TOKEN, encryptToken(legacyToken))
                remove(LEGACY_KEY_TOKEN)
                apply()
            }
            // The plaintext read above is returned. The next call finds the encrypted key and
            // takes the first branch instead.
            legacyToken
        }.getOrElse {
            clearSession()
            null
        }
    }

    /**
     * The monitor is reentrant, so getToken runs under the same lock. Because of that, a
     * synchronized saveSession or clearSession cannot change the token or the id between the two
     * reads.
     */
    @Synchronized
    fun identity(): Identity = Identity(
        token = getToken(),
        userId = getUserId(),
    )

    /**
     * -1 marks "no user stored". The access and admin caches treat any id <= 0 as absent.
     */
    fun getUserId(): Long = prefs.getLong(KEY_USER_ID, -1)
    val betaUpdatesEnabled: Boolean get() = prefs.getBoolean(KEY_BETA_UPDATES_ENABLED, false)
    fun getUsername(): String? = prefs.getString(KEY_USERNAME, null)
    /**
     * This goes through getToken, so it can decrypt, migrate or clear the session as a side
     * effect.
     */
    fun isLoggedIn(): Boolean = getToken() != null

    /**
     * For user 42 the state is read from "access_state_42" and the time from
     * "access_checked_at_42". A missing user, a state outside CACHEABLE_ACCESS_STATES or a
     * timestamp <= 0 all yield null.
     */
    fun getCachedAccessState(): CachedAccessState? {
        val userId = getUserId()
        if (userId <= 0) return null
        val state = prefs.getString("$KEY_ACCESS_STATE_PREFIX$userId", null) ?: return null
        if (state !in CACHEABLE_ACCESS_STATES) return null
        val checkedAtMillis = prefs.getLong("$KEY_ACCESS_CHECKED_AT_PREFIX$userId", 0L)
        if (checkedAtMillis <= 0L) return null
        return CachedAccessState(state, checkedAtMillis)
    }

    /**
     * States outside the cacheable set and a missing user are ignored without error. By default
     * the check time is the current wall-clock time.
     */
    fun saveCachedAccessState(state: String, checkedAtMillis: Long = System.currentTimeMillis()) {
        if (state !in CACHEABLE_ACCESS_STATES) return
        val userId = getUserId()
        if (userId <= 0) return
        prefs.edit().apply {
            putString("$KEY_ACCESS_STATE_PREFIX$userId", state)
            putLong("$KEY_ACCESS_CHECKED_AT_PREFIX$userId", checkedAtMillis)
            apply()
        }
    }

    /**
     * The contains check separates "never cached" (null) from a cached false.
     */
    fun getCachedAdminStatus(): Boolean? {
        val userId = getUserId()
        if (userId <= 0) return null
        val key = "$KEY_ADMIN_STATUS_PREFIX$userId"
        return if (prefs.contains(key)) prefs.getBoolean(key, false) else null
    }

    fun saveCachedAdminStatus(isAdmin: Boolean) {
        val userId = getUserId()
        if (userId <= 0) return
        prefs.edit().putBoolean("$KEY_ADMIN_STATUS_PREFIX$userId", isAdmin).apply()
    }

    /**
     * With no valid cache the check is always due. Otherwise it compares elapsed time: checked at
     * 1000, now 61000, interval 60000 gives 60000 >= 60000, so due. A check time after now gives a
     * negative difference and is not due.
     */
    fun isAccessCheckDue(
        intervalMillis: Long,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        val cachedState = getCachedAccessState() ?: return true
        return nowMillis - cachedState.checkedAtMillis >= intervalMillis
    }

    fun saveTheme(theme: String) {
        prefs.edit().putString(KEY_THEME, theme).apply()
    }
    fun getTheme(): String = prefs.getString(KEY_THEME, "system") ?: "system"

    fun saveUseMonetColors(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_USE_MONET_COLORS, enabled).apply()
    }
    fun getUseMonetColors(): Boolean = prefs.getBoolean(KEY_USE_MONET_COLORS, false)

    fun saveAccentColor(accent: String) {
        prefs.edit()
            .putString(KEY_ACCENT_COLOR, normalizeAccentColor(accent))
            .apply()
    }

    /**
     * Both the stored value and the "blue" default go through the same normalization as
     * saveAccentColor.
     */
    fun getAccentColor(): String =
        normalizeAccentColor(prefs.getString(KEY_ACCENT_COLOR, "blue"))

    private fun normalizeAccentColor(value: String?): String = normalizeAppAccent(value)

    fun saveChatFontSize(fontSize: String) {
        prefs.edit().putString(KEY_CHAT_FONT_SIZE, fontSize).apply()
    }
    fun getChatFontSize(): String = prefs.getString(KEY_CHAT_FONT_SIZE, "standard") ?: "standard"

    /**
     * Any name outside the three allowed ones is stored as "system".
     */
    fun saveFontFamily(fontFamily: String) {
        val normalized = fontFamily.takeIf {
            it in setOf("system", "roboto", "modern_sans_serif_7")
        } ?: "system"
        prefs.edit().putString(KEY_FONT_FAMILY, normalized).apply()
    }
    /**
     * The allow-list is checked again on read, so any stored value outside it still yields
     * "system".
     */
    fun getFontFamily(): String {
        val saved = prefs.getString(KEY_FONT_FAMILY, "system")
        return saved?.takeIf {
            it in setOf("system", "roboto", "modern_sans_serif_7")
        } ?: "system"
    }

    fun saveChatBackdropEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CHAT_BACKDROP_ENABLED, enabled).apply()
    }
    fun getChatBackdropEnabled(): Boolean =
        prefs.getBoolean(KEY_CHAT_BACKDROP_ENABLED, true)

    fun saveInterfaceStyle(style: String) {
        val normalized = style.takeIf { it in setOf("classic", "fresh") } ?: "classic"
        prefs.edit().putString(KEY_INTERFACE_STYLE, normalized).apply()
    }

    /**
     * Reads repeat the save-side check, so anything other than "classic" or "fresh" comes back as
     * "classic".
     */
    fun getInterfaceStyle(): String = prefs.getString(KEY_INTERFACE_STYLE, "classic")
        ?.takeIf { it in setOf("classic", "fresh") }
        ?: "classic"

    fun saveBottomNavigationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BOTTOM_NAVIGATION_ENABLED, enabled).apply()
    }

    fun getBottomNavigationEnabled(): Boolean =
        prefs.getBoolean(KEY_BOTTOM_NAVIGATION_ENABLED, true)

    fun saveBottomNavigationStyle(style: String) {
        // Unknown values fall back to "expressive" here, unlike interface style, which falls back
        // to "classic".
        val normalized = style.takeIf { it in setOf("classic", "expressive") } ?: "expressive"
        prefs.edit().putString(KEY_BOTTOM_NAVIGATION_STYLE, normalized).apply()
    }

    fun getBottomNavigationStyle(): String =
        prefs.getString(KEY_BOTTOM_NAVIGATION_STYLE, "expressive")
            ?.takeIf { it in setOf("classic", "expressive") }
            ?: "expressive"

    fun saveSideDrawerEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SIDE_DRAWER_ENABLED, enabled).apply()
    }

    fun getSideDrawerEnabled(): Boolean =
        prefs.getBoolean(KEY_SIDE_DRAWER_ENABLED, true)

    fun saveGlassStyle(style: String) {
        prefs.edit().putString(KEY_GLASS_STYLE, normalizeGlassStyle(style)).apply()
    }
    fun getGlassStyle(): String = normalizeGlassStyle(prefs.getString(KEY_GLASS_STYLE, "liquid"))

    /**
     * Shared by save and read, so an unknown style is stored and returned as "liquid".
     */
    private fun normalizeGlassStyle(value: String?): String =
        value?.takeIf { it in setOf("liquid", "material", "solid") } ?: "liquid"

    fun saveReduceVisualEffects(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_REDUCE_VISUAL_EFFECTS, enabled).apply()
    }
    fun getReduceVisualEffects(): Boolean = prefs.getBoolean(KEY_REDUCE_VISUAL_EFFECTS, false)

    /**
     * Only "mono" is kept. Every other input, "color" included, is stored as "color".
     */
    fun saveIconColorStyle(style: String) {
        prefs.edit().putString(KEY_ICON_COLOR_STYLE, style.takeIf { it == "mono" } ?: "color").apply()
    }
    fun getIconColorStyle(): String = prefs.getString(KEY_ICON_COLOR_STYLE, "color")?.takeIf { it == "mono" } ?: "color"

    fun saveIconDepth(depth: String) {
        prefs.edit().putString(KEY_ICON_DEPTH, normalizeIconDepth(depth)).apply()
    }
    fun getIconDepth(): String = normalizeIconDepth(prefs.getString(KEY_ICON_DEPTH, "standard"))

    /**
     * Shared by save and read. Values other than "flat", "standard" or "deep" become "standard".
     */
    private fun normalizeIconDepth(value: String?): String =
        value?.takeIf { it in setOf("flat", "standard", "deep") } ?: "standard"

    /**
     * "EN" is stored as "en", while "de" is stored as "ru", because unsupported codes fall back to
     * Russian.
     */
    fun saveLanguage(language: String) {
        prefs.edit().putString(KEY_LANGUAGE, normalizeLanguage(language)).apply()
    }

    /**
     * Resolution order: the system per-app locale on API 33+ if it is supported, then the saved
     * value, then the device default. With a device locale "de" and nothing saved, the result is
     * "ru".
     */
    fun getLanguage(): String {
        // Per-app locale set through the system takes precedence on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // An unsupported per-app locale falls through to the saved value instead of being
            // normalized to "ru".
            applicationContext.getSystemService(LocaleManager::class.java)
                ?.applicationLocales
                ?.takeUnless { it.isEmpty }
                ?.get(0)
                ?.language
                ?.takeIf { it in SUPPORTED_LANGUAGES }
                ?.let { return it }
        }

        val saved = prefs.getString(KEY_LANGUAGE, null)
            ?.takeIf { it in SUPPORTED_LANGUAGES }

        return saved ?: normalizeLanguage(Locale.getDefault().language)
    }

    /**
     * The key includes the user id even when none is stored, e.g. "home_hero_dismissed_-1", so the
     * flag is kept per user.
     */
    fun isHomeHeroDismissed(): Boolean =
        prefs.getBoolean("${KEY_HOME_HERO_DISMISSED}_${getUserId()}", false)

    fun dismissHomeHero() {
        prefs.edit().putBoolean("${KEY_HOME_HERO_DISMISSED}_${getUserId()}", true).apply()
    }

    /**
     * For user 42 and version 57 the key is "whats_new_dismissed_42_57", so each version must be
     * dismissed separately.
     */
    fun isWhatsNewDismissed(versionCode: Int): Boolean =
        prefs.getBoolean(
            KEY_WHATS_NEW_DISMISSED_PREFIX + getUserId() + "_${versionCode}",
            false,
        )

    fun dismissWhatsNew(versionCode: Int) {
        prefs.edit()
            .putBoolean(KEY_WHATS_NEW_DISMISSED_PREFIX + getUserId() + "_$versionCode", true)
            .apply()
    }

    /**
     * Only the token, user id and username go. Appearance settings and the per-user caches stay
     * under the old id.
     */
    fun logout() {
        clearSession()
    }

    @Synchronized
    private fun clearSession() {
        prefs.edit().apply {
            remove(KEY_ENCRYPTED_TOKEN)
            remove(LEGACY_KEY_TOKEN)
            remove(KEY_USER_ID)
            remove(KEY_USERNAME)
            apply()
        }
    }

    /**
     * Snapshot returned by identity(). The token is null when nothing can be decrypted, and userId
     * is -1 when no user is stored.
     */
    data class Identity(
        val token: String?,
        val userId: Long,
    )

    // Stored as "<base64 IV>:<base64 ciphertext>".
    private fun encryptToken(token: String): String {
        /**
         * The key requires randomized encryption, so init picks a fresh random IV, which is read
         * back and stored next to the ciphertext. doFinal appends the GCM tag to the ciphertext.
         * The Base64 alphabet has no ':', so the separator is unambiguous.
         */
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val encrypted = Base64.encodeToString(
            cipher.doFinal(token.toByteArray(Charsets.UTF_8)),
            Base64.NO_WRAP,
        )
        return "$iv$TOKEN_SEPARATOR$encrypted"
    }

    private fun decryptToken(value: String): String {
        // Splitting with limit 2 yields the IV and the ciphertext. A missing separator fails
        // require, and getToken turns that into a cleared session.
        val parts = value.split(TOKEN_SEPARATOR, limit = 2)
        require(parts.size == 2) { "Invalid encrypted token" }

        val cipher = Cipher.getInstance(TRANSFORMATION)
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
        // The IV stored at encryption time must be supplied here, with a 128-bit tag length.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateSecretKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv),
        )
        // A changed ciphertext, IV or key makes doFinal throw. getToken catches that and clears
        // the session.
        return cipher.doFinal(encrypted).toString(Charsets.UTF_8)
    }

    /**
     * Synchronized so two concurrent first calls cannot both generate a key under the alias.
     * load(null) is how the AndroidKeyStore provider is opened.
     */
    @Synchronized
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existingKey != null) return existingKey

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE_PROVIDER,
        )
        // The key is restricted to GCM without padding and forbids caller-chosen IVs on
        // encryption. If the alias holds no key, a new one is made, tokens encrypted under a
        // previous key no longer decrypt, and the session is cleared.
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return keyGenerator.generateKey()
    }

    companion object {
        private const val PREF_NAME = "tai_session_prefs"
        private const val LEGACY_KEY_TOKEN = "session_token"
        private const val KEY_ENCRYPTED_TOKEN = "encrypted_session_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_LANGUAGE = "app_language"
        private const val KEY_THEME = "app_theme"
        private const val KEY_USE_MONET_COLORS = "use_monet_colors"
        private const val KEY_CHAT_FONT_SIZE = "chat_font_size"
        private const val KEY_FONT_FAMILY = "font_family"
        private const val KEY_CHAT_BACKDROP_ENABLED = "chat_backdrop_enabled"
        private const val KEY_ACCENT_COLOR = "accent_color"
        private const val KEY_INTERFACE_STYLE = "interface_style"
        private const val KEY_BOTTOM_NAVIGATION_ENABLED = "bottom_navigation_enabled"
        private const val KEY_BOTTOM_NAVIGATION_STYLE = "bottom_navigation_style"
        private const val KEY_SIDE_DRAWER_ENABLED = "side_drawer_enabled"
        private const val KEY_GLASS_STYLE = "glass_style"
        private const val KEY_REDUCE_VISUAL_EFFECTS = "reduce_visual_effects"
        private const val KEY_ICON_COLOR_STYLE = "icon_color_style"
        private const val KEY_ICON_DEPTH = "icon_depth"
        private const val KEY_BETA_UPDATES_ENABLED = "beta_updates_enabled"
        private const val KEY_HOME_HERO_DISMISSED = "home_hero_dismissed"
        private const val KEY_WHATS_NEW_DISMISSED_PREFIX = "whats_new_dismissed_"
        private const val KEY_ACCESS_STATE_PREFIX = "access_state_"
        private const val KEY_ACCESS_CHECKED_AT_PREFIX = "access_checked_at_"
        private const val KEY_ADMIN_STATUS_PREFIX = "admin_status_"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "tai_session_aes_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_LENGTH_BITS = 128
        private const val TOKEN_SEPARATOR = ":"
        private val SUPPORTED_LANGUAGES = setOf("ru", "en", "be")

        /**
         * Lower-cases with the root locale so the result does not depend on the device locale,
         * then falls back to "ru" for anything unsupported.
         */
        fun normalizeLanguage(language: String): String =
            language.lowercase(Locale.ROOT).takeIf { it in SUPPORTED_LANGUAGES } ?: "ru"
        /**
         * Only these states are written to or returned from the access cache. Any other state is
         * dropped on both save and read.
         */
        private val CACHEABLE_ACCESS_STATES = setOf(
            "active",
            "tos_required",
            "privacy_consent_required",
            "date_of_birth_required",
        )
    }
}
