package com.selterio.anyfield.telemetry

/**
 * Paces a repeated delivery on the elapsed-realtime clock: due at once, then one interval after a
 * success; after a failure it backs off like the telemetry queue, never longer than the interval.
 */
class PeriodicDelivery(private val intervalMillis: Long = ForegroundLocationCadence.INTERVAL_MILLIS) {
    private var nextMillis: Long? = null
    private var failures = 0

    @Synchronized
    fun due(nowElapsedMs: Long): Boolean = nextMillis.let { it == null || nowElapsedMs >= it }

    @Synchronized
    fun succeeded(nowElapsedMs: Long) {
        failures = 0
        nextMillis = nowElapsedMs + intervalMillis
    }

    @Synchronized
    fun failed(nowElapsedMs: Long) {
        nextMillis = nowElapsedMs + TelemetryQueue.retryDelay(failures++).coerceAtMost(intervalMillis)
    }
}
