/*
 * Adds the longest label's width to the horizontal chrome, rounds up and clamps the result; a
 * maximum below the minimum is raised to it, so 90.2 + 16 with bounds 120 and 80 gives 120.
 */
package com.selterio.anyfield.propertysurvey.ui

object ActionMenuLayoutPolicy {
    fun width(
        longestTextPx: Float,
        horizontalChromePx: Float,
        minimumPx: Int,
        maximumPx: Int
    ): Int = kotlin.math.ceil(longestTextPx + horizontalChromePx).toInt()
        .coerceIn(minimumPx, maximumPx.coerceAtLeast(minimumPx))
}
