/*
 * Detects double taps on keyed marks: each register call either completes the pending first tap or
 * replaces it with the current tap.
 */
package com.selterio.anyfield.propertysurvey.ui

import kotlin.math.hypot

class AngleMarkDoubleTapTracker(
    private val timeoutMs: Long,
    private val maximumDistancePx: Float
) {
    private var firstTap: Tap? = null

    fun register(key: String, x: Float, y: Float, timeMs: Long): Boolean {
        val pending = firstTap
        // A match needs the same key, no step back in time, a gap within timeoutMs and a
        // straight-line distance within maximumDistancePx.
        val accepted = pending?.let {
            it.key == key &&
                timeMs >= it.timeMs &&
                timeMs - it.timeMs <= timeoutMs &&
                hypot((x - it.x).toDouble(), (y - it.y).toDouble()) <= maximumDistancePx.toDouble()
        } ?: false
        // A completed pair clears the pending tap, so a third quick tap starts a new pair instead
        // of counting again.
        firstTap = if (accepted) null else Tap(key, x, y, timeMs)
        return accepted
    }

    fun clear() {
        firstTap = null
    }

    private data class Tap(val key: String, val x: Float, val y: Float, val timeMs: Long)
}
