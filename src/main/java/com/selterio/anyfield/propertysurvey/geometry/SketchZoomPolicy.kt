/*
 * Zoom changes multiply the scale with a floor of 0.28 and no ceiling, infinite or NaN results
 * keep the current scale, each scroll unit scales by 1.14, and phones get a narrower left fit
 * inset.
 */
package com.selterio.anyfield.propertysurvey.geometry

import kotlin.math.pow

internal object SketchZoomPolicy {
    const val MINIMUM_SCALE = 0.28f

    fun scaled(
        current: Float,
        factor: Float,
    ): Float {
        val next = current * factor
        return if (next.isInfinite() || next.isNaN()) current else next.coerceAtLeast(MINIMUM_SCALE)
    }

    fun scrollFactor(verticalScroll: Float): Float = 1.14.pow(verticalScroll.toDouble()).toFloat()

    data class FitInsetsDp(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    )

    fun fitInsets(phone: Boolean): FitInsetsDp = FitInsetsDp(left = if (phone) 10f else 78f, top = 48f, right = 10f, bottom = 10f)
}
