package com.selterio.anyfield.telemetry

/** A location point is due when none was attempted yet, or one sampling interval after the last attempt. */
object LocationUploadCadence {
    fun due(lastAttemptElapsedNanos: Long, currentElapsedNanos: Long, configuredPolicyMillis: Long): Boolean {
        if (lastAttemptElapsedNanos == 0L) return true
        val interval = maxOf(configuredPolicyMillis, LocationSamplingCadence.MINIMUM_INTERVAL_MILLIS)
        return (currentElapsedNanos - lastAttemptElapsedNanos) / 1_000_000L >= interval
    }
}
