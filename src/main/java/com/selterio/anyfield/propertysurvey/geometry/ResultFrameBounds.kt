/*
 * Grows an axis-aligned box over added points. Its limits start inverted at the infinities, so the
 * first `include` sets all four.
 */
package com.selterio.anyfield.propertysurvey.geometry

import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

data class ResultFrameBounds(
    var minX: Double = Double.POSITIVE_INFINITY,
    var minY: Double = Double.POSITIVE_INFINITY,
    var maxX: Double = Double.NEGATIVE_INFINITY,
    var maxY: Double = Double.NEGATIVE_INFINITY,
) {
    /**
     * Width and height are at least 0.001. A single point gives 0 and an empty box gives
     * -Infinity, and both become 0.001.
     */
    val width: Double
        get() = (maxX - minX).coerceAtLeast(0.001)

    val height: Double
        get() = (maxY - minY).coerceAtLeast(0.001)

    fun include(point: ResultFramePoint) {
        minX = min(minX, point.x)
        minY = min(minY, point.y)
        maxX = max(maxX, point.x)
        maxY = max(maxY, point.y)
    }
}
