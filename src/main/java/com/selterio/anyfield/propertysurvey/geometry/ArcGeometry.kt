/*
 * Derives a full set of circular-arc measures from a chord plus either its sagitta or its arc
 * length, and returns null for non-finite or out-of-range input. fromSagitta solves the radius in
 * closed form, while fromArcLength finds the central angle by bisection. Both then compute the
 * segment area between chord and arc the same way.
 */
package com.selterio.anyfield.propertysurvey.geometry

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

object ArcGeometry {
    fun fromSagitta(chordMeters: Double, sagittaMeters: Double): CircularArcMetric? {
        if (chordMeters.isInfinite() || chordMeters.isNaN() || sagittaMeters.isInfinite() || sagittaMeters.isNaN()) {
            return null
        }
        if (chordMeters <= 0.0 || sagittaMeters <= 0.0) return null
        // The radius from chord c and sagitta s is (c² + 4s²)/(8s). For example, c = 2 and s = 1
        // give r = 1 and an angle of PI: a semicircle of length PI and area PI/2.
        val radius = (chordMeters * chordMeters + 4.0 * sagittaMeters * sagittaMeters) / (8.0 * sagittaMeters)
        // The clamp keeps rounding from pushing the asin argument above 1.
        var subtendedAngle = 2.0 * asin((chordMeters / (2.0 * radius)).coerceIn(0.0, 1.0))
        // asin yields only the minor angle, so a sagitta beyond half the chord, which means more
        // than a semicircle, takes the reflex angle instead.
        if (sagittaMeters > chordMeters / 2.0) {
            subtendedAngle = 2.0 * PI - subtendedAngle
        }
        val length = radius * subtendedAngle
        // Circular segment area r²(θ − sin θ)/2, the region between the chord and the arc.
        val sector = radius * radius * (subtendedAngle - sin(subtendedAngle)) / 2.0
        return CircularArcMetric(
            chordMeters = chordMeters,
            sagittaMeters = sagittaMeters,
            arcLengthMeters = length,
            radiusMeters = radius,
            centralAngleRadians = subtendedAngle,
            segmentAreaSquareMeters = sector,
        )
    }

    fun fromArcLength(chordMeters: Double, arcLengthMeters: Double): CircularArcMetric? {
        if (chordMeters.isInfinite() || chordMeters.isNaN() || arcLengthMeters.isInfinite() || arcLengthMeters.isNaN()) {
            return null
        }
        // An arc must be strictly longer than its chord, otherwise no angle fits.
        if (chordMeters <= 0.0 || arcLengthMeters <= chordMeters) return null

        // Solve theta / (2 * sin(theta / 2)) = arc length / chord for theta in (0, 2 * PI).
        val targetRatio = arcLengthMeters / chordMeters
        var lower = 1e-8
        var upper = 2.0 * PI - 1e-8
        // 100 halvings of an interval about 2·PI wide narrow it far below double precision.
        // Targets above the ratio reached near 2·PI settle at the upper bound.
        repeat(100) {
            val angle = (lower + upper) / 2.0
            val ratio = angle / (2.0 * sin(angle / 2.0))

            // The ratio increases with the angle.
            if (ratio < targetRatio) {
                lower = angle
            } else {
                upper = angle
            }
        }

        val subtendedAngle = (lower + upper) / 2.0
        val radius = arcLengthMeters / subtendedAngle
        // Example: chord 2 and arc PI give ratio PI/2, angle PI, radius 1 and sagitta 1.
        val sagitta = radius * (1.0 - cos(subtendedAngle / 2.0))
        val sector = radius * radius * (subtendedAngle - sin(subtendedAngle)) / 2.0
        return CircularArcMetric(
            chordMeters = chordMeters,
            sagittaMeters = sagitta,
            arcLengthMeters = arcLengthMeters,
            radiusMeters = radius,
            centralAngleRadians = subtendedAngle,
            segmentAreaSquareMeters = sector,
        )
    }

}
