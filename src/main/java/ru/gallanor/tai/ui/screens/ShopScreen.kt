/*
 * Runs the shop: a catalog tab with balances and RC purchase, and an order-history tab. ShopScreen
 * collects the view model's flows and keeps only the selected tab and a pending "describe the
 * order" request locally. Every buy goes through onBuy, which either opens the description dialog
 * or calls placeOrder directly. The view model answers through pendingPayUrl, orderError and
 * lastOrderResult. A LaunchedEffect opens a payment URL in the browser and then consumes it or
 * reports the failure, and the two result flows each drive a dialog. Balances are refreshed on
 * every ON_RESUME, and order history loads whenever the orders tab is selected.
 */
package ru.gallanor.tai.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.gallanor.tai.data.api.OrderDto
import ru.gallanor.tai.data.api.ShopCatalogResponse
import ru.gallanor.tai.data.api.ShopItemDto
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.viewmodels.ShopViewModel
import ru.gallanor.tai.ui.viewmodels.ViewState
import ru.gallanor.tai.ui.screens.ComposableSingletonsShopScreenKt as Pieces

/**
 * The shop (ShopRoute): the catalog by category with the ticket and RC balances, ordering an item for
 * tickets or through a payment link, buying RC by link, and the order history.
 */
@Composable
fun ShopScreen(
    onBackClick: () -> Unit,
    viewModel: ShopViewModel = viewModel(),
) {
    // All of the screen's data comes from these view-model flows; they are collected with
    // lifecycle awareness, so collection pauses while the screen is stopped.
    val catalogState by viewModel.catalogState.collectAsStateWithLifecycle()
    val ticketBalance by viewModel.ticketBalance.collectAsStateWithLifecycle()
    val rcoinBalance by viewModel.rcoinBalance.collectAsStateWithLifecycle()
    val isBalanceLoading by viewModel.isBalanceLoading.collectAsStateWithLifecycle()
    val balanceError by viewModel.balanceError.collectAsStateWithLifecycle()
    val ordersState by viewModel.ordersState.collectAsStateWithLifecycle()
    val activeOrderTypeId by viewModel.activeOrderTypeId.collectAsStateWithLifecycle()
    val orderError by viewModel.orderError.collectAsStateWithLifecycle()
    // A non-null value means an order is waiting to be paid in the browser; the effect below turns
    // it back to null through the view model.
    val pendingPayUrl by viewModel.pendingPayUrl.collectAsStateWithLifecycle()
    val lastOrderResult by viewModel.lastOrderResult.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Saveable, so the selected tab survives configuration changes; the effect keyed on it then
    // reloads the orders again if ORDERS was selected.
    var tab by rememberSaveable { mutableStateOf(ShopTab.CATALOG) }
    // The card gives quantity and payment method; an item that asks for a description gets it here.
    var describing by remember { mutableStateOf<Triple<ShopItemDto, Int, String>?>(null) }
    // Remembered per view model so ShopCatalogTab receives the same lambda instance on every
    // recomposition.
    val onBuy: (ShopItemDto, Int, String) -> Unit = remember(viewModel) {
        { item, quantity, paymentMethod ->
            if (item.requires_description) {
                // The order is parked here, and placeOrder waits until the dialog's confirm button
                // supplies the text.
                describing = Triple(item, quantity, paymentMethod)
            } else {
                // Items that need no description are ordered at once, with a null description.
                viewModel.placeOrder(item, quantity, null, paymentMethod)
            }
        }
    }

    // Back from the payment page (or any other app) the balances are fetched again.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both the owner and the view model, so the observer is removed and added again if
    // either one changes.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshBalance()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The DisposableEffect block must return its dispose action; this object is given the
        // owner and the observer that was just added.
        ShopScreenObserverDisposable(lifecycleOwner, observer)
    }
    // Reruns only when the URL value changes; if the view model publishes the same URL again
    // without clearing it in between, the page is not reopened.
    LaunchedEffect(pendingPayUrl) {
        val url = pendingPayUrl ?: return@LaunchedEffect
        // On success the URL is consumed so it is not opened again; when no app can handle it, the
        // view model is told to report the error instead.
        if (openPaymentPage(context, url)) viewModel.consumePendingPayUrl() else viewModel.reportPaymentOpenError()
    }
    // Also fires on first composition, so a screen restored with ORDERS selected loads its history
    // straight away; switching back to CATALOG reloads nothing.
    LaunchedEffect(tab) {
        if (tab == ShopTab.ORDERS) viewModel.loadOrderHistory()
    }

    // The toolbar refresh reloads the balances and then only the list of the visible tab.
    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = "Магазин",
                navigationIcon = { IconButton(onClick = onBackClick, content = Pieces.backIcon) },
                actions = {
                    IconButton(
                        onClick = {
                            viewModel.refreshBalance()
                            if (tab == ShopTab.ORDERS) viewModel.loadOrderHistory() else viewModel.loadCatalog()
                        },
                        content = Pieces.refreshIcon,
                    )
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The selected index is the enum ordinal, so the order of the Tab calls below has to
            // match ShopTab's declaration order.
            PrimaryTabRow(selectedTabIndex = tab.ordinal) {
                Tab(selected = tab == ShopTab.CATALOG, onClick = { tab = ShopTab.CATALOG }, text = Pieces.catalogTabText)
                Tab(selected = tab == ShopTab.ORDERS, onClick = { tab = ShopTab.ORDERS }, text = Pieces.ordersTabText)
            }
            // weight(1f) gives the tab content whatever height is left under the tab row.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab) {
                    // Each retry and buy callback is remembered per view model, keeping lambda
                    // identities stable across recompositions.
                    ShopTab.CATALOG -> ShopCatalogTab(
                        catalogState = catalogState,
                        ticketBalance = ticketBalance,
                        rcoinBalance = rcoinBalance,
                        isBalanceLoading = isBalanceLoading,
                        balanceError = balanceError,
                        activeOrderTypeId = activeOrderTypeId,
                        onRetryCatalog = remember(viewModel) { ShopScreenLoadCatalog(viewModel) },
                        onRetryBalance = remember(viewModel) { ShopScreenRefreshBalance(viewModel) },
                        onBuy = onBuy,
                        onBuyRcoins = remember(viewModel) { ShopScreenPurchaseRcoins(viewModel) },
                    )
                    // The orders tab gets only the list state and a reload callback, which it uses
                    // for retry.
                    ShopTab.ORDERS -> ShopOrdersTab(ordersState, remember(viewModel) { ShopScreenLoadOrderHistory(viewModel) })
                }
            }
        }
    }

    // The dialog shows while a request is parked. remember(item) clears the typed text when a
    // different item is parked.
    describing?.let { (item, quantity, paymentMethod) ->
        var description by remember(item) { mutableStateOf("") }
        // Clearing the parked request is what closes the dialog, whether by dismiss, cancel or
        // confirm.
        val close = { describing = null }
        // Sized by its own margins, not the platform's dialog width: under that width a text field in a
        // dialog window is measured again without end in the Robolectric host the tests and runs use.
        AlertDialog(
            onDismissRequest = close,
            modifier = Modifier.padding(horizontal = 24.dp),
            properties = DialogProperties(usePlatformDefaultWidth = false),
            title = { LocalizedText(item.name) },
            text = {
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = Pieces.orderDescriptionLabel,
                    minLines = 3,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        close()
                        viewModel.placeOrder(item, quantity, description.trim(), paymentMethod)
                    },
                    enabled = description.isNotBlank(),
                    content = Pieces.continueButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = close, content = Pieces.cancelButtonContent) },
        )
    }
    // Shown while the view model holds an error message; dismissing goes through the view model,
    // so the message clears there and the dialog leaves on the next recomposition.
    orderError?.let { message ->
        val dismiss = remember(viewModel) { ShopScreenDismissOrderError(viewModel) }
        AlertDialog(
            onDismissRequest = dismiss,
            icon = Pieces.shoppingCartIcon,
            title = Pieces.orderFailedTitle,
            text = { LocalizedText(message) },
            confirmButton = { TextButton(onClick = dismiss, content = Pieces.understoodButtonContent) },
        )
    }
    // Shown after a successful order until it is dismissed through the view model.
    lastOrderResult?.let { result ->
        val dismiss = remember(viewModel) { ShopScreenDismissOrderResult(viewModel) }
        AlertDialog(
            onDismissRequest = dismiss,
            icon = Pieces.giftCardIcon,
            title = Pieces.orderPlacedTitle,
            text = {
                LocalizedText(
                    when {
                        // The checks run in order: a payment link wins, then a new ticket balance,
                        // then the plain accepted text. A result with both pay_url and
                        // new_ticket_balance therefore shows the payment message.
                        result.pay_url != null -> "Заказ ${result.order_id} ждёт оплаты: страница оплаты открыта в браузере."
                        result.new_ticket_balance != null -> "Заказ ${result.order_id} оплачен билетами. Осталось билетов: ${result.new_ticket_balance}."
                        else -> "Заказ ${result.order_id} принят."
                    }
                )
            },
            confirmButton = { TextButton(onClick = dismiss, content = Pieces.okButtonContent) },
        )
    }
}

/** Opens a payment link in the browser; false when nothing on the device can open it. */
internal fun openPaymentPage(context: Context, url: String): Boolean = try {
    // Uses a plain ACTION_VIEW intent, which lets the system choose the app. Only
    // ActivityNotFoundException is caught; any other exception propagates to the caller.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    true
} catch (e: ActivityNotFoundException) {
    false
}

/**
 * Lays out the catalog tab as one lazy list. The balance card comes first, then a loading, error
 * or catalog section chosen by catalogState; the catalog section has a category chip row and the
 * filtered item cards.
 */
@Composable
private fun ShopCatalogTab(
    catalogState: ViewState<ShopCatalogResponse>,
    ticketBalance: Int,
    rcoinBalance: Int,
    isBalanceLoading: Boolean,
    balanceError: String?,
    activeOrderTypeId: String?,
    onRetryCatalog: () -> Unit,
    onRetryBalance: () -> Unit,
    onBuy: (ShopItemDto, Int, String) -> Unit,
    onBuyRcoins: (Int) -> Unit,
) {
    // null means "all categories". The value is saveable, so the choice survives configuration
    // changes.
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    // null in every state except Success, which makes the filter below produce an empty list while
    // loading or on error.
    val catalog = (catalogState as? ViewState.Success)?.data
    // Recomputed only when the catalog or the category changes. For example, selecting category
    // "A" keeps only items whose shop_category is exactly "A". If a reloaded catalog no longer has
    // that category, the list is empty and the empty message shows.
    val items = remember(catalog, category) { catalog?.items.orEmpty().filter { category == null || it.shop_category == category } }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The balance card stays at the top whatever the catalog state is, so balances and RC
        // purchase remain usable while the catalog fails.
        item {
            ShopBalanceCard(ticketBalance, rcoinBalance, isBalanceLoading, balanceError, activeOrderTypeId, onRetryBalance, onBuyRcoins)
        }
        when (catalogState) {
            // Centred spinner as a single list item while the catalog loads.
            ViewState.Loading -> item { Box(Modifier.fillMaxWidth()) { TaiLoadingIndicator(Modifier.align(Alignment.Center)) } }
            is ViewState.Error -> item { MessageWithRetry(catalogState.message, onRetryCatalog) }
            is ViewState.Success -> {
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        item { FilterChip(selected = category == null, onClick = { category = null }, label = Pieces.allCategoriesChipLabel) }
                        // Chips are built by index from the catalog's category list; selecting a
                        // chip stores its name in the category state.
                        items(catalogState.data.categories.size) { index ->
                            val name = catalogState.data.categories[index]
                            FilterChip(selected = category == name, onClick = { category = name }, label = { LocalizedText(name) })
                        }
                    }
                }
                // Passes null as the retry action, because an empty category is not a failure; the
                // (empty) items call below still runs.
                if (items.isEmpty()) item { MessageWithRetry("В этом разделе пока ничего нет", null) }
                // Keys come from type_id. A lazy list requires unique keys, so two items with the
                // same type_id in one filtered list would conflict.
                items(
                    count = items.size,
                    key = ShopCatalogTabKeyAt({ (it as ShopItemDto).type_id }, items),
                    contentType = ShopCatalogTabContentTypeAt(ShopCatalogTabNullContentType, items),
                ) { index ->
                    ShopCatalogTabItem(this, index, items, ticketBalance, activeOrderTypeId, isBalanceLoading, balanceError, onBuy)
                }
            }
        }
    }
}

/** Both balances, their refresh, and buying RC (300–10000) through a payment link. */
@Composable
private fun ShopBalanceCard(
    ticketBalance: Int,
    rcoinBalance: Int,
    isBalanceLoading: Boolean,
    balanceError: String?,
    activeOrderTypeId: String?,
    onRetry: () -> Unit,
    onBuyRcoins: (Int) -> Unit,
) {
    // Holds only digits; it is parsed on each recomposition, not stored as a number.
    var amountText by rememberSaveable { mutableStateOf("") }
    val amount = amountText.toIntOrNull()
    // Inclusive bounds: "299" is invalid, "300" and "10000" are valid, and an empty field gives a
    // null amount, which is invalid.
    val amountValid = amount != null && amount in 300..10000
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer, content = Pieces.balanceIcon)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    when {
                        isBalanceLoading -> LocalizedText("Загружаем баланс…")
                        balanceError != null -> LocalizedText(balanceError, color = MaterialTheme.colorScheme.error)
                        else -> {
                            LocalizedText("Билеты: $ticketBalance", fontWeight = FontWeight.SemiBold)
                            LocalizedText("RC: $rcoinBalance", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // Retry appears only while there is a balance error.
                if (balanceError != null) TextButton(onClick = onRetry, content = Pieces.retryButtonContent)
            }
            // Non-digits are dropped and the text is cut to 5 characters: typing "12a3" keeps
            // "123", and the largest possible number is 99999. The field shows an error only once
            // something is typed and it is out of range.
            OutlinedTextField(
                value = amountText,
                onValueChange = { value -> amountText = value.filter { it.isDigit() }.take(5) },
                modifier = Modifier.fillMaxWidth(),
                label = { LocalizedText("Купить RC, ₽") },
                suffix = Pieces.rcSuffix,
                supportingText = { LocalizedText("От 300 до 10000") },
                isError = amountText.isNotEmpty() && !amountValid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // Disabled while any order is in progress. When enabled, the amount is already known
            // to be valid, so the let always passes it on.
            Button(
                onClick = { amount?.let(onBuyRcoins) },
                enabled = amountValid && activeOrderTypeId == null,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The amount is added to the label only when it is valid.
                LocalizedText(if (amountValid) "Перейти к оплате $amount ₽" else "Перейти к оплате")
            }
        }
    }
}

/**
 * One catalog item: price (with the discount), quantity up to max_quantity, and a button per way to pay.
 * Tickets can be spent only once the balance is known and covers the quantity.
 */
@Composable
internal fun ShopItemCard(
    item: ShopItemDto,
    ticketBalance: Int,
    hasActiveOrderType: Boolean,
    isActiveTypeItem: Boolean,
    balanceLoaded: Boolean,
    onBuy: (Int, String) -> Unit,
) {
    // Keyed on type_id, so each item keeps its own saveable count, starting at 1.
    var quantity by rememberSaveable(item.type_id) { mutableIntStateOf(1) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LocalizedText(item.name, style = MaterialTheme.typography.titleMedium)
            item.price?.let { price ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    LocalizedText("$price ₽", fontWeight = FontWeight.SemiBold)
                    // The struck-through original price shows only when it exists and differs from
                    // the current price.
                    if (item.price_original != null && item.price_original != price) {
                        LocalizedText("${item.price_original} ₽", textDecoration = TextDecoration.LineThrough)
                    }
                    // A null, zero or negative discount shows nothing.
                    item.discount_percent?.takeIf { it > 0 }?.let { LocalizedText("−$it%", color = MaterialTheme.colorScheme.primary) }
                }
            }
            item.ticket_cost?.let { LocalizedText("В билетах: $it", style = MaterialTheme.typography.bodySmall) }
            // The stepper appears only when more than one may be ordered; otherwise quantity stays
            // at 1. Enabling the buttons keeps it within 1..max_quantity.
            if (item.max_quantity > 1) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { Pieces.quantityLabel() }
                    IconButton(onClick = { quantity-- }, enabled = quantity > 1, content = Pieces.decreaseQuantityIcon)
                    LocalizedText("$quantity")
                    IconButton(onClick = { quantity++ }, enabled = quantity < item.max_quantity, content = Pieces.increaseQuantityIcon)
                }
            }
            // The spinner marks the item whose type matches the order now in progress.
            if (isActiveTypeItem) {
                TaiLoadingIndicator(Modifier.size(40.dp).align(Alignment.CenterHorizontally))
            }
            // The cost is scaled by quantity: cost 5 at quantity 3 gives 15. The button is enabled
            // only when no order is active, the balance has loaded and it is at least 15.
            item.ticket_cost?.let { cost ->
                val total = cost * quantity
                Button(
                    onClick = { onBuy(quantity, "tickets") },
                    enabled = !hasActiveOrderType && balanceLoaded && ticketBalance >= total,
                    modifier = Modifier.fillMaxWidth(),
                ) { LocalizedText("Купить за билеты: $total") }
                // The shortage note is suppressed until the balance is loaded, so an unknown
                // balance is not reported as too low.
                if (balanceLoaded && ticketBalance < total) {
                    LocalizedText("Не хватает билетов", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The link payment has no balance check; only an active order disables it. The label
            // shows price times quantity.
            item.price?.let { price ->
                OutlinedButton(
                    onClick = { onBuy(quantity, "yoomoney") },
                    enabled = !hasActiveOrderType,
                    modifier = Modifier.fillMaxWidth(),
                ) { LocalizedText("Оплатить: ${price * quantity} ₽") }
            }
        }
    }
}

/**
 * Chooses spinner, error with retry, empty message or list from the order-history state; only the
 * error case offers the reload callback.
 */
@Composable
private fun ShopOrdersTab(ordersState: ViewState<List<OrderDto>>, onRetry: () -> Unit) {
    when (ordersState) {
        ViewState.Loading -> Box(Modifier.fillMaxSize()) { TaiLoadingIndicator(Modifier.align(Alignment.Center)) }
        is ViewState.Error -> MessageWithRetry(ordersState.message, onRetry)
        is ViewState.Success -> {
            val orders = ordersState.data
            // An empty history is a success, so no retry is offered.
            if (orders.isEmpty()) {
                MessageWithRetry("Заказов пока нет", null)
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys come from order_id, so every order in the list must have a distinct
                    // one.
                    items(
                        count = orders.size,
                        key = ShopOrdersTabKeyAt({ (it as OrderDto).order_id }, orders),
                        contentType = ShopOrdersTabContentTypeAt(ShopOrdersTabNullContentType, orders),
                    ) { index -> ShopOrdersTabItem(this, index, orders) }
                }
            }
        }
    }
}

/** One order of the history: what, how many, the price (none for tickets), status and time. */
@Composable
internal fun OrderCard(order: OrderDto) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            LocalizedText(order.description, style = MaterialTheme.typography.titleSmall)
            // A null price means the order was paid in tickets, and the text says so instead of
            // showing an amount.
            LocalizedText(
                "Количество: ${order.quantity} · " + (order.price?.let { "$it ₽" } ?: "за билеты"),
                style = MaterialTheme.typography.bodySmall,
            )
            // Unknown status codes are shown as the raw string from the server.
            LocalizedText(ORDER_STATUSES[order.status] ?: order.status, fontWeight = FontWeight.SemiBold)
            // Keeps the first 16 characters and swaps 'T' for a space, so a value shaped
            // "YYYY-MM-DDTHH:MM:SS" shows as "YYYY-MM-DD HH:MM".
            order.timestamp?.let { LocalizedText(it.take(16).replace('T', ' '), style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Only these two status codes are translated; OrderCard shows any other code unchanged.
 */
private val ORDER_STATUSES = mapOf("paid" to "Оплачен", "pending_payment" to "Ждёт оплаты")
