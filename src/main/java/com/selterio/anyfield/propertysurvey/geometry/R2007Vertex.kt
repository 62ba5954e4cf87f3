/*
 * Holds a vertex's x and y coordinates and a bulge value, which defaults to 0.0.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class R2007Vertex(
    val x: Double,
    val y: Double,
    val bulge: Double = 0.0,
)
