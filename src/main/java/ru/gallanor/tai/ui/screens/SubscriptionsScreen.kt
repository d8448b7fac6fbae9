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
    val plansState by viewModel.plansState.collectAsStateWithLifecycle()
    val payInProgress by viewModel.payInProgress.collectAsStateWithLifecycle()
    val pendingPayUrl by viewModel.pendingPayUrl.collectAsStateWithLifecycle()
    val payError by viewModel.payError.collectAsStateWithLifecycle()
    val trialState by viewModel.trialState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    LaunchedEffect(pendingPayUrl) {
        val url = pendingPayUrl ?: return@LaunchedEffect
        if (openPaymentPage(context, url)) viewModel.consumePendingPayUrl() else viewModel.reportPaymentOpenError()
    }

    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = "Подписки",
                navigationIcon = { IconButton(onClick = onBackClick, content = Pieces.lambda427725234) },
            )
        },
    ) { padding ->
        when (val state = plansState) {
            ViewState.Loading -> Pieces.lambda171808947(padding)
            is ViewState.Error -> Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LocalizedText(state.message)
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

    payError?.let { message ->
        val dismiss = remember(viewModel) { DismissPayErrorAction(viewModel) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = Pieces.lambda1056060783,
            text = { LocalizedText(message) },
            confirmButton = { TextButton(onClick = dismiss, content = Pieces.lambdaMinus864244312) },
        )
    }
    val dismissTrial = remember(viewModel) { DismissTrialStateAction(viewModel) }
    when (val trial = trialState) {
        is TrialState.Success -> AlertDialog(
            onDismissRequest = dismissTrial,
            icon = Pieces.lambda1521242607,
            title = Pieces.lambda1806378510,
            text = { LocalizedText(trial.proExpiresAt?.let { "PRO действует до ${it.take(10)}." } ?: "PRO подключён.") },
            confirmButton = { TextButton(onClick = dismissTrial, content = Pieces.lambdaMinus364694091) },
        )
        is TrialState.Error -> AlertDialog(
            onDismissRequest = dismissTrial,
            title = Pieces.lambdaMinus1405677513,
            text = { LocalizedText(trial.message) },
            confirmButton = { TextButton(onClick = dismissTrial, content = Pieces.lambdaMinus452341218) },
        )
        else -> Unit
    }
}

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
    val currentTier = when {
        plans.is_ultra_duo -> Tier.ULTRA_DUO.title
        plans.is_ultra -> Tier.ULTRA.title
        plans.is_pro -> Tier.PRO.title
        else -> "Бесплатный"
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Pieces.lambda864758557()
            Spacer(Modifier.width(8.dp))
            Column {
                LocalizedText("Ваш тариф", style = MaterialTheme.typography.bodySmall)
                LocalizedText(currentTier, style = MaterialTheme.typography.titleLarge)
            }
        }
        if (plans.trial_available) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Pieces.lambda1521242607()
                        Spacer(Modifier.width(8.dp))
                        LocalizedText("Пробный период PRO", style = MaterialTheme.typography.titleMedium)
                    }
                    LocalizedText("PRO бесплатно на несколько дней, один раз на аккаунт.")
                    Button(onClick = onTrial, enabled = !trialLoading) { LocalizedText("Попробовать бесплатно") }
                }
            }
        }
        Tier.entries.forEach { tier ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Pieces.lambdaMinus453961042()
                        Spacer(Modifier.width(8.dp))
                        LocalizedText(tier.title, style = MaterialTheme.typography.titleMedium)
                    }
                    LocalizedText(tier.tagline, style = MaterialTheme.typography.bodySmall)
                    plans.plans[tier.apiKey].orEmpty().forEach { plan ->
                        OutlinedButton(
                            onClick = { onBuy(tier.apiKey, plan.months) },
                            enabled = !payInProgress,
                            modifier = Modifier.fillMaxWidth(),
                        ) { LocalizedText("${plan.months} мес. — ${plan.price} ₽") }
                    }
                    if (tier == Tier.ULTRA_DUO && plans.is_ultra_duo) {
                        Button(onClick = onManageDuo, content = Pieces.lambdaMinus1959564071)
                    }
                }
            }
        }
        if (plans.features.isNotEmpty()) {
            LocalizedText("Что входит", style = MaterialTheme.typography.titleMedium)
            FeatureRow("", "Бесплатно", Tier.PRO.title, Tier.ULTRA.title, Tier.ULTRA_DUO.title, header = true)
            plans.features.forEach { FeatureRow(it.title, it.free, it.pro, it.ultra, it.ultra_duo) }
        }
    }
}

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
