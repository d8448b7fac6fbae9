package ru.gallanor.tai.ui.viewmodels

import ru.gallanor.tai.data.api.LabMeResponse

// Runs as one of the parallel requests of the overview refresh.
internal suspend fun AdminViewModel.fetchLabMe(): Result<LabMeResponse> = runCatching { api.getLabMe() }
