/*
 * Immutable segment from (x1, y1) to (x2, y2) on a named layer.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class R2007Line(
    override val layer: String,
    val x1: Double,
    val y1: Double,
    val x2: Double,
    val y2: Double
) : R2007Entity
