/*
 * Tracks foreground state and spaces samples five minutes apart. enter and leave return true only
 * on a real state change, poll fires at most once per interval, and delay gives the wait until the
 * next due sample.
 */
package com.selterio.anyfield.telemetry

class ForegroundLocationCadence {
  var foreground = false
    private set
  private var nextSampleMillis = 0L

  fun enter(nowMillis: Long): Boolean {
    if (foreground) return false
    foreground = true
    nextSampleMillis = nowMillis + INTERVAL_MILLIS
    return true
  }

  fun leave(): Boolean {
    if (!foreground) return false
    foreground = false
    return true
  }

  fun poll(nowMillis: Long): Boolean {
    // Entering at 0 sets the next sample to 300000; poll at 299999 is false, and at 300000 it is
    // true and moves the next sample to 600000.
    if (!foreground || nowMillis < nextSampleMillis) return false
    nextSampleMillis = nowMillis + INTERVAL_MILLIS
    return true
  }

  fun delay(nowMillis: Long): Long =
    (nextSampleMillis - nowMillis).coerceAtLeast(0L)

  companion object {
    const val INTERVAL_MILLIS = 5L * 60L * 1_000L
  }
}
