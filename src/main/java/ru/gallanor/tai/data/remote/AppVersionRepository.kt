/*
 * Caches the app version response for 60 seconds, timed with a monotonic clock so wall-clock
 * changes do not affect expiry. get checks the cache without a lock, then loads under a Mutex so
 * callers queued behind a load reuse its result.
 */
package ru.gallanor.tai.data.remote

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.gallanor.tai.data.api.AppVersionDto
import ru.gallanor.tai.data.api.RetrofitClient

object AppVersionRepository {
    @Volatile
    private var cached: AppVersionDto? = null
    @Volatile
    private var cachedAtMs: Long = 0L
    private val mutex = Mutex()

    suspend fun get(forceRefresh: Boolean = false): AppVersionDto {
        val nowMs = monotonicMillis()
        // Load time taken before waiting for the lock; a change seen inside the lock means another
        // caller loaded, and that value is reused even with forceRefresh.
        val lastCachedAt = cachedAtMs

        cachedValueIfFresh(nowMs, forceRefresh)?.let { return it }

        return mutex.withLock {
            // Another caller refreshed the cache while this one waited for the lock.
            if (cachedAtMs != lastCachedAt) {
                cached?.let { return it }
            }

            val recheckNowMs = monotonicMillis()
            cachedValueIfFresh(recheckNowMs, forceRefresh)?.let { return it }

            val loadedData = RetrofitClient.api.getAppVersion()
            cached = loadedData
            cachedAtMs = monotonicMillis()
            loadedData
        }
    }

    private fun cachedValueIfFresh(nowMs: Long, forceRefresh: Boolean): AppVersionDto? {
        if (forceRefresh) {
            return null
        }
        val cachedValue = cached ?: return null
        // nowMs may predate a newer cachedAtMs, for example 100 against 105, which gives an age of
        // -5; that age is clamped to 0 and the entry counts as fresh.
        val ageMs = (nowMs - cachedAtMs).coerceAtLeast(0L)
        return if (ageMs < CACHE_TTL_MS) cachedValue else null
    }

    private fun monotonicMillis(): Long = System.nanoTime() / 1_000_000L

    const val CACHE_TTL_MS = 60_000L
}
