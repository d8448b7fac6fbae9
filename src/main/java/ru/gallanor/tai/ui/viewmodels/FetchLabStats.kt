package ru.gallanor.tai.ui.viewmodels

import ru.gallanor.tai.data.api.LabStatsResponse

// Runs as one of the parallel requests of the overview refresh.
internal suspend fun AdminViewModel.fetchLabStats(): Result<LabStatsResponse> = runCatching { api.getLabStats() }
