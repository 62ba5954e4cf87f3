/*
 * Suggests snapping a drawn segment to horizontal, vertical or perpendicular-to-an-edge when its
 * angle is within a tolerance. candidate collects each qualifying unit direction and picks the
 * smallest deviation; correctedEnd then projects the raw end onto that direction from the same
 * start.
 */
package com.selterio.anyfield.propertysurvey.geometry

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.hypot

/** Pure angle-normalization policy. */
object AngleBrakePolicy {
    enum class Kind { HORIZONTAL, VERTICAL, PERPENDICULAR }

    data class Point(val x: Float, val y: Float)
    data class Reference(val edgeId: String, val dx: Float, val dy: Float)
    data class Candidate(
        val kind: Kind,
        val deviationDegrees: Float,
        val directionX: Float,
        val directionY: Float,
        val referenceEdgeId: String? = null
    ) {
        val label: String get() = when (kind) {
            Kind.HORIZONTAL -> "水平"
            Kind.VERTICAL -> "垂直"
            Kind.PERPENDICULAR -> "直角"
        }
    }

    fun candidate(
        start: Point,
        end: Point,
        toleranceDegrees: Float,
        references: List<Reference> = emptyList()
    ): Candidate? {
        // A non-positive tolerance or a segment no longer than 1e-4 gives no candidate.
        if (toleranceDegrees <= 0f) return null
        val dx = end.x - start.x
        val dy = end.y - start.y
        val length = hypot(dx, dy)
        if (length <= 1e-4f) return null
        // Absolute values fold any direction into 0..90 degrees, e.g. dx=-3, dy=1 gives about
        // 18.4.
        val angleFromHorizontal = Math.toDegrees(atan2(abs(dy).toDouble(), abs(dx).toDouble())).toFloat()
        val candidates = buildList {
            if (angleFromHorizontal <= toleranceDegrees) {
                add(Candidate(Kind.HORIZONTAL, angleFromHorizontal, if (dx >= 0f) 1f else -1f, 0f))
            }
            // Horizontal and vertical deviations sum to 90, so both qualify only with a tolerance
            // of at least 45.
            val verticalDeviation = 90f - angleFromHorizontal
            if (verticalDeviation <= toleranceDegrees) {
                add(Candidate(Kind.VERTICAL, verticalDeviation, 0f, if (dy >= 0f) 1f else -1f))
            }
            references.forEach { reference ->
                val referenceLength = hypot(reference.dx, reference.dy)
                if (referenceLength <= 1e-4f) return@forEach
                val dot = dx * reference.dx + dy * reference.dy
                val cosine = dot / (length * referenceLength)
                // The absolute cosine ignores which way either line points; the clamp absorbs
                // rounding just past 1.
                val angle = Math.toDegrees(acos(abs(cosine).coerceIn(0f, 1f).toDouble())).toFloat()
                val deviation = abs(90f - angle)
                if (deviation <= toleranceDegrees) {
                    // The reference's unit normal is flipped toward the segment so the later
                    // projection keeps a positive length.
                    var normalX = -reference.dy / referenceLength
                    var normalY = reference.dx / referenceLength
                    if (dx * normalX + dy * normalY < 0f) {
                        normalX = -normalX
                        normalY = -normalY
                    }
                    add(Candidate(Kind.PERPENDICULAR, deviation, normalX, normalY, reference.edgeId))
                }
            }
        }
        // Equal deviations prefer a perpendicular candidate, then list order; null when nothing
        // qualifies.
        return candidates.minWithOrNull(
            compareBy<Candidate> { it.deviationDegrees }.thenBy { if (it.kind == Kind.PERPENDICULAR) 0 else 1 }
        )
    }

    /** Projects the raw end onto the selected direction through the start point. */
    fun correctedEnd(start: Point, end: Point, candidate: Candidate): Point {
        val dx = end.x - start.x
        val dy = end.y - start.y
        // Signed length along the unit direction, e.g. start (0,0), end (10,1), horizontal (1,0)
        // gives end (10,0).
        val projectedLength = dx * candidate.directionX + dy * candidate.directionY
        return Point(
            start.x + projectedLength * candidate.directionX,
            start.y + projectedLength * candidate.directionY
        )
    }
}
