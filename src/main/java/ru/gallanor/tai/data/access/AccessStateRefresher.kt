/*
 * Re-fetches the signed-in user's bootstrap data and copies its access state and admin flag into
 * the session cache and the global app settings. Callers either start a background refresh or
 * await refreshIfDue directly. Both paths run the login and due checks, then repeat them under a
 * mutex, so a caller that waited for the lock skips the fetch if conditions changed. An onboarding
 * state publishes an AccessIssue and bumps the session-expired signal, while "active" clears only
 * onboarding issues.
 */
package ru.gallanor.tai.data.access

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.gallanor.tai.AccessIssue
import ru.gallanor.tai.AppSettings
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.data.remote.AppDataRepository

object AccessStateRefresher {
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    const val REFRESH_INTERVAL_MS = 60 * 60 * 1000L
    /**
     * Launched refreshes start on the main thread, and SupervisorJob keeps one failed child from
     * cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutex = Mutex()
    private var backgroundJob: Job? = null

    fun refreshInBackground(sessionManager: SessionManager, force: Boolean = false) {
        // A call made while a refresh is still running is dropped, even with force = true.
        if (backgroundJob?.isActive == true) return
        backgroundJob = scope.launch {
            refreshIfDue(sessionManager, force)
        }
    }

    /**
     * Returns true only when a bootstrap was fetched and applied. It returns false when logged
     * out, when not due, or when the fetch threw.
     */
    suspend fun refreshIfDue(sessionManager: SessionManager, force: Boolean = false): Boolean {
        if (!sessionManager.isLoggedIn()) return false
        if (!force && !sessionManager.isAccessCheckDue(REFRESH_INTERVAL_MS)) return false

        return mutex.withLock {
            // Conditions may have changed while waiting for the lock
            if (!sessionManager.isLoggedIn()) return@withLock false
            if (!force && !sessionManager.isAccessCheckDue(REFRESH_INTERVAL_MS)) {
                return@withLock false
            }

            // Any exception from the fetch becomes a false result, and the cached state and
            // settings stay untouched.
            val result = runCatching { AppDataRepository.getBootstrap(forceRefresh = true) }
            if (result.isFailure) {
                false
            } else {
                val bootstrap = result.getOrThrow()
                sessionManager.saveCachedAccessState(bootstrap.access_state)
                sessionManager.saveCachedAdminStatus(bootstrap.user.is_admin)
                AppSettings.isAdmin.value = bootstrap.user.is_admin
                applyBootstrapState(bootstrap.access_state)
                true
            }
        }
    }

    private fun applyBootstrapState(state: String) {
        // Unrecognised states match no branch and change nothing.
        when (state) {
            "active" -> {
                // Issues with codes outside ONBOARDING_CODES stay in place.
                if (AppSettings.accessIssue.value?.code in ONBOARDING_CODES) {
                    AppSettings.accessIssue.value = null
                }
            }
            "tos_required" -> publishIssue(
                AccessIssue(
                    code = "tos_required",
                    message = "Перед продолжением необходимо принять условия использования."
                )
            )
            "privacy_consent_required" -> publishIssue(
                AccessIssue(
                    code = "privacy_consent_required",
                    message = "Перед продолжением необходимо подтвердить согласие на обработку персональных данных."
                )
            )
            "date_of_birth_required" -> publishIssue(
                AccessIssue(
                    code = "date_of_birth_required",
                    message = "Перед продолжением необходимо указать дату рождения."
                )
            )
        }
    }

    private fun publishIssue(issue: AccessIssue) {
        // Re-publishing the same code is a no-op, so the signal increments only when the issue
        // code changes.
        if (AppSettings.accessIssue.value?.code != issue.code) {
            AppSettings.accessIssue.value = issue
            AppSettings.sessionExpiredSignal.value += 1
        }
    }

    private val ONBOARDING_CODES = setOf(
        "tos_required",
        "privacy_consent_required",
        "date_of_birth_required",
    )
}
