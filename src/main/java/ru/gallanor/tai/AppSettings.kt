/*
 * Holds app-wide settings and signals as Compose state in one process-wide object, so composables
 * that read a field recompose when it is set. Most options are plain strings whose expected values
 * appear only in inline comments, and nothing here checks them.
 */
package ru.gallanor.tai

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import ru.gallanor.tai.update.UpdateInfo

object AppSettings {
    var isAdmin: MutableState<Boolean> = mutableStateOf(false)

    // UI Options
    var language: MutableState<String> = mutableStateOf("ru")
    var themeMode: MutableState<String> = mutableStateOf("system")
    var useMonetColors: MutableState<Boolean> = mutableStateOf(false) // Material You / Dynamic Colors
    var accentColor: MutableState<String> = mutableStateOf("blue")
    var chatFontSizePreset: MutableState<String> = mutableStateOf("standard")
    var fontFamilyMode: MutableState<String> = mutableStateOf("system")
    var chatBackdropEnabled: MutableState<Boolean> = mutableStateOf(true)
    var interfaceStyle: MutableState<String> = mutableStateOf("classic") // classic, fresh
    /**
     * Nothing here stops both navigation flags from becoming false. The canToggle functions in
     * AppSettingsKt allow one to be switched off only while the other stays on.
     */
    var bottomNavigationEnabled: MutableState<Boolean> = mutableStateOf(true)
    var bottomNavigationStyle: MutableState<String> = mutableStateOf("expressive")
    var sideDrawerEnabled: MutableState<Boolean> = mutableStateOf(true)
    var glassStyle: MutableState<String> = mutableStateOf("liquid") // liquid, material, solid
    var reduceVisualEffects: MutableState<Boolean> = mutableStateOf(false)
    var iconColorStyle: MutableState<String> = mutableStateOf("color") // color, mono
    var iconDepth: MutableState<String> = mutableStateOf("standard") // flat, standard, deep
    var pendingUpdate: MutableState<UpdateInfo?> = mutableStateOf<UpdateInfo?>(null)
    /**
     * This is an int rather than a flag, so each increment is a new value even after earlier
     * signals.
     */
    var sessionExpiredSignal: MutableIntState = mutableIntStateOf(0)
    var accessIssue: MutableState<AccessIssue?> = mutableStateOf<AccessIssue?>(null)
}
