/*
 * Recognizes check-mark gestures from raw touch points. combineCheckMarkStrokes can merge one or
 * two strokes into a single polyline, which isCheckMark then tests. isCheckMark simplifies the
 * path with simplify, takes the lowest point as the vertex, and checks span, leg lengths, opposite
 * sides, depth, opening angle and path length against fixed fractions of the span. The private
 * helpers are pure geometry and no state is shared between calls.
 */
package com.selterio.anyfield.propertysurvey.geometry

import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Recognizes small sketch gestures such as check marks.
 */
internal object SketchGestureInterpreter {
    data class Point(
        val x: Float,
        val y: Float,
    )

    /**
     * Returns the only non-empty stroke unchanged, or joins exactly two at their closest
     * endpoints; zero or more than two non-empty strokes, or a gap above maximumJoinDistance, give
     * null.
     */
    fun combineCheckMarkStrokes(
        input: List<List<Point>>,
        maximumJoinDistance: Float,
    ): List<Point>? {
        data class JoinCandidate(
            val first: List<Point>,
            val second: List<Point>,
            val distance: Float,
        )

        val available = input.filter { it.isNotEmpty() }
        if (available.size == 1) return available.single()
        if (available.size != 2) return null

        // Try every order and direction of the two strokes and keep the join with the smallest gap.
        val candidates =
            buildList {
                // Both orders cover the same four endpoint pairs, so distances repeat and
                // minByOrNull keeps the first smallest one.
                for ((first, second) in listOf(available[0] to available[1], available[1] to available[0])) {
                    for (firstAsDrawn in listOf(first, first.reversed())) {
                        for (secondAsDrawn in listOf(second, second.reversed())) {
                            add(
                                JoinCandidate(
                                    first = firstAsDrawn,
                                    second = secondAsDrawn,
                                    distance = distance(firstAsDrawn.last(), secondAsDrawn.first()),
                                ),
                            )
                        }
                    }
                }
            }
        val selected = candidates.minByOrNull { it.distance } ?: return null
        if (selected.distance > maximumJoinDistance) return null
        /**
         * The bridge is the midpoint of the two touching endpoints, e.g. (10,20) and (14,24) give
         * (12,22).
         */
        val bridge =
            Point(
                x = (selected.first.last().x + selected.second.first().x) * 0.5f,
                y = (selected.first.last().y + selected.second.first().y) * 0.5f,
            )
        /**
         * Both touching endpoints are replaced by the one bridge point, so strokes of 5 and 4
         * points give 8.
         */
        return selected.first.dropLast(1) + bridge + selected.second.drop(1)
    }

    fun isCheckMark(
        input: List<Point>,
        minimumSpan: Float,
        maximumSpan: Float,
    ): Boolean {
        if (input.size < 3) return false
        // Epsilon is 8% of minimumSpan with a floor of 0.001; minimumSpan 50 gives 4 pixels, so
        // jitter below that is dropped before corners are counted.
        val simplified = simplify(input, epsilonPixels = max(0.08f * minimumSpan, 0.001f))
        // Only 3 to 5 corners pass: entry, vertex, exit and up to two extra bends.
        if (simplified.size !in 3..5) return false
        val minX = simplified.minOf { it.x }
        val maxX = simplified.maxOf { it.x }
        val minY = simplified.minOf { it.y }
        val maxY = simplified.maxOf { it.y }
        val width = maxX - minX
        val height = maxY - minY
        val span = hypot(width, height)
        // The bounding-box diagonal must lie in range and the height must be at least 28% of it;
        // width 60 and height 80 give span 100, needing height 28 or more.
        if (span !in minimumSpan..maximumSpan || height < span * 0.28f) return false
        // The vertex is the lowest point on screen (largest y).
        val vertexIndex = simplified.indices.maxByOrNull { simplified[it].y } ?: return false
        // A vertex at either end means the path only falls or only rises, with no turn.
        if (vertexIndex == 0 || vertexIndex == simplified.lastIndex) return false
        val entry = simplified.first()
        val vertex = simplified[vertexIndex]
        val exit = simplified.last()
        val firstLeg = distance(entry, vertex)
        val secondLeg = distance(vertex, exit)
        val shortLeg = min(firstLeg, secondLeg)
        val longLeg = max(firstLeg, secondLeg)
        // Each leg must be at least 14% of the span and the long leg at least 1.22 times the short
        // one, so an even V fails.
        if (shortLeg < span * 0.14f || longLeg < shortLeg * 1.22f) return false
        // A product of zero or more means entry and exit are on the same side of the vertex or
        // straight above it.
        if ((entry.x - vertex.x) * (exit.x - vertex.x) >= 0f) return false
        // The vertex must lie at least 20% of the span below the higher end.
        if (vertex.y - min(entry.y, exit.y) < span * 0.20f) return false
        val angle =
            angleDegrees(
                entry.x - vertex.x,
                entry.y - vertex.y,
                exit.x - vertex.x,
                exit.y - vertex.y,
            )
        // The opening angle at the vertex must be between 32 and 118 degrees.
        if (angle !in 32f..118f) return false
        val roughLength =
            input.zipWithNext().fold(0.0) { total, (start, end) ->
                total + distance(start, end)
            }.toFloat()
        // The raw path may exceed the two straight legs by at most 45% of the span, which rejects
        // loops and scribbles that simplify to the same corners.
        return roughLength <= (firstLeg + secondLeg) + span * 0.45f
    }

    // Ramer-Douglas-Peucker polyline simplification.
    private fun simplify(
        points: List<Point>,
        epsilonPixels: Float,
    ): List<Point> {
        if (points.size <= 2) return points
        val start = points.first()
        val end = points.last()
        var splitIndex = -1
        var farthest = -1f
        for (index in 1 until points.lastIndex) {
            val distance = distanceToSegment(points[index], start, end)
            if (distance > farthest) {
                splitIndex = index
                farthest = distance
            }
        }
        // Otherwise the path splits at the point farthest from the chord; that point ends the left
        // half and starts the right, so dropLast keeps it once.
        if (farthest <= epsilonPixels || splitIndex < 0) return listOf(start, end)
        val left = simplify(points.subList(0, splitIndex + 1), epsilonPixels)
        val right = simplify(points.subList(splitIndex, points.size), epsilonPixels)
        return left.dropLast(1) + right
    }

    private fun distanceToSegment(
        point: Point,
        start: Point,
        end: Point,
    ): Float {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val lengthSquared = dx * dx + dy * dy
        // A chord shorter than about 0.001 is treated as its start point.
        if (lengthSquared <= 1e-6f) return distance(point, start)
        // Clamping to 0..1 keeps the nearest point on the segment instead of its extended line.
        val parameter =
            (((point.x - start.x) * dx + (point.y - start.y) * dy) / lengthSquared)
                .coerceIn(0f, 1f)
        return hypot(
            point.x - start.x - dx * parameter,
            point.y - start.y - dy * parameter,
        )
    }

    private fun angleDegrees(
        ax: Float,
        ay: Float,
        bx: Float,
        by: Float,
    ): Float {
        val magnitude = hypot(ax.toDouble(), ay.toDouble()) * hypot(bx.toDouble(), by.toDouble())
        // A zero-length leg gives 0 degrees, which isCheckMark then rejects.
        if (magnitude <= 1e-6) return 0f
        // Clamped so rounding cannot push the ratio outside acos's domain and yield NaN.
        val cosine =
            ((ax * bx + ay * by) / magnitude)
                .coerceIn(-1.0, 1.0)
        return Math.toDegrees(acos(cosine)).toFloat()
    }

    private fun distance(
        start: Point,
        end: Point,
    ): Float = hypot(end.x - start.x, end.y - start.y)
}
