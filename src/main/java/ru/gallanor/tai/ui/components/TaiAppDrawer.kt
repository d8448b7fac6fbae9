/*
 * Builds the content of the app's modal navigation drawer: a header with avatar, user name and
 * formatted id, a scrollable list of route entries grouped by section labels, and a fixed footer
 * line. TaiAppDrawerSheet works out the display values and then hands each entry to TaiDrawerItem
 * and each group heading to DrawerSectionLabel. An entry counts as selected when selectedRoute
 * equals the exact route string that entry passes to onNavigate. Background colors blend between
 * theme surfaces and a glass color through one animated alpha driven by
 * AppSettings.interfaceStyle, and avatar paths go through resolveDrawerAvatarUrl before reaching
 * the image loader.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.gallanor.tai.AppSettings
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.api.UserProfileDto
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.util.formatTid

/**
 * Reports user actions only through onNavigate and onOpenRandomCharacter; nothing in this function
 * opens or closes drawerState, so the caller must do that. Apart from its parameters, the only
 * state it reads is AppSettings.interfaceStyle.
 */
@Composable
fun TaiAppDrawerSheet(
    drawerState: DrawerState,
    profile: UserProfileDto?,
    fallbackUsername: String?,
    isAdmin: Boolean = false,
    selectedRoute: String? = null,
    isOpeningRandomCharacter: Boolean = false,
    actionError: String? = null,
    onOpenRandomCharacter: () -> Unit = {},
    onNavigate: (String) -> Unit
) {
    // Picks the first non-blank name in order: profile username, then fallbackUsername, then an
    // empty string. For example, a profile name of "  " with a fallback of "ann" gives "ann"; when
    // both are blank, the header name and avatar initial are empty.
    val username = profile?.username?.takeIf { it.isNotBlank() }
        ?: fallbackUsername?.takeIf { it.isNotBlank() }
        ?: ""
    // A null result means there is no usable avatar path, and the header shows an initial letter
    // instead of an image.
    val avatarUrl = resolveDrawerAvatarUrl(profile?.avatar_url)
    val interfaceStyle by AppSettings.interfaceStyle
    // Moves between 0 and 1 over 170 ms whenever the style switches to or from "fresh". The haze
    // effect and every lerp below read this value, so colors fade rather than jump; at 0.5, each
    // lerped color is halfway between the theme surface and freshGlass.
    val freshAlpha by animateFloatAsState(if (interfaceStyle == "fresh") 1f else 0f, tween(170), label = "fresh-drawer-alpha")
    val freshGlass = freshGlassContainerColor()

    // Zero window insets let the sheet draw under the system bars. The header and footer add
    // status-bar and navigation-bar padding themselves, so removing those paddings would put
    // content under the bars. The sheet takes 84% of the available width.
    ModalDrawerSheet(
        drawerState = drawerState,
        modifier = Modifier
            .fillMaxWidth(0.84f)
            .freshHazeEffect(freshAlpha),
        drawerContainerColor = lerp(MaterialTheme.colorScheme.surfaceContainerLow, freshGlass, freshAlpha),
        windowInsets = WindowInsets(0, 0, 0, 0)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header block, whose background blends with the same alpha as the sheet so both
            // change color together.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(lerp(MaterialTheme.colorScheme.surfaceContainer, freshGlass, freshAlpha))
                    .statusBarsPadding()
                    .padding(start = 24.dp, top = 12.dp, end = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Surface(
                    modifier = Modifier.size(64.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                ) {
                    // The image fills the 64 dp circle and is cropped to fit; without a URL, the
                    // circle shows the name's first character instead.
                    if (avatarUrl != null) {
                        AsyncImage(
                            model = avatarUrl,
                            contentDescription = tr("Аватар профиля"),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(contentAlignment = Alignment.Center) {
                            // Uppercases only the first character of the chosen name; an empty
                            // name produces empty text inside the circle.
                            LocalizedText(
                                username.firstOrNull()?.toString()?.uppercase().orEmpty(),
                                style = MaterialTheme.typography.headlineMedium,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                LocalizedText(
                    text = username,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Receives null whenever profile is null, so formatTid decides what appears before
                // the profile loads.
                LocalizedText(
                    text = formatTid(profile?.profile_id),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // weight(1f) gives this list all the height left after the header and footer, so the
            // footer stays at the bottom and only the list scrolls. Because padding comes after
            // verticalScroll, the 8 dp sits inside the scrolled content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 8.dp)
            ) {
                // An empty title still draws an 8 dp spacer and a padded label, so it acts as a
                // plain gap between groups.
                DrawerSectionLabel("")
                TaiDrawerItem(icon = Icons.Default.Home, label = "Главная", selected = selectedRoute == "main", onClick = { onNavigate("main") })
                TaiDrawerItem(icon = Icons.Default.Forum, label = "Недавние", selected = selectedRoute == "recents", onClick = { onNavigate("recents") })
                TaiDrawerItem(icon = Icons.Default.List, label = "Персонажи", selected = selectedRoute == "characters", onClick = { onNavigate("characters") })
                // Has no route and never shows as selected. While isOpeningRandomCharacter is
                // true, a small spinner appears in the item's badge slot.
                TaiDrawerItem(
                    icon = Icons.Default.Casino,
                    label = "Случайный персонаж",
                    onClick = onOpenRandomCharacter,
                    trailing = if (isOpeningRandomCharacter) {
                        {
                            CircularProgressIndicator(
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    } else null
                )
                // The error text appears directly under the random-character entry, with the same
                // horizontal inset as the section labels.
                if (actionError != null) {
                    LocalizedText(
                        text = actionError,
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }

                DrawerSectionLabel("")
                TaiDrawerItem(icon = Icons.Default.Person, label = "Профиль", selected = selectedRoute == "profile", onClick = { onNavigate("profile") })
                TaiDrawerItem(icon = Icons.Default.Settings, label = "Настройки", selected = selectedRoute == "settings", onClick = { onNavigate("settings") })

                DrawerSectionLabel("Подписка и покупки")
                // Routes such as "services/wallet" are compared to selectedRoute as whole strings,
                // so a route with extra segments does not highlight this entry.
                TaiDrawerItem(icon = Icons.Default.AccountBalanceWallet, label = "Кошелёк", selected = selectedRoute == "services/wallet", onClick = { onNavigate("services/wallet") })
                TaiDrawerItem(icon = Icons.Default.WorkspacePremium, label = "Подписки", selected = selectedRoute == "subscriptions", onClick = { onNavigate("subscriptions") })
                TaiDrawerItem(icon = Icons.Default.ShoppingBag, label = "Магазин", selected = selectedRoute == "shop", onClick = { onNavigate("shop") })

                DrawerSectionLabel("")
                TaiDrawerItem(icon = Icons.Default.AutoAwesome, label = "Свои персонажи", selected = selectedRoute == "services/characters", onClick = { onNavigate("services/characters") })
                TaiDrawerItem(icon = Icons.Default.PersonSearch, label = "Найти пользователя", selected = selectedRoute == "services/profiles", onClick = { onNavigate("services/profiles") })

                // The admin entry stays visible while the admin screen is open.
                if (isAdmin || selectedRoute == "admin") {
                    DrawerSectionLabel("")
                    TaiDrawerItem(icon = Icons.Default.AdminPanelSettings, label = "Админка", selected = selectedRoute == "admin", onClick = { onNavigate("admin") })
                }
            }

            // Sits outside the scrolling column, so it is always visible. navigationBarsPadding
            // keeps it clear of the navigation bar that the zero insets would otherwise let it
            // overlap.
            LocalizedText(
                text = "T-AI Android · 1.12.11",
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp, vertical = 18.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Section heading: an 8 dp spacer followed by a label in the primary color, padded to line up with
 * the error text.
 */
@Composable
private fun DrawerSectionLabel(title: String) {
    Spacer(Modifier.height(8.dp))
    LocalizedText(
        text = title,
        modifier = Modifier.padding(horizontal = 28.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary
    )
}

/**
 * Wraps NavigationDrawerItem with a fixed icon size, a one-line label and a 48 dp height. The
 * optional trailing content goes into the badge slot.
 */
@Composable
private fun TaiDrawerItem(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    selected: Boolean = false,
    trailing: (@Composable () -> Unit)? = null
) {
    // The icon has a null content description because the label next to it already supplies the
    // text.
    NavigationDrawerItem(
        icon = { Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp)) },
        label = { LocalizedText(label, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1) },
        selected = selected,
        onClick = onClick,
        badge = trailing,
        modifier = Modifier
            .padding(NavigationDrawerItemDefaults.ItemPadding)
            .height(48.dp)
    )
}

// Relative avatar paths are resolved against the API base URL.
internal fun resolveDrawerAvatarUrl(path: String?): String? {
    // Trims the path first; a null, empty or whitespace-only path returns null, which the header
    // treats as having no avatar.
    val clean = path?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return if (clean.startsWith("http://") || clean.startsWith("https://")) {
        clean
    } else {
        "${RetrofitClient.BASE_URL.trimEnd('/')}/${clean.trimStart('/')}"
    }
}
