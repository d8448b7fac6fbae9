/*
 * Builds the top-level settings screen: an identity header, three grouped sections of setting
 * rows, and a logout button. The caller supplies navigation callbacks, and every category row
 * reports its destination through onOpenCategory with a SettingsCategory value. The header name
 * prefers the account profile's username and otherwise uses the username argument.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import ru.gallanor.tai.data.local.AccountProfile
import ru.gallanor.tai.ui.components.TaiAccountAvatar
import ru.gallanor.tai.ui.components.TaiDeviceLinkApproval
import ru.gallanor.tai.ui.components.TaiGroupedSection
import ru.gallanor.tai.ui.components.TaiIdentityHeader
import ru.gallanor.tai.ui.components.TaiLoginPrivacyControl
import ru.gallanor.tai.ui.components.TaiSegmentPosition
import ru.gallanor.tai.ui.components.TaiSettingsRow
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.util.formatTid

/**
 * Children are emitted directly, with no layout wrapper of its own, so the caller's container
 * decides how the header, sections and button are arranged.
 */
@Composable
fun SettingsOverview(
    username: String,
    onOpenCategory: (SettingsCategory) -> Unit,
    onOpenProfile: () -> Unit,
    onOpenApiKeys: () -> Unit,
    onOpenAdmin: () -> Unit,
    isAdmin: Boolean,
    onLogout: () -> Unit,
    accountProfile: AccountProfile? = null
) {
    // Prefer the profile's own name when it is set and not blank
    val displayName = accountProfile?.username?.takeIf { it.isNotBlank() } ?: username
    // The whole header is clickable and calls onOpenProfile, the same callback as the first row
    // below.
    TaiIdentityHeader(
        name = displayName,
        subtitle = formatTid(accountProfile?.profileId),
        avatar = { TaiAccountAvatar(displayName, accountProfile?.avatarUrl) },
        modifier = Modifier.clickable(onClickLabel = tr("Профиль"), onClick = onOpenProfile)
    )

    // Each row's TaiSegmentPosition must match its place in the section (First, Middle, Last), so
    // adding or removing a row means adjusting its neighbours' positions too.
    TaiGroupedSection {
        TaiSettingsRow(Icons.Default.AccountCircle, "Профиль", "Аккаунт, баланс и награды", onClick = onOpenProfile, position = TaiSegmentPosition.First)
        // remember keyed on onOpenCategory keeps one lambda instance across recompositions until
        // the callback itself changes; the direct callbacks such as onOpenProfile need no
        // wrapping.
        TaiSettingsRow(Icons.Default.Tune, "Чат и ответы", "Генерация, длина ответа и размер текста", onClick = remember(onOpenCategory) { { onOpenCategory(SettingsCategory.CHAT) } }, position = TaiSegmentPosition.Last)
    }

    TaiGroupedSection {
        TaiSettingsRow(Icons.Default.Palette, "Оформление", "Тема, цвета, фон чатов и эффекты", onClick = remember(onOpenCategory) { { onOpenCategory(SettingsCategory.APPEARANCE) } }, position = TaiSegmentPosition.First)
        TaiSettingsRow(Icons.Default.Navigation, "Навигация", "Нижнее и боковое меню", onClick = remember(onOpenCategory) { { onOpenCategory(SettingsCategory.NAVIGATION) } }, position = TaiSegmentPosition.Middle)
        TaiSettingsRow(Icons.Default.Translate, "Язык приложения", "Русский, English, Беларуская", onClick = remember(onOpenCategory) { { onOpenCategory(SettingsCategory.LANGUAGE) } }, position = TaiSegmentPosition.Last)
    }

    TaiGroupedSection {
        TaiSettingsRow(Icons.Default.Key, "API ключи", "Gemini и OpenRouter", onClick = onOpenApiKeys, position = TaiSegmentPosition.First)
        // The admin row appears only when isAdmin is true and is always Middle, so API keys stays
        // First and About stays Last either way.
        if (isAdmin) {
            TaiSettingsRow(Icons.Default.AdminPanelSettings, "Админка", onClick = onOpenAdmin, position = TaiSegmentPosition.Middle)
        }
        // These two components take only a position and receive no callbacks from this function.
        TaiDeviceLinkApproval(TaiSegmentPosition.Middle)
        TaiLoginPrivacyControl(TaiSegmentPosition.Middle)
        TaiSettingsRow(Icons.Default.Info, "О приложении", "Версия и обновления", onClick = remember(onOpenCategory) { { onOpenCategory(SettingsCategory.ABOUT) } }, position = TaiSegmentPosition.Last)
    }

    // Logout sits outside every grouped section, spans the full width, and calls onLogout
    // directly.
    TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
        Text(tr("Выйти"))
    }
}
