package com.selterio.anyfield.telemetry

/**
 * Until the first fix of a scope arrives, and for at most its first 2 min, locations are requested
 * every 5 s; after that at the policy's interval, never more often than every 5 min.
 */
object LocationSamplingCadence {
    const val FIRST_POINT_WINDOW_MILLIS = 120_000L
    const val FIRST_POINT_INTERVAL_MILLIS = 5_000L
    const val MINIMUM_INTERVAL_MILLIS = 300_000L

    fun interval(initialFixReceived: Boolean, configuredMillis: Long, elapsedMillis: Long): Long =
        if (!initialFixReceived && elapsedMillis in 0 until FIRST_POINT_WINDOW_MILLIS) FIRST_POINT_INTERVAL_MILLIS
        else maxOf(configuredMillis, MINIMUM_INTERVAL_MILLIS)
}
