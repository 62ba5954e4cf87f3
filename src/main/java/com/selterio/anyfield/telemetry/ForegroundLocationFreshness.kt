/*
 * Decides whether a fix is usable. Coordinates and accuracy must be in range, the elapsed capture
 * time must lie between the scope start and now, and both wall-clock and elapsed ages must fit the
 * validity window.
 */
package com.selterio.anyfield.telemetry

import kotlin.math.min

object ForegroundLocationFreshness {
  fun allowed(
    latitude: Double,
    longitude: Double,
    accuracy: Float,
    capturedMillis: Long,
    capturedElapsedNanos: Long,
    scopeStartedNanos: Long,
    nowMillis: Long,
    nowElapsedNanos: Long,
    retentionMillis: Long
  ): Boolean {
    if (
      !latitude.isFinite() || latitude !in -90.0..90.0 ||
      !longitude.isFinite() || longitude !in -180.0..180.0 ||
      !accuracy.isFinite() || accuracy !in 0f..100_000f ||
      capturedElapsedNanos < scopeStartedNanos ||
      capturedElapsedNanos > nowElapsedNanos
    ) {
      return false
    }
    // The window is at most two minutes; a retention of 20000 gives 20000 ms, so a fix 25 s old
    // fails.
    val validity = min(2 * 60_000L, retentionMillis)
    val ageMillis = nowMillis - capturedMillis
    // A negative wall-clock age, meaning a capture time in the future, also fails.
    return ageMillis in 0..validity &&
      nowElapsedNanos - capturedElapsedNanos <= validity * 1_000_000L
  }
}
