/*
 * Immutable text entity: a string at (x, y) with a height on a named layer, plus defaulted style,
 * rotation, width, oblique and alignment settings.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class R2007Text(
    override val layer: String,
    val x: Double,
    val y: Double,
    val height: Double,
    val value: String,
    val rotation: Double = 0.0,
    val style: String = "Standard",
    val width: Double = 1.0,
    val oblique: Double = 0.0,
    val horizontalAlignment: Int = 0,
    val verticalAlignment: Int = 0,
    val alignmentX: Double? = null,
    val alignmentY: Double? = null
) : R2007Entity
