package ru.gallanor.tai.ui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import ru.gallanor.tai.data.api.LabMeResponse
import ru.gallanor.tai.util.toUserMessage

private class AdminViewModelRefreshOverview(
    private val viewModel: AdminViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Both requests start at once. The stats result is awaited only after the permission-gated
        // loads have been called.
        val meDeferred = scope.async { loadMe(viewModel) }
        val statsDeferred = scope.async { loadStats(viewModel) }

        viewModel._meState.value = meDeferred.await()
            .fold(
                onSuccess = { response -> ViewState.Success(response) },
                onFailure = { error -> ViewState.Error(error.toUserMessage("Нет доступа к админке")) },
            )

        // Only load the sections the current user is allowed to see
        val permissions = ((viewModel._meState.value as? ViewState.Success<*>)?.data as LabMeResponse?)?.permissions
        // If the profile request failed, permissions are null and none of the section loads run.
        if (permissions != null) {
            if ("all" in permissions || "characters" in permissions) {
                viewModel.loadModeration()
                viewModel.loadSafety()
            }
            if ("all" in permissions || "categories" in permissions) {
                viewModel.loadTags()
            }
            if ("all" in permissions || "stats" in permissions) {
                viewModel.loadOperations()
            }
        }

        // A response with an error field becomes an Error state even though the request itself
        // succeeded.
        viewModel._statsState.value = statsDeferred.await()
            .fold(
                onSuccess = { response ->
                    response.error?.let { message -> ViewState.Error(message) }
                        ?: run {
                            val success = ViewState.Success(response)
                            // Stats are marked as updated only when the response has no error.
                            viewModel.markStatsUpdated()
                            success
                        }
                },
                onFailure = { error -> ViewState.Error(error.toUserMessage("Не удалось загрузить статистику")) },
            )
    }
}
