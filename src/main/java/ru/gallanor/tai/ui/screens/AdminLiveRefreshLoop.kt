/*
 * Calls refreshLiveSnapshot every 30 seconds until the calling coroutine is cancelled.
 */
package ru.gallanor.tai.ui.screens

import kotlinx.coroutines.delay
import ru.gallanor.tai.ui.viewmodels.AdminViewModel

internal suspend fun AdminViewModel.refreshLiveSnapshotLoop() {
    while (true) {
        // Waiting comes first, so the first refresh happens only after 30 seconds.
        delay(30_000)
        refreshLiveSnapshot()
    }
}
