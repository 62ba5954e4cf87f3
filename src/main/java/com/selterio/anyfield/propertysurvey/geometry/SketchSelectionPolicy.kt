/*
 * Closed-face edge hit tolerance is the configured edge-selection distance, but never below 12 dp.
 */
package com.selterio.anyfield.propertysurvey.geometry

import kotlin.math.max

internal object SketchSelectionPolicy {
    private const val CLOSED_FACE_EDGE_MINIMUM_DP = 12f

    fun closedFaceEdgeToleranceDp(configuredEdgeSelectionDp: Float): Float =
        max(CLOSED_FACE_EDGE_MINIMUM_DP, configuredEdgeSelectionDp)
}
