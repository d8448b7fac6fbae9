/*
 * Keeps unsent chat text for each account and character in a private preferences file, along with
 * a request id tied to that text. The owner defaults to the session's user id, or -1 when there is
 * none, and get and save ignore owners of zero or below. Keys look like "account:7:character:abc",
 * and request keys add a "request:" prefix and an ":id" or ":text" suffix. Once completeRequest
 * removes that pair, the next requestId call issues a fresh UUID.
 */
package ru.gallanor.tai.data.local

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import ru.gallanor.tai.data.api.RetrofitClient

object ChatDraftStore {
    private const val PREF_NAME = "tai_chat_drafts"

    @Volatile
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs == null) {
            synchronized(this) {
                if (prefs == null) {
                    prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    // On first init, every key starting with "draft_" is removed.
                    prefs?.edit()?.apply {
                        prefs?.all?.keys
                            ?.filter { it.startsWith("draft_") }
                            ?.forEach { remove(it) }
                    }?.apply()
                }
            }
        }
    }

    fun currentOwner(): Long = RetrofitClient.sessionManager?.getUserId() ?: -1L

    @Synchronized
    fun requestId(characterId: String, text: String, owner: Long = currentOwner()): String {
        val prefix = "request:${key(characterId, owner)}"
        val existingId = prefs?.getString("$prefix:id", null)
        // The stored id is reused as long as the text is unchanged.
        if (existingId != null && prefs?.getString("$prefix:text", null) == text) return existingId
        return UUID.randomUUID().toString().also {
            // commit writes before returning, so the new id is stored before the caller uses it.
            prefs?.edit()
                ?.putString("$prefix:id", it)
                ?.putString("$prefix:text", text)
                ?.commit()
        }
    }

    fun completeRequest(characterId: String, owner: Long) {
        val prefix = "request:${key(characterId, owner)}"
        prefs?.edit()?.apply {
            remove("$prefix:id")
            remove("$prefix:text")
            apply()
        }
    }

    fun get(characterId: String, owner: Long = currentOwner()): String {
        if (owner <= 0L) return ""
        return prefs?.getString(key(characterId, owner), null) ?: ""
    }

    fun save(characterId: String, text: String, owner: Long = currentOwner()) {
        if (owner <= 0L) return
        prefs?.edit()?.apply {
            // Blank text deletes the key rather than storing whitespace.
            if (text.isBlank()) remove(key(characterId, owner)) else putString(key(characterId, owner), text)
            apply()
        }
    }

    fun clear(characterId: String, owner: Long = currentOwner()) {
        // Unlike get and save, clear does not check the owner.
        prefs?.edit()?.apply {
            remove(key(characterId, owner))
            apply()
        }
    }

    private fun key(characterId: String, owner: Long) = "account:$owner:character:$characterId"
}
