package com.selterio.anyfield.propertysurvey.ui

import kotlin.math.pow

internal object ResultTwoDInteractionPolicy {
    /**
     * Keep the selected scene point under the finger. The transform draws the scaled
     * world around the viewport center; therefore offset absorbs the center distance
     * times the zoom delta.
     */
    fun zoomAt(
        current: State,
        rawFactor: Float,
        pivotX: Float,
        pivotY: Float,
        viewportCenterX: Float,
        viewportCenterY: Float
    ): State {
        // Invalid factors or a non-positive zoom leave the state unchanged instead of producing
        // NaN offsets.
        if (rawFactor.isNaN() || rawFactor.isInfinite() || rawFactor <= 0f || current.zoom <= 0f) {
            return current
        }
        // The 1.15 exponent strengthens gestures slightly: a factor of 2 gives about 2.22. The
        // result is clamped to 0.5..8.
        val zoom = (current.zoom * rawFactor.toDouble().pow(1.15).toFloat())
            .coerceIn(0.5f, 8f)
        // The factor actually applied after clamping drives the offsets, so the pivot stays put at
        // the zoom limits.
        val actualFactor = zoom / current.zoom
        return State(
            zoom = zoom,
            offsetX = pivotX - viewportCenterX - (pivotX - viewportCenterX - current.offsetX) * actualFactor,
            offsetY = pivotY - viewportCenterY - (pivotY - viewportCenterY - current.offsetY) * actualFactor
        )
    }

    /**
     * Each scroll unit scales by 1.14; -1 gives about 0.877.
     */
    fun scrollFactor(verticalScroll: Float): Float = 1.14.pow(verticalScroll.toDouble()).toFloat()

    data class State(
        val zoom: Float,
        val offsetX: Float,
        val offsetY: Float
    )
}
