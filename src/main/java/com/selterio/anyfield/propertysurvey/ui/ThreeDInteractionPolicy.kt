/*
 * Turns pinch and scroll input into a clamped zoom for the 3D result view and gates navigation on
 * it.
 */
package com.selterio.anyfield.propertysurvey.ui

import kotlin.math.pow

/** 3D 结果视图的缩放与导航判定。 */
object ThreeDInteractionPolicy {
    fun zoom(current: Float, detectorFactor: Float): Float =
        (current * detectorFactor.toDouble().pow(1.35).toFloat()).coerceIn(0.25f, 6.0f)

    fun zoomFromScroll(current: Float, verticalScroll: Float): Float =
        zoom(current, 1.14.pow(verticalScroll.toDouble()).toFloat())

    fun acceptsNavigation(resultThreeDimensional: Boolean, pointerCount: Int): Boolean =
        resultThreeDimensional && pointerCount > 0
}
