/*
 * Keeps process-wide caches of the user profile and the bootstrap data, each in its own
 * ExpiringValue with its own lifetime, loading them through RetrofitClient.api. clear drops both,
 * so the next get call reloads.
 */
package ru.gallanor.tai.data.remote

import ru.gallanor.tai.data.api.BootstrapResponse
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.api.UserProfileDto

object AppDataRepository {
    /**
     * Profile entries expire after 30 seconds, half the bootstrap lifetime, so profile data is
     * reloaded more often.
     */
    private const val PROFILE_TTL_MS = 30_000L
    private const val BOOTSTRAP_TTL_MS = 60_000L

    private val profile = ExpiringValue<UserProfileDto>(PROFILE_TTL_MS)
    private val bootstrap = ExpiringValue<BootstrapResponse>(BOOTSTRAP_TTL_MS)

    suspend fun getProfile(forceRefresh: Boolean = false): UserProfileDto =
        profile.get(forceRefresh) { RetrofitClient.api.getProfile() }

    suspend fun getBootstrap(forceRefresh: Boolean = false): BootstrapResponse =
        bootstrap.get(forceRefresh) { RetrofitClient.api.getBootstrap() }

    fun invalidateProfile() {
        profile.invalidate()
    }

    fun invalidateBootstrap() {
        bootstrap.invalidate()
    }

    /**
     * Both caches are invalidated but nothing is fetched here; loading waits for the next get
     * call.
     */
    fun clear() {
        invalidateProfile()
        invalidateBootstrap()
    }
}
