/*
 * Fetches subscription plans as soon as the view model is created and exposes plan, payment and
 * trial progress as read-only state flows for the UI. buyPlan asks the server for a payment and
 * puts the returned pay URL into pendingPayUrl. The UI opens that URL and then must call
 * consumePendingPayUrl, or reportPaymentOpenError if it could not open it, so that the same URL is
 * not opened again. activateTrial moves trialState through Loading to Success or Error. After a
 * successful activation it drops the cached profile and reloads the plans.
 */
package ru.gallanor.tai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.api.SubscriptionPayRequest
import ru.gallanor.tai.data.api.SubscriptionPlansResponse
import ru.gallanor.tai.data.remote.AppDataRepository
import ru.gallanor.tai.util.toUserMessage

class SubscriptionsViewModel : ViewModel() {
    private val api = RetrofitClient.api

    /**
     * Starts as Loading because init fetches the plans right away.
     */
    private val _plansState = MutableStateFlow<ViewState<SubscriptionPlansResponse>>(ViewState.Loading)
    val plansState: StateFlow<ViewState<SubscriptionPlansResponse>> = _plansState.asStateFlow()

    private val _payInProgress = MutableStateFlow(false)
    val payInProgress: StateFlow<Boolean> = _payInProgress.asStateFlow()

    private val _pendingPayUrl = MutableStateFlow<String?>(null)
    val pendingPayUrl: StateFlow<String?> = _pendingPayUrl.asStateFlow()

    private val _payError = MutableStateFlow<String?>(null)
    val payError: StateFlow<String?> = _payError.asStateFlow()

    private val _trialState = MutableStateFlow<TrialState>(TrialState.Idle)
    val trialState: StateFlow<TrialState> = _trialState.asStateFlow()

    init {
        loadPlans()
    }

    fun loadPlans() {
        viewModelScope.launch {
            // Resets to Loading on every reload, so a retry after an error shows progress instead
            // of the old message.
            _plansState.value = ViewState.Loading
            try {
                val data = api.getSubscriptionPlans()
                _plansState.value = ViewState.Success(data)
            } catch (e: Exception) {
                _plansState.value = ViewState.Error(
                    e.toUserMessage("Не удалось загрузить тарифы")
                )
            }
        }
    }

    /** Создаёт платёж на сервере и сигналит UI открыть pay_url в браузере. */
    fun buyPlan(subType: String, months: Int) {
        // Ignores repeat taps while a payment request is still running.
        if (_payInProgress.value) return
        viewModelScope.launch {
            _payInProgress.value = true
            // Clears any earlier payment error so a stale message does not stay on screen during
            // the new attempt.
            _payError.value = null
            try {
                val response = api.paySubscription(
                    SubscriptionPayRequest(subType, months)
                )
                // The URL stays here until the UI consumes it, so it works as a one-shot signal to
                // open the browser.
                _pendingPayUrl.value = response.pay_url
            } catch (e: Exception) {
                _payError.value = e.toUserMessage("Не удалось создать ссылку на оплату")
            } finally {
                // Runs on success and on failure, so the buy action is enabled again either way.
                _payInProgress.value = false
            }
        }
    }

    fun activateTrial() {
        // Ignores repeat calls while an activation is still running.
        if (_trialState.value is TrialState.Loading) return
        viewModelScope.launch {
            _trialState.value = TrialState.Loading
            try {
                val resp = api.activateTrial()
                _trialState.value = TrialState.Success(resp.pro_expires_at)
                // Refresh plans after the trial is activated, and drop the cached profile that still
                // shows the account without PRO
                AppDataRepository.invalidateProfile()
                // loadPlans starts its own coroutine, so plansState goes back to Loading after the
                // trial succeeds.
                loadPlans()
            } catch (e: Exception) {
                _trialState.value = TrialState.Error(
                    e.toUserMessage("Не удалось активировать пробный период")
                )
            }
        }
    }

    fun consumePendingPayUrl() {
        _pendingPayUrl.value = null
    }

    fun reportPaymentOpenError() {
        // Drops the URL so it is not retried and shows an error in its place.
        _pendingPayUrl.value = null
        _payError.value =
            "Не удалось открыть страницу оплаты. Установите браузер и повторите попытку."
    }

    fun dismissPayError() {
        _payError.value = null
    }

    fun dismissTrialState() {
        _trialState.value = TrialState.Idle
    }
}
