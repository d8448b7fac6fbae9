package ru.gallanor.tai.data.remote

import java.util.concurrent.CancellationException

internal class SessionValue<K : Any, T : Any>(ttlMillis: Long) {
    private val cache = ExpiringValue<T>(ttlMillis)
    private val lock = Any()
    private var owner: K? = null

    // The cached value belongs to one key; a key change drops it, and a result is discarded
    // if the current key no longer matches after loading.
    suspend fun get(
        key: K,
        currentKey: () -> K?,
        forceRefresh: Boolean = false,
        loader: suspend () -> T,
    ): T {
        synchronized(lock) {
            // Checked before taking ownership, so a caller with a stale key never clears the
            // current key's cached value.
            if (currentKey() != key) throw CancellationException("Session changed")
            if (owner != key) {
                cache.invalidate()
                owner = key
            }
        }
        // Loads outside the lock, since a suspending loader cannot run inside synchronized.
        val result = cache.get(forceRefresh, loader)
        if (currentKey() != key) throw CancellationException("Session changed")
        return result
    }

    fun invalidate() {
        synchronized(lock) {
            owner = null
            cache.invalidate()
        }
    }
}
