/*
 * Picks a capped backoff delay for each reconnect attempt and decides whether reconnecting is
 * allowed at all.
 */
package com.selterio.anyfield.propertysurvey.input

internal object DistanceMeterReconnectPolicy {
    private val delays = longArrayOf(900L, 1_600L, 3_000L, 5_000L, 8_000L, 12_000L)

    /**
     * Out-of-range attempts clamp to the ends: attempt -1 waits 900 ms, attempt 9 waits 12000 ms.
     */
    fun delayMillis(attempt: Int): Long = delays[attempt.coerceIn(0, delays.lastIndex)]

    fun shouldReconnect(
        hasRememberedDevice: Boolean,
        manuallyDisconnected: Boolean,
        bluetoothEnabled: Boolean,
        hasPermissions: Boolean,
        closed: Boolean,
    ): Boolean = hasRememberedDevice && !manuallyDisconnected && bluetoothEnabled && hasPermissions && !closed
}
