package ru.gallanor.tai

const val HEARTBEAT_INTERVAL_MS = 2 * 60 * 1000L

fun heartbeatDelayMillis(nowMillis: Long, lastAttemptMillis: Long): Long {
    if (lastAttemptMillis <= 0L) return 0L
    // E.g. 30 s since the last attempt leaves 90 s; a backwards clock waits the full interval.
    return (HEARTBEAT_INTERVAL_MS - (nowMillis - lastAttemptMillis).coerceAtLeast(0L)).coerceAtLeast(0L)
}
