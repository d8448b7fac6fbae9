package ru.gallanor.tai.ui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import ru.gallanor.tai.util.toUserMessage

internal suspend fun AdminViewModel.refreshLiveSnapshot(scope: CoroutineScope) {
    // Both requests start before either is awaited, so they run concurrently.
    val statsDeferred = scope.async { runCatching { api.getLabStats() } }
    val operationsDeferred = scope.async { runCatching { api.getLabOperationsOverview() } }

    statsDeferred.await().onSuccess { response ->
        if (response.error != null) {
            _liveRefreshError.value = response.error
        } else {
            _statsState.value = ViewState.Success(response)
            _liveRefreshError.value = null
            markStatsUpdated()
        }
    }.onFailure { error ->
        _liveRefreshError.value = error.toUserMessage("Статистика временно не обновляется")
    }

    // Handled after stats, so an operations failure message replaces any stats error, while an
    // operations success leaves that error in place.
    operationsDeferred.await().onSuccess { overview ->
        _operationsState.value = ViewState.Success(overview)
    }.onFailure { error ->
        _liveRefreshError.value = error.toUserMessage("Состояние системы временно не обновляется")
    }
}
