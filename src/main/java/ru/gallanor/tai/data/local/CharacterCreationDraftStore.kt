/*
 * Persists one character-creation draft per user id in a private preferences file, with each field
 * stored under a key prefixed with that user id. Until init has run, get returns an empty draft
 * and save and clear do nothing. Saving a draft that has no content deletes the user's keys
 * instead, so an emptied form leaves nothing stored.
 */
package ru.gallanor.tai.data.local

import android.content.Context
import android.content.SharedPreferences

object CharacterCreationDraftStore {
    private const val PREF_NAME = "tai_character_creation_drafts"

    @Volatile
    private var prefs: SharedPreferences? = null

    /**
     * Double-checked locking creates the preferences only once, and using the application context
     * avoids holding on to an activity.
     */
    fun init(context: Context) {
        if (prefs != null) return
        synchronized(this) {
            if (prefs == null) {
                prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            }
        }
    }

    fun get(userId: Long): CharacterCreationDraft {
        val current = prefs ?: return CharacterCreationDraft()
        val prefix = prefix(userId)
        return CharacterCreationDraft(
            name = current.getString(prefix + "name", null).orEmpty(),
            prompt = current.getString(prefix + "prompt", null).orEmpty(),
            startMessage = current.getString(prefix + "start_message", null).orEmpty(),
            bannerUri = current.getString(prefix + "banner_uri", null),
            tagIds = current.getString(prefix + "tag_ids", null).orEmpty()
                .split(',')
                .mapNotNull { it.toIntOrNull() }
                .distinct()
                .take(8),
            step = current.getInt(prefix + "step", 0).coerceIn(0, 5)
        )
    }

    fun save(userId: Long, draft: CharacterCreationDraft) {
        val current = prefs ?: return
        if (!draft.hasContent()) {
            clear(userId)
            return
        }
        val prefix = prefix(userId)
        current.edit().apply {
            remove(prefix + "id")
            putString(prefix + "name", draft.name)
            putString(prefix + "prompt", draft.prompt)
            putString(prefix + "start_message", draft.startMessage)
            putString(prefix + "tag_ids", draft.tagIds.joinToString(","))
            if (draft.bannerUri.isNullOrBlank()) remove(prefix + "banner_uri")
            else putString(prefix + "banner_uri", draft.bannerUri)
            putInt(prefix + "step", draft.step.coerceIn(0, 5))
            apply()
        }
    }

    fun clear(userId: Long) {
        val current = prefs ?: return
        val prefix = prefix(userId)
        current.edit().apply {
            // The trailing underscore in the prefix stops user 1 from matching user 12's keys.
            current.all.keys.filter { it.startsWith(prefix) }.forEach { remove(it) }
            apply()
        }
    }

    private fun prefix(userId: Long): String = "user_${userId}_"
}
