/*
 * Shows the signed-in user's profile: an identity header, a column of stat cards that can be
 * tapped, and a list of badges. The content follows ProfileViewModel's profileState, which can be
 * loading, an error with a retry button, or the profile itself. Tapping a stat sets statInfo. That
 * opens a dialog with the explanation, which also offers to open the wallet when the StatInfo asks
 * for it. Icons and fixed button contents come from Pieces, and the admin action shows only while
 * AppSettings.isAdmin is set.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.gallanor.tai.AppSettings
import ru.gallanor.tai.data.api.UserProfileDto
import ru.gallanor.tai.ui.components.CharacterArtwork
import ru.gallanor.tai.ui.components.TaiIdentityHeader
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.viewmodels.ProfileViewModel
import ru.gallanor.tai.ui.viewmodels.ViewState
import ru.gallanor.tai.util.formatTid
import ru.gallanor.tai.ui.screens.ComposableSingletonsProfileScreenKt as Pieces

/** The user's own profile (ProfileRoute): stats, each with an explanation, and badges. */
@Composable
fun ProfileScreen(
    onOpenDrawer: () -> Unit,
    onOpenWallet: () -> Unit,
    onOpenAdmin: () -> Unit,
    viewModel: ProfileViewModel = viewModel(),
) {
    val profileState by viewModel.profileState.collectAsStateWithLifecycle()
    // Keyed on the view model, so the retry handler is built once per view model and not on every
    // recomposition.
    val retry = remember(viewModel) { LoadProfileAction(viewModel) }
    // A non-null statInfo opens the explanation dialog, and setting it to null closes it.
    var statInfo by remember { mutableStateOf<StatInfo?>(null) }

    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = "Профиль",
                navigationIcon = { IconButton(onClick = onOpenDrawer, content = Pieces.getMenuIcon()) },
                actions = {
                    if (AppSettings.isAdmin.value) {
                        IconButton(onClick = onOpenAdmin, content = Pieces.getAdminIcon())
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (val state = profileState) {
                // Loading is matched as a single object, while Error and Success are matched by
                // type because they carry data.
                ViewState.Loading -> TaiLoadingIndicator(Modifier.align(Alignment.Center))
                is ViewState.Error -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    LocalizedText(state.message)
                    Button(onClick = retry, content = Pieces.getRetryButtonContent())
                }
                is ViewState.Success -> ProfileContent(state.data, onStatClick = { statInfo = it })
            }
        }
    }

    statInfo?.let { info ->
        val close = { statInfo = null }
        // Stats marked openWallet get two buttons. The confirm button closes the dialog first and
        // then opens the wallet.
        AlertDialog(
            onDismissRequest = close,
            title = { LocalizedText(info.title) },
            text = { LocalizedText(info.text) },
            confirmButton = if (info.openWallet) {
                { TextButton(onClick = { close(); onOpenWallet() }, content = Pieces.getOpenWalletButtonContent()) }
            } else {
                { TextButton(onClick = close, content = Pieces.getUnderstoodButtonContent()) }
            },
            dismissButton = if (info.openWallet) {
                { TextButton(onClick = close, content = Pieces.getCloseButtonContent1()) }
            } else {
                // Without a wallet link there is no dismiss button, only the confirm button.
                null
            },
        )
    }
}

@Composable
private fun ProfileContent(profile: UserProfileDto, onStatClick: (StatInfo) -> Unit) {
    val quota = profile.quota
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TaiIdentityHeader(
            name = profile.username ?: "Профиль",
            subtitle = formatTid(profile.profile_id) + " · " + profile.status_text,
        ) {
            // Null ids and names are passed on as empty strings, and avatar_url is passed through
            // unchanged.
            CharacterArtwork(
                profile.profile_id.orEmpty(),
                profile.username.orEmpty(),
                profile.avatar_url,
                Modifier.size(88.dp).clip(CircleShape),
            )
        }
        ProfileStat(Pieces.getMessagesStatIcon(), "Сообщения", profile.message_count.toString()) {
            onStatClick(StatInfo("Сообщения", "Сколько сообщений вы отправили персонажам за всё время."))
        }
        // The RC explanation includes the current price per request from the profile.
        ProfileStat(Pieces.getRcoinsStatIcon(), "RC", profile.rcoins.toString()) {
            onStatClick(
                StatInfo(
                    "RC",
                    "RC — внутренняя валюта T-AI. Ими оплачиваются запросы сверх дневного лимита " +
                        "(${profile.rc_per_request} RC за запрос), покупки и переводы.",
                    openWallet = true,
                )
            )
        }
        ProfileStat(Pieces.getTicketsStatIcon(), "Билеты", profile.tickets.toString()) {
            onStatClick(StatInfo("Билеты", "Билеты можно обменять или передать другому пользователю в кошельке.", openWallet = true))
        }
        ProfileStat(Pieces.getReferralsStatIcon(), "Рефералы", profile.referral_count.toString()) {
            onStatClick(StatInfo("Рефералы", "Сколько пользователей пришло в T-AI по вашему приглашению."))
        }
        // ULTRA is checked before PRO, so a user with both flags is shown as ULTRA. The expiry
        // date keeps only its first ten characters, or the whole string if it is shorter.
        val plan = when {
            profile.is_ultra -> "ULTRA" + (profile.ultra_expires_at?.let { " до ${it.take(10)}" } ?: "")
            profile.is_pro -> "PRO" + (profile.pro_expires_at?.let { " до ${it.take(10)}" } ?: "")
            else -> "Нет"
        }
        ProfileStat(Pieces.getSubscriptionStatIcon(), "Подписка", plan) {
            onStatClick(StatInfo("Подписка", "PRO поднимает дневной лимит сообщений, ULTRA снимает его совсем."))
        }
        // Example: 12 used with a limit of 50 shows "12 / 50", and a null limit shows "12 / —".
        // When unlimited, the counts are not shown at all.
        val quotaValue = if (quota.is_unlimited) "Без лимита" else "${quota.daily_used} / ${quota.daily_limit ?: "—"}"
        ProfileStat(Pieces.getQuotaStatIcon(), "Квота на сегодня", quotaValue) {
            onStatClick(
                StatInfo(
                    "Квота на сегодня",
                    "Использовано ${quota.daily_used_percent}% дневного лимита. Оплаченные запросы: ${quota.paid_requests}, " +
                        "оплаченные токены: ${quota.paid_token_credits}." +
                        (quota.reset_at?.let { " Сброс: ${it.take(10)}." } ?: ""),
                )
            )
        }
        // The badges heading and its rows are left out when the profile has no badges. A badge
        // with no description shows only its title.
        if (profile.badges.isNotEmpty()) {
            LocalizedText("Награды", style = MaterialTheme.typography.titleMedium)
            profile.badges.forEach { badge ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LocalizedText(badge.emoji, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        LocalizedText(badge.title, fontWeight = FontWeight.SemiBold)
                        badge.description?.let { LocalizedText(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfileStat(icon: @Composable () -> Unit, label: String, value: String, onClick: () -> Unit) {
    ElevatedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            icon()
            Spacer(Modifier.width(12.dp))
            LocalizedText(label, modifier = Modifier.weight(1f))
            LocalizedText(value, fontWeight = FontWeight.SemiBold)
        }
    }
}
