/*
 * Caches one value for ttlMillis, filling it through a caller-supplied suspend loader under a
 * mutex so that concurrent callers share a single load. get checks freshness once without the lock
 * and again inside it. invalidate bumps a generation counter so that a load already running is not
 * stored.
 */
package ru.gallanor.tai.data.remote

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ExpiringValue<T : Any>(
    private val ttlMillis: Long,
    private val nowMillis: () -> Long = {
        System.nanoTime() / 1_000_000L
    }
) {
    private val mutex = Mutex()
    private var value: T? = null
    private var loadedAt = Long.MIN_VALUE
    private var generation = 0

    suspend fun get(forceRefresh: Boolean = false, loader: suspend () -> T): T {
        current(forceRefresh)?.let { return it }

        return mutex.withLock {
            // Re-checked under the lock so callers that queued behind a completed load reuse its
            // result instead of loading again.
            current(forceRefresh)?.let { return@withLock it }

            val loadGeneration = generation
            loader().also { freshValue ->
                // A load that an invalidate() overtook returns its result to its caller but does
                // not keep it, so a caller waiting behind it loads afresh.
                if (generation == loadGeneration) {
                    value = freshValue
                    loadedAt = nowMillis()
                }
            }
        }
    }

    fun invalidate() {
        generation++
        value = null
        loadedAt = Long.MIN_VALUE
    }

    private fun current(forceRefresh: Boolean): T? {
        if (forceRefresh) return null

        val cachedValue = value ?: return null
        val age = nowMillis() - loadedAt
        // With ttlMillis 1000 and loadedAt 5000, a read at 6000 (age 1000) is still served, while
        // a read at 6001 returns null and triggers a load.
        return cachedValue.takeIf { age <= ttlMillis }
    }
}
