/*
 * Groups one circular arc's chord, sagitta, length, radius, angle and segment area, with the unit
 * in each name.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class CircularArcMetric(
    val chordMeters: Double,
    val sagittaMeters: Double,
    val arcLengthMeters: Double,
    val radiusMeters: Double,
    val centralAngleRadians: Double,
    val segmentAreaSquareMeters: Double,
)
