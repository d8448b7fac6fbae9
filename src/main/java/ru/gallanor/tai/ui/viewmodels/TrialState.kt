/*
 * Trial activation states; Success carries the PRO expiry the server returned, which may be null.
 */
package ru.gallanor.tai.ui.viewmodels

sealed class TrialState {
    object Idle : TrialState()
    object Loading : TrialState()
    data class Success(val proExpiresAt: String?) : TrialState()
    data class Error(val message: String) : TrialState()
}
