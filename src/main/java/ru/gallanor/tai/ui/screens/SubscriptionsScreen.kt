/*
 * Shows the subscription plans from SubscriptionsViewModel's flows: the plans state picks a
 * loading body, an error body with a retry button, or SubscriptionsContent. A buy button calls
 * buyPlan with the tier's apiKey and the plan's months, and a LaunchedEffect opens each pending
 * payment URL the view model exposes. Payment errors and trial results are shown as AlertDialogs
 * on top of whichever body is showing. Each dialog is dismissed through an action object built
 * from the view model.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.gallanor.tai.data.api.SubscriptionPlansResponse
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.viewmodels.SubscriptionsViewModel
import ru.gallanor.tai.ui.viewmodels.TrialState
import ru.gallanor.tai.ui.viewmodels.ViewState
import ru.gallanor.tai.ui.screens.ComposableSingletonsSubscriptionsScreenKt as Pieces

/**
 * The subscription plans (SubscriptionsRoute): the account's tier, PRO / ULTRA / ULTRA Duo for so many
 * months paid through a payment link, the feature table, and the one-time PRO trial.
 */
@Composable
fun SubscriptionsScreen(
    onBackClick: () -> Unit,
    onManageDuo: () -> Unit,
    viewModel: SubscriptionsViewModel = viewModel(),
) {
    // Each flow is collected with lifecycle awareness, and any new value recomposes the whole
    // screen.
    val plansState by viewModel.plansState.collectAsStateWithLifecycle()
    val payInProgress by viewModel.payInProgress.collectAsStateWithLifecycle()
    val pendingPayUrl by viewModel.pendingPayUrl.collectAsStateWithLifecycle()
    val payError by viewModel.payError.collectAsStateWithLifecycle()
    val trialState by viewModel.trialState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keyed on the URL, so the effect runs again only when the pending link changes, and a null
    // link returns at once. openPaymentPage's result picks the follow-up: true calls
    // consumePendingPayUrl, false calls reportPaymentOpenError.
    LaunchedEffect(pendingPayUrl) {
        val url = pendingPayUrl ?: return@LaunchedEffect
        if (openPaymentPage(context, url)) viewModel.consumePendingPayUrl() else viewModel.reportPaymentOpenError()
    }

    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = "Подписки",
                navigationIcon = { IconButton(onClick = onBackClick, content = Pieces.backIcon) },
            )
        },
    ) { padding ->
        when (val state = plansState) {
            // The loading body gets the scaffold padding so it sits below the top bar.
            ViewState.Loading -> Pieces.plansLoadingContent(padding)
            is ViewState.Error -> Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LocalizedText(state.message)
                // remember keyed on viewModel keeps one LoadPlansAction for as long as the view
                // model is the same, rather than building a new click handler on every
                // recomposition.
                TextButton(onClick = remember(viewModel) { LoadPlansAction(viewModel) }) { LocalizedText("Повторить") }
            }
            is ViewState.Success -> SubscriptionsContent(
                plans = state.data,
                padding = padding,
                payInProgress = payInProgress,
                trialLoading = trialState is TrialState.Loading,
                onBuy = viewModel::buyPlan,
                onTrial = viewModel::activateTrial,
                onManageDuo = onManageDuo,
            )
        }
    }

    // Shown whenever payError is non-null, whatever the plans state is. The outside tap and the
    // confirm button share one remembered DismissPayErrorAction.
    payError?.let { message ->
        val dismiss = remember(viewModel) { DismissPayErrorAction(viewModel) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = Pieces.paymentFailedTitle,
            text = { LocalizedText(message) },
            confirmButton = { TextButton(onClick = dismiss, content = Pieces.paymentFailedUnderstoodButtonContent) },
        )
    }
    // Built once, outside the when, so both trial dialogs share the same dismiss action.
    val dismissTrial = remember(viewModel) { DismissTrialStateAction(viewModel) }
    // Only Success and Error show a dialog, and every other trial state shows nothing. On success
    // take(10) keeps the first ten characters of proExpiresAt. A null expiry shows the plain "PRO
    // connected" text.
    when (val trial = trialState) {
        is TrialState.Success -> AlertDialog(
            onDismissRequest = dismissTrial,
            icon = Pieces.trialIcon,
            title = Pieces.trialActivatedTitle,
            text = { LocalizedText(trial.proExpiresAt?.let { "PRO действует до ${it.take(10)}." } ?: "PRO подключён.") },
            confirmButton = { TextButton(onClick = dismissTrial, content = Pieces.greatButtonContent) },
        )
        is TrialState.Error -> AlertDialog(
            onDismissRequest = dismissTrial,
            title = Pieces.trialFailedTitle,
            text = { LocalizedText(trial.message) },
            confirmButton = { TextButton(onClick = dismissTrial, content = Pieces.trialFailedUnderstoodButtonContent) },
        )
        else -> Unit
    }
}

/**
 * Renders one plans response. Buying, the trial and managing Duo are passed up as callbacks.
 */
@Composable
private fun SubscriptionsContent(
    plans: SubscriptionPlansResponse,
    padding: PaddingValues,
    payInProgress: Boolean,
    trialLoading: Boolean,
    onBuy: (String, Int) -> Unit,
    onTrial: () -> Unit,
    onManageDuo: () -> Unit,
) {
    // Flags are tested from ULTRA Duo down to PRO, so the first one that is set wins. For example,
    // is_ultra and is_pro both true shows ULTRA's title, and no flag set shows the free label.
    val currentTier = when {
        plans.is_ultra_duo -> Tier.ULTRA_DUO.title
        plans.is_ultra -> Tier.ULTRA.title
        plans.is_pro -> Tier.PRO.title
        else -> "Бесплатный"
    }
    // The inner 16dp padding comes after verticalScroll, so it scrolls with the content while the
    // scaffold padding stays fixed.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Pieces.currentPlanIcon()
            Spacer(Modifier.width(8.dp))
            Column {
                LocalizedText("Ваш тариф", style = MaterialTheme.typography.bodySmall)
                LocalizedText(currentTier, style = MaterialTheme.typography.titleLarge)
            }
        }
        // The trial card appears only when the server sends trial_available. Its button is
        // disabled while the trial request is loading.
        if (plans.trial_available) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Pieces.trialIcon()
                        Spacer(Modifier.width(8.dp))
                        LocalizedText("Пробный период PRO", style = MaterialTheme.typography.titleMedium)
                    }
                    LocalizedText("PRO бесплатно на несколько дней, один раз на аккаунт.")
                    Button(onClick = onTrial, enabled = !trialLoading) { LocalizedText("Попробовать бесплатно") }
                }
            }
        }
        // One card for each Tier entry in declaration order, even a tier that has no plans in the
        // response.
        Tier.entries.forEach { tier ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Pieces.tierIcon()
                        Spacer(Modifier.width(8.dp))
                        LocalizedText(tier.title, style = MaterialTheme.typography.titleMedium)
                    }
                    LocalizedText(tier.tagline, style = MaterialTheme.typography.bodySmall)
                    // A tier with no plans under its apiKey gets an empty list, so its card shows
                    // only the title and tagline. A 3-month plan priced 990 is labelled "3 мес. —
                    // 990 ₽" and calls onBuy(apiKey, 3). Every buy button is disabled while
                    // payInProgress.
                    plans.plans[tier.apiKey].orEmpty().forEach { plan ->
                        OutlinedButton(
                            onClick = { onBuy(tier.apiKey, plan.months) },
                            enabled = !payInProgress,
                            modifier = Modifier.fillMaxWidth(),
                        ) { LocalizedText("${plan.months} мес. — ${plan.price} ₽") }
                    }
                    // Only the ULTRA Duo card has this button, and only for an account that
                    // already has ULTRA Duo.
                    if (tier == Tier.ULTRA_DUO && plans.is_ultra_duo) {
                        Button(onClick = onManageDuo, content = Pieces.manageDuoButtonContent)
                    }
                }
            }
        }
        // The table is skipped when features is empty. The header's empty first cell stands above
        // the column of feature titles.
        if (plans.features.isNotEmpty()) {
            LocalizedText("Что входит", style = MaterialTheme.typography.titleMedium)
            FeatureRow("", "Бесплатно", Tier.PRO.title, Tier.ULTRA.title, Tier.ULTRA_DUO.title, header = true)
            plans.features.forEach { FeatureRow(it.title, it.free, it.pro, it.ultra, it.ultra_duo) }
        }
    }
}

/**
 * Weights the cells: the first gets 2 and every other 1. With five cells the title takes 2/6 of
 * the width and each tier column takes 1/6. The first cell is always semibold, and header makes
 * every cell semibold.
 */
@Composable
private fun FeatureRow(vararg cells: String, header: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        cells.forEachIndexed { index, cell ->
            LocalizedText(
                cell,
                modifier = Modifier.weight(if (index == 0) 2f else 1f),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = if (header || index == 0) FontWeight.SemiBold else null,
            )
        }
    }
}
