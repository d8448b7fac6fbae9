/*
 * States of an update check: idle, checking, up to date, update available with its info, or failed
 * with a message.
 */
package ru.gallanor.tai.ui.viewmodels

import ru.gallanor.tai.update.UpdateInfo

sealed class UpdateCheckState {
    object Idle : UpdateCheckState()
    object Checking : UpdateCheckState()
    object UpToDate : UpdateCheckState()
    data class Available(val info: UpdateInfo) : UpdateCheckState()
    data class Failed(val message: String) : UpdateCheckState()
}
