/*
 * Shows the home dashboard from MainViewModel's homeState: a spinner while loading, the error
 * message with a retry button, or on success a LazyColumn of cards. The success layout takes all
 * its data from one HomeDashboard value. The what's-new and subscription cards also read and write
 * dismissal flags in SessionManager and keep a local copy, so a closed card leaves at once. Icons
 * and button contents come from shared composable lambdas in Pieces. Recent-chat rows are drawn by
 * a HomeRecentChatItemContent built from the chat list and the click callback.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.ui.components.CharacterArtwork
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.viewmodels.HomeDashboard
import ru.gallanor.tai.ui.viewmodels.HomeQuotaUi
import ru.gallanor.tai.ui.viewmodels.HomeRecentChatUi
import ru.gallanor.tai.ui.viewmodels.MainViewModel
import ru.gallanor.tai.ui.viewmodels.ViewState
import ru.gallanor.tai.ui.screens.ComposableSingletonsHomeDashboardContent as Pieces

/** The home dashboard (MainRoute): update and subscription cards, quota and balances, recent chats. */
@Composable
fun MainScreen(
    sessionManager: SessionManager,
    onCharacterClick: (String) -> Unit,
    onOpenCatalog: () -> Unit,
    onOpenSubscriptions: () -> Unit,
    viewModel: MainViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below the started state, so
    // no updates are drawn in the background.
    val homeState by viewModel.homeState.collectAsStateWithLifecycle()
    // Back on this screen (e.g. from a chat) the balances are fetched again; a no-op until loaded.
    LifecycleResumeEffect(viewModel) {
        // Runs on every resume, the first one included, so it also fires right after the screen
        // first appears.
        viewModel.refreshDynamicData()
        // Nothing is registered on resume, so there is nothing to undo on pause or disposal;
        // LifecycleResumeEffect still requires this block.
        onPauseOrDispose { }
    }

    Scaffold(topBar = { TaiTopAppBar(title = "Главная") }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The local val lets the branches smart-cast the state, which the delegated homeState
            // property does not allow directly.
            when (val state = homeState) {
                ViewState.Loading -> TaiLoadingIndicator(Modifier.align(Alignment.Center))
                is ViewState.Error -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    LocalizedText(state.message)
                    // Retry calls loadHome, the full load, not refreshDynamicData.
                    IconButton(onClick = viewModel::loadHome, content = Pieces.lambda_refreshIcon)
                }
                is ViewState.Success -> HomeDashboardContent(
                    dashboard = state.data,
                    sessionManager = sessionManager,
                    onCharacterClick = onCharacterClick,
                    onOpenCatalog = onOpenCatalog,
                    onOpenSubscriptions = onOpenSubscriptions,
                )
            }
        }
    }
}

/**
 * Builds the dashboard list with fixed string keys for the single cards, so each card keeps its
 * identity as others appear or disappear.
 */
@Composable
private fun HomeDashboardContent(
    dashboard: HomeDashboard,
    sessionManager: SessionManager,
    onCharacterClick: (String) -> Unit,
    onOpenCatalog: () -> Unit,
    onOpenSubscriptions: () -> Unit,
) {
    val latest = dashboard.latestVersion
    // Keyed on the version code: when a different version arrives, the flag is read again from
    // SessionManager for that code, so closing one version's notes does not hide the next. A
    // missing latest version counts as dismissed.
    var whatsNewDismissed by remember(latest?.versionCode) {
        mutableStateOf(latest == null || sessionManager.isWhatsNewDismissed(latest.versionCode))
    }
    // Read from SessionManager once when this content enters composition; after that only the
    // close button changes it.
    var heroDismissed by remember { mutableStateOf(sessionManager.isHomeHeroDismissed()) }
    // Rebuilt when the list or the callback changes, so rows never index a stale list or call an
    // old callback.
    val recentChatItem = remember(dashboard.recentChats, onCharacterClick) {
        HomeRecentChatItemContent(dashboard.recentChats, onCharacterClick)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A blank changelog hides the card even for a new version that was never dismissed.
        if (latest != null && latest.changelog.isNotBlank() && !whatsNewDismissed) {
            item(key = "whats-new") {
                // Closing first stores the dismissal for this version code, then flips the local
                // flag, which drops the item from the list on the next composition.
                HomeCard(
                    icon = Pieces.lambda_newReleasesIcon,
                    title = "Что нового в версии ${latest.versionName}",
                    onDismiss = {
                        sessionManager.dismissWhatsNew(latest.versionCode)
                        whatsNewDismissed = true
                    },
                    closeIcon = Pieces.lambda_closeIconAlt,
                ) {
                    LocalizedText(latest.changelog, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // The promo needs hasSubscription to be exactly false, and the card must not have been
        // closed before.
        if (dashboard.hasSubscription == false && !heroDismissed) {
            item(key = "subscription-promo") {
                HomeCard(
                    icon = Pieces.lambda_workspacePremiumIcon,
                    title = "PRO и ULTRA",
                    onDismiss = {
                        sessionManager.dismissHomeHero()
                        heroDismissed = true
                    },
                    closeIcon = Pieces.lambda_closeIcon,
                ) {
                    LocalizedText("Больше сообщений в день и доступ к лучшим моделям.", style = MaterialTheme.typography.bodyMedium)
                    Button(onClick = onOpenSubscriptions, content = Pieces.lambda_subscribeButtonContent)
                }
            }
        }
        // The balance card is always added; if quota and rcoins are both null and the user is not
        // ULTRA, it shows only its title.
        item(key = "balances") {
            HomeCard(icon = Pieces.lambda_autoAwesomeIcon, title = "Баланс") {
                dashboard.quota?.let { HomeQuota(it) }
                dashboard.rcoins?.let { LocalizedText("$it RC", fontWeight = FontWeight.SemiBold) }
                if (dashboard.isUltra) LocalizedText("ULTRA: без дневного лимита")
            }
        }
        item(key = "recent-title") {
            LocalizedText("Недавние чаты", style = MaterialTheme.typography.titleMedium)
        }
        // An empty list gets one of two texts: recentChatsAvailable tells an account with no chats
        // apart from a list that could not be loaded, and both offer the catalog.
        if (dashboard.recentChats.isEmpty()) {
            item(key = "recent-empty") {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Pieces.lambda_chatIcon()
                    LocalizedText(
                        if (dashboard.recentChatsAvailable) "Здесь появятся ваши чаты" else "Не удалось загрузить недавние чаты",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Button(onClick = onOpenCatalog, content = Pieces.lambda_catalogButtonContent)
                }
            }
        } else {
            // Keys get a "home:" prefix, so a chat id can never clash with the fixed keys above
            // such as "balances"; ids must still be unique within the list.
            items(count = dashboard.recentChats.size, key = { "home:" + dashboard.recentChats[it].id }) { index ->
                recentChatItem(this, index)
            }
        }
    }
}

/**
 * Quota lines inside the balance card; the bar takes its ready-made progress value from
 * HomeQuotaUi.
 */
@Composable
private fun HomeQuota(quota: HomeQuotaUi) {
    // toInt drops any fraction, so a value of 99.9 reads as 99%.
    LocalizedText("Дневной лимит: использовано ${quota.usedPercent.toInt()}%")
    LinearProgressIndicator(progress = { quota.progress }, modifier = Modifier.fillMaxWidth())
    // The exhausted warning depends on canStart, not on the percentage.
    if (!quota.canStart) LocalizedText("Лимит на сегодня исчерпан", color = MaterialTheme.colorScheme.error)
    // Only the first ten characters of resetAt are shown; a shorter string is shown whole.
    quota.resetAt?.let { LocalizedText("Сброс: ${it.take(10)}", style = MaterialTheme.typography.bodySmall) }
    if (quota.paidTokenCredits > 0) LocalizedText("Оплаченные токены: ${quota.paidTokenCredits}")
}

/**
 * A card with a leading icon and a title over the given content. The close button is added only
 * when onDismiss is non-null; closeIcon is that button's content and goes unused without it.
 */
@Composable
private fun HomeCard(
    icon: @Composable () -> Unit,
    title: String,
    onDismiss: (() -> Unit)? = null,
    closeIcon: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp)) {
            icon()
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text column all the width left after the icon and the optional
            // close button, which keeps the button at the end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                LocalizedText(title, style = MaterialTheme.typography.titleMedium)
                content()
            }
            if (onDismiss != null) IconButton(onClick = onDismiss, content = closeIcon)
        }
    }
}

/** One recent chat on the home dashboard; a tap continues it. */
@Composable
internal fun HomeRecentChatCard(item: HomeRecentChatUi, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // No image URL is passed, so the artwork comes only from the character's id and name;
            // the clip rounds it to 16 dp corners.
            CharacterArtwork(item.id, item.name, null, Modifier.size(56.dp).clip(RoundedCornerShape(16.dp)))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                LocalizedText(item.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                LocalizedText(item.category, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                LocalizedText(
                    item.description,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
