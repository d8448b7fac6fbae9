/*
 * Holds the shop screen's state: the catalog, ticket and RCoin balances, order history, and the
 * outcome of the current purchase, each exposed as a read-only StateFlow over a private mutable
 * one. Each loader launches in viewModelScope, sets Loading or clears its error first, then stores
 * a success value or a user-facing message from toUserMessage. Orders and RCoin purchases share
 * _activeOrderTypeId as a single busy flag. A returned payment link goes to pendingPayUrl, and the
 * UI must then call consumePendingPayUrl or reportPaymentOpenError so the same link is not opened
 * twice.
 */
package ru.gallanor.tai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.api.CreateOrderRequest
import ru.gallanor.tai.data.api.CreateOrderResponse
import ru.gallanor.tai.data.api.OrderDto
import ru.gallanor.tai.data.api.RcoinPurchaseRequest
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.api.ShopCatalogResponse
import ru.gallanor.tai.data.api.ShopItemDto
import ru.gallanor.tai.data.remote.AppDataRepository
import ru.gallanor.tai.util.toUserMessage

class ShopViewModel : ViewModel() {
    private val api = RetrofitClient.api

    private val _catalogState = MutableStateFlow<ViewState<ShopCatalogResponse>>(ViewState.Loading)
    val catalogState: StateFlow<ViewState<ShopCatalogResponse>> = _catalogState.asStateFlow()

    /**
     * Stays 0 until refreshBalance succeeds; a failed refresh keeps the previous values and sets
     * balanceError instead.
     */
    private val _ticketBalance = MutableStateFlow(0)
    val ticketBalance: StateFlow<Int> = _ticketBalance.asStateFlow()

    /** Баланс RCoins, полученный вместе с профилем. */
    private val _rcoinBalance = MutableStateFlow(0)
    val rcoinBalance: StateFlow<Int> = _rcoinBalance.asStateFlow()

    /**
     * Starts true because init calls refreshBalance right away.
     */
    private val _isBalanceLoading = MutableStateFlow(true)
    val isBalanceLoading: StateFlow<Boolean> = _isBalanceLoading.asStateFlow()

    private val _balanceError = MutableStateFlow<String?>(null)
    val balanceError: StateFlow<String?> = _balanceError.asStateFlow()

    /**
     * Stays Loading until loadOrderHistory is called; init does not load history.
     */
    private val _ordersState = MutableStateFlow<ViewState<List<OrderDto>>>(ViewState.Loading)
    val ordersState: StateFlow<ViewState<List<OrderDto>>> = _ordersState.asStateFlow()

    /**
     * Тип в процессе заказа: `type_id` покупаемой позиции либо "rcoins",
     * когда создаётся покупка RCoins. Блокирует повторные нажатия.
     */
    private val _activeOrderTypeId = MutableStateFlow<String?>(null)
    val activeOrderTypeId: StateFlow<String?> = _activeOrderTypeId.asStateFlow()

    private val _orderError = MutableStateFlow<String?>(null)
    val orderError: StateFlow<String?> = _orderError.asStateFlow()

    private val _pendingPayUrl = MutableStateFlow<String?>(null)
    val pendingPayUrl: StateFlow<String?> = _pendingPayUrl.asStateFlow()

    private val _lastOrderResult = MutableStateFlow<CreateOrderResponse?>(null)
    val lastOrderResult: StateFlow<CreateOrderResponse?> = _lastOrderResult.asStateFlow()

    /**
     * The catalog and balance loads run as separate coroutines, so either can finish first, and
     * one failing does not affect the other.
     */
    init {
        loadCatalog()
        refreshBalance()
    }

    fun loadCatalog() {
        viewModelScope.launch {
            _catalogState.value = ViewState.Loading
            try {
                _catalogState.value = ViewState.Success(api.getShopCatalog())
            } catch (e: Exception) {
                _catalogState.value =
                    ViewState.Error(e.toUserMessage("Не удалось загрузить магазин"))
            }
        }
    }

    fun refreshBalance() {
        viewModelScope.launch {
            _isBalanceLoading.value = true
            _balanceError.value = null
            try {
                // Both balances are read from the same profile, so tickets and RCoins update
                // together.
                val profile = AppDataRepository.getProfile(true)
                _ticketBalance.value = profile.tickets
                _rcoinBalance.value = profile.rcoins
            } catch (e: Exception) {
                _balanceError.value = e.toUserMessage("Не удалось обновить баланс")
            } finally {
                _isBalanceLoading.value = false
            }
        }
    }

    fun loadOrderHistory() {
        viewModelScope.launch {
            _ordersState.value = ViewState.Loading
            try {
                _ordersState.value = ViewState.Success(api.getOrderHistory().orders)
            } catch (e: Exception) {
                _ordersState.value =
                    ViewState.Error(e.toUserMessage("Не удалось загрузить заказы"))
            }
        }
    }

    /**
     * Создаёт заказ на позицию из каталога с выбранным способом оплаты.
     */
    fun placeOrder(
        item: ShopItemDto,
        quantity: Int,
        description: String?,
        paymentMethod: String,
    ) {
        // Returns without any error while another order or RCoin purchase is in progress. The flag
        // is set inside the coroutine, not before launch.
        if (_activeOrderTypeId.value != null) return
        viewModelScope.launch {
            _activeOrderTypeId.value = item.type_id
            _orderError.value = null
            try {
                val response = api.createOrder(
                    CreateOrderRequest(
                        item.type_id,
                        quantity,
                        description,
                        paymentMethod,
                    )
                )
                _lastOrderResult.value = response
                // A "yoomoney" order that has a link is not yet paid, so the balance is left as is
                // and the link is published. Any other method, or a missing link, is treated as
                // complete, and balance and history are reloaded.
                if (response.payment_method == "yoomoney"
                    && response.pay_url != null
                ) {
                    _pendingPayUrl.value = response.pay_url
                } else {
                    refreshBalance()
                    loadOrderHistory()
                }
            } catch (e: Exception) {
                _orderError.value = e.toUserMessage("Не удалось оформить заказ")
            } finally {
                // Clearing in finally releases the busy flag after an error too, so the buttons
                // become usable again.
                _activeOrderTypeId.value = null
            }
        }
    }

    /**
     * Создаёт покупку RCoins на указанную сумму (от 300 до 10000).
     * Полученная ссылка на оплату публикуется в `pendingPayUrl`.
     */
    fun purchaseRcoins(amount: Int) {
        if (_activeOrderTypeId.value != null) return
        // The range is inclusive: 300 and 10000 are accepted, while 299 or 10001 are dropped
        // silently with no orderError.
        if (amount !in 300..10000) return
        viewModelScope.launch {
            _activeOrderTypeId.value = "rcoins"
            _orderError.value = null
            try {
                val response = api.createRcoinPurchase(RcoinPurchaseRequest(amount))
                _lastOrderResult.value = response
                val payUrl = response.pay_url
                // Unlike placeOrder, a response without a link is reported as an error, because an
                // RCoin purchase cannot finish without external payment.
                if (payUrl != null) {
                    _pendingPayUrl.value = payUrl
                } else {
                    _orderError.value = "Сервер не вернул ссылку на оплату."
                }
            } catch (e: Exception) {
                _orderError.value = e.toUserMessage("Не удалось создать покупку RCoins")
            } finally {
                _activeOrderTypeId.value = null
            }
        }
    }

    /**
     * Called after the UI has opened the link, so that collecting the flow again does not reopen
     * it.
     */
    fun consumePendingPayUrl() {
        _pendingPayUrl.value = null
    }

    /**
     * Clears the link and replaces it with a message. The order already created on the server is
     * not cancelled here.
     */
    fun reportPaymentOpenError() {
        _pendingPayUrl.value = null
        _orderError.value =
            "Не удалось открыть страницу оплаты. Установите браузер и повторите заказ."
    }

    fun dismissOrderError() {
        _orderError.value = null
    }

    /**
     * lastOrderResult is only cleared here. Later orders overwrite it, but errors do not reset it.
     */
    fun dismissOrderResult() {
        _lastOrderResult.value = null
    }
}
