/*
 * Switches the app language: the tag is normalized once, saved through SessionManager and pushed
 * to AppSettings.language on every Android version, and then handed to the platform LocaleManager
 * only on Android 13 and later.
 */
package ru.gallanor.tai.ui.localization

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import ru.gallanor.tai.AppSettings
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.data.local.SessionManager.Companion.normalizeLanguage

fun setApplicationLanguage(context: Context, language: String) {
    val normalizedLanguage = normalizeLanguage(language)

    SessionManager(context.applicationContext).saveLanguage(normalizedLanguage)
    AppSettings.language.value = normalizedLanguage

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

    val localeManager = context.getSystemService(LocaleManager::class.java) ?: return
    val appLocales = LocaleList.forLanguageTags(normalizedLanguage)
    // Comparing the tag strings skips the system call when that locale is already applied.
    if (localeManager.applicationLocales.toLanguageTags() != appLocales.toLanguageTags()) {
        localeManager.applicationLocales = appLocales
    }
}
