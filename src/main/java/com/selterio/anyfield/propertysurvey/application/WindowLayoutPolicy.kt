/*
 * Widths of 600 dp or more count as wide, while infinite or NaN widths never do.
 */
package com.selterio.anyfield.propertysurvey.application

object WindowLayoutPolicy {
    const val WIDE_MIN_WIDTH_DP: Float = 600f

    fun isWide(widthDp: Float): Boolean =
        !widthDp.isInfinite() &&
            !widthDp.isNaN() &&
            widthDp >= WIDE_MIN_WIDTH_DP
}
