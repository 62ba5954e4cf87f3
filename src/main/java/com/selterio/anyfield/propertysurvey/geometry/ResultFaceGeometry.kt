/*
 * Converts a house draft's topology faces and their solved results into drawable geometry and
 * placement points. segments pairs each face edge with solved vertex positions and turns arc edges
 * into a signed bulge. boundaryPoints flattens those segments into a polyline, which midpoint,
 * inwardDimensionPoint, labelPoint, contains and nearestBoundaryPoint then work on.
 * canvasBoundaryPoints and mapCanvasPointToSolved instead start from the face's source canvas
 * coordinates, the second carrying a canvas point into the solved frame. geometryKey gives the
 * same text for a segment whichever way it is traversed, and the object keeps no state between
 * calls.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.SolvedFace

import java.util.Locale
import java.util.PriorityQueue

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * 成果视图的纯空间数学层。
 */
object ResultFaceGeometry {
    /**
     * Negative heights are clamped to zero before the 15 % margin is added: a text height of 10
     * gives 11.5, and -3 gives 0.
     */
    fun dimensionCenterOffset(textHeight: Double): Double =
        textHeight.coerceAtLeast(0.0) * 1.15

    /**
     * Edge i is taken as the hop from node i to node (i+1) mod size. An arc edge with both control
     * coordinates adds steps Bézier samples at t = 0 … (steps-1)/steps; any other edge, including
     * an index with no edge, adds only its start node. Each end point is left to the following
     * edge, so the ring holds no repeated closing point.
     */
    fun canvasBoundaryPoints(face: TopologyFace, arcSteps: Int = 48): List<ResultFramePoint> {
        if (face.nodes.isEmpty()) return emptyList()
        // Requests below eight are raised to eight, so an arc is never reduced to two or three
        // samples; the default 48 passes unchanged.
        val steps = arcSteps.coerceAtLeast(8)
        return buildList {
            face.nodes.forEachIndexed { index, start ->
                val end = face.nodes[(index + 1) % face.nodes.size]
                val edge = face.edges.getOrNull(index)
                val controlX = edge?.controlX
                val controlY = edge?.controlY
                if (edge?.kind == EdgeKind.ARC &&
                    controlX != null &&
                    controlY != null
                ) {
                    val control = ResultFramePoint(controlX.toDouble(), controlY.toDouble())
                    val startPoint = ResultFramePoint(start.x.toDouble(), start.y.toDouble())
                    val endPoint = ResultFramePoint(end.x.toDouble(), end.y.toDouble())
                    // Quadratic Bézier through the edge's control point.
                    repeat(steps) { step ->
                        val t = step.toDouble() / steps
                        val mt = 1.0 - t
                        add(
                            ResultFramePoint(
                                mt * mt * startPoint.x +
                                    2.0 * mt * t * control.x +
                                    t * t * endPoint.x,
                                mt * mt * startPoint.y +
                                    2.0 * mt * t * control.y +
                                    t * t * endPoint.y
                            )
                        )
                    }
                } else {
                    add(ResultFramePoint(start.x.toDouble(), start.y.toDouble()))
                }
            }
        }
    }

    /**
     * Orders the endpoints so that a segment and its reverse produce one key: (1,0)→(0,0) with
     * bulge 0.2 becomes "0.000000,0.000000|1.000000,0.000000|-0.20000000".
     */
    fun geometryKey(segment: ResultFaceSegment): String {
        // Forward means start has the smaller x, or x is equal within 1e-9 and start has the
        // smaller or equal y.
        val forward =
            segment.start.x < segment.end.x ||
                abs(segment.start.x - segment.end.x) <= 1e-9 &&
                segment.start.y <= segment.end.y
        val start = if (forward) segment.start else segment.end
        val end = if (forward) segment.end else segment.start
        // Reversing the direction mirrors which side the arc lies on, so the bulge sign flips.
        // Near-zero values become 0.0 so a straight edge never formats as a negative zero.
        val bulge = (if (forward) segment.bulge else -segment.bulge).let {
            if (abs(it) <= 1e-12) 0.0 else it
        }
        return "${start.x.toString(6)},${start.y.toString(6)}|" +
            "${end.x.toString(6)},${end.y.toString(6)}|${bulge.toString(8)}"
    }

    /**
     * Locale.US keeps '.' as the decimal separator, so keys do not depend on the device locale.
     */
    private fun Double.toString(decimals: Int): String =
        String.format(Locale.US, "%.${decimals}f", this)

    /**
     * Throws if the face id is unknown, if the node order differs from the solved vertices, if a
     * node has no global position, or if an arc lacks an adopted chord, a confirmed measurement,
     * valid parameters or a control point.
     */
    fun segments(
        draft: HouseDraft,
        solvedFace: SolvedFace,
        globalVertices: Map<String, ResultFramePoint>
    ): List<ResultFaceSegment> {
        val face = Topology.faces(draft).firstOrNull { it.id == solvedFace.faceId }
            ?: error("找不到成果面的原始拓扑：${solvedFace.faceId}")
        // Node order and solved vertex order must match exactly, because edge i is later joined to
        // the nodes at i and i+1 by position alone.
        require(
            face.nodes.map { it.id } == solvedFace.vertices.map { it.sourceNodeId }
        ) {
            "成果面顶点顺序与原始拓扑不一致：${solvedFace.faceId}"
        }
        return face.nodes.indices.map { index ->
            val start = face.nodes[index]
            val end = face.nodes[(index + 1) % face.nodes.size]
            val edge = face.edges[index]
            // getValue throws when a node is missing from globalVertices instead of returning a
            // default point.
            val startPoint = globalVertices.getValue(start.id)
            val endPoint = globalVertices.getValue(end.id)
            if (edge.kind == EdgeKind.ARC) {
                val adjustment = solvedFace.edgeAdjustments.firstOrNull { it.edgeId == edge.id }
                    ?: error("圆弧缺少已解算弦长：${edge.id}")
                val adoptedChord = adjustment.adoptedMeters
                // findLast keeps the latest confirmed sagitta or arc-length measurement that
                // targets exactly this single edge; earlier ones are ignored.
                val measurement = draft.measurements.findLast {
                    it.confirmed &&
                        it.valueMeters != null &&
                        it.edgeIds == listOf(edge.id) &&
                        it.kind in setOf("arc_sagitta", "arc_length")
                } ?: error("圆弧缺少正式弧高或弧长：${edge.id}")
                // The arc shape is rebuilt from the adopted chord, not the drawn one, so the bulge
                // matches the solved dimensions.
                val radius = when (measurement.kind) {
                    "arc_sagitta" -> ArcGeometry.fromSagitta(
                        adoptedChord,
                        measurement.valueMeters!!
                    )
                    "arc_length" -> ArcGeometry.fromArcLength(
                        adoptedChord,
                        measurement.valueMeters!!
                    )
                    else -> null
                } ?: error("圆弧正式参数无效：${edge.id}")
                val controlX = edge.controlX ?: error("圆弧缺少弧顶方向：${edge.id}")
                val controlY = edge.controlY ?: error("圆弧缺少弧顶方向：${edge.id}")
                // Sign of the cross product tells on which side of the chord the arc bulges.
                val side =
                    (end.x - start.x) * (controlY - start.y) -
                        (end.y - start.y) * (controlX - start.x)
                // The bulge is the tangent of a quarter of the central angle: a semicircle (π)
                // gives tan(π/4) = 1, a quarter circle about 0.414. The side comes from source
                // canvas positions, while the endpoints come from the solved frame.
                val magnitude = tan(radius.centralAngleRadians / 4.0)
                ResultFaceSegment(
                    edgeId = edge.id,
                    start = startPoint,
                    end = endPoint,
                    bulge = if (side < 0f) -magnitude else magnitude
                )
            } else {
                ResultFaceSegment(edge.id, startPoint, endPoint)
            }
        }
    }

    /**
     * The polyline starts at the first segment's start and appends each segment's end, or an arc's
     * samples ending there, so segments are assumed to join end to start.
     */
    fun boundaryPoints(segments: List<ResultFaceSegment>): List<ResultFramePoint> {
        if (segments.isEmpty()) return emptyList()
        val points = mutableListOf(segments.first().start)
        segments.forEach { segment ->
            if (abs(segment.bulge) <= 1e-12) {
                points += segment.end
                return@forEach
            }
            val dx = segment.end.x - segment.start.x
            val dy = segment.end.y - segment.start.y
            // An arc whose chord has zero length is skipped whole: without a chord direction,
            // neither centre nor radius can be found.
            if (sqrt(dx * dx + dy * dy) <= 1e-12) return@forEach
            // k times the chord gives the distance from the chord midpoint to the centre, (1 -
            // b²)/(4b). Chord (0,0)→(2,0) with bulge 1: k = 0, so the centre is (1,0), the radius
            // 1 and the sweep π.
            val k = (1.0 - segment.bulge * segment.bulge) / (4.0 * segment.bulge)
            val centerX = (segment.start.x + segment.end.x) / 2.0 - dy * k
            val centerY = (segment.start.y + segment.end.y) / 2.0 + dx * k
            val startAngle =
                atan2(segment.start.y - centerY, segment.start.x - centerX)
            // The sweep equals the signed central angle; its sign follows the bulge, so the arc's
            // side survives the trip from segments.
            val sweep = 4.0 * atan(segment.bulge)
            val radius = sqrt(
                (segment.start.x - centerX) * (segment.start.x - centerX) +
                    (segment.start.y - centerY) * (segment.start.y - centerY)
            )
            // At least 12 steps, and no step wider than 5 degrees.
            val steps = maxOf(12, ceil(abs(sweep) / (PI / 36.0)).toInt())
            // Samples start one step past the start angle, since the start point is already in the
            // list. In the example, 36 steps of 5° run from angle π to 2π, passing (1,-1) and
            // ending at (2,0).
            repeat(steps) { index ->
                val angle = startAngle + sweep * (index + 1).toDouble() / steps
                points += ResultFramePoint(
                    x = centerX + cos(angle) * radius,
                    y = centerY + sin(angle) * radius
                )
            }
        }
        // A closed ring ends on its first point; that duplicate, within 1e-8, is dropped so every
        // vertex appears once.
        if (points.size > 1 && distanceSquared(points.first(), points.last()) <= 1e-16) {
            points.removeAt(points.lastIndex)
        }
        return points
    }

    /**
     * Finds the point halfway along the flattened segment, so for an arc it lies on the curve
     * rather than at the chord midpoint.
     */
    fun midpoint(segment: ResultFaceSegment): ResultFramePoint {
        val points = boundaryPoints(listOf(segment))
        // Fewer than two points comes from a zero-length segment, whose chord midpoint is then
        // returned.
        if (points.size < 2) {
            return ResultFramePoint(
                (segment.start.x + segment.end.x) / 2.0,
                (segment.start.y + segment.end.y) / 2.0
            )
        }
        val distances = points.zipWithNext { first, second ->
            hypot(second.x - first.x, second.y - first.y)
        }
        val target = distances.sum() / 2.0
        var traversed = 0.0
        distances.forEachIndexed { index, length ->
            val next = traversed + length
            // Zero-length pieces are passed over so the division below never divides by zero.
            if (next >= target && length > 1e-12) {
                val t = ((target - traversed) / length).coerceIn(0.0, 1.0)
                val first = points[index]
                val second = points[index + 1]
                return ResultFramePoint(
                    first.x + (second.x - first.x) * t,
                    first.y + (second.y - first.y) * t
                )
            }
            traversed = next
        }
        // Reached only if rounding leaves the target just past the summed length.
        return points.last()
    }

    /**
     * The offset follows the chord normal at the path midpoint. Segment (0,0)→(4,0), interior
     * (2,3), offset 0.5 gives (2,0.5).
     */
    fun inwardDimensionPoint(
        segment: ResultFaceSegment,
        interior: ResultFramePoint,
        offset: Double
    ): ResultFramePoint {
        val midpoint = midpoint(segment)
        val dx = segment.end.x - segment.start.x
        val dy = segment.end.y - segment.start.y
        val length = hypot(dx, dy)
        // A zero-length chord has no normal, and a zero or negative offset asks for no shift, so
        // the midpoint is returned as is.
        if (length <= 1e-12 || offset <= 0.0) return midpoint

        var normalX = -dy / length
        var normalY = dx / length
        val inward =
            (interior.x - midpoint.x) * normalX + (interior.y - midpoint.y) * normalY
        // The left-hand normal is flipped when the interior point lies behind it; a point exactly
        // on the chord line keeps the left normal.
        if (inward < 0.0) {
            normalX = -normalX
            normalY = -normalY
        }
        return ResultFramePoint(midpoint.x + normalX * offset, midpoint.y + normalY * offset)
    }

    /**
     * Convenience that runs segments then boundaryPoints, so it throws in every case segments
     * throws.
     */
    fun boundaryPoints(
        draft: HouseDraft,
        solvedFace: SolvedFace,
        globalVertices: Map<String, ResultFramePoint>
    ): List<ResultFramePoint> = boundaryPoints(segments(draft, solvedFace, globalVertices))

    /**
     * Finds a deterministic interior pole using a polylabel-style search:
     * a priority-queue quadtree expands the cell with the highest possible
     * circle radius until the precision target is met. It works with concave
     * polygons because the signed distance comes from boundary segments.
     */
    fun labelPoint(points: List<ResultFramePoint>): ResultFramePoint? {
        // Fewer than three points, or a box thinner than 1e-9 on either axis, encloses no area.
        if (points.size < 3) return null
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val width = maxX - minX
        val height = maxY - minY
        if (width <= 1e-9 || height <= 1e-9) return null

        data class Cell(
            val x: Double,
            val y: Double,
            val half: Double,
            val distance: Double
        ) {
            /**
             * No point inside the square lies farther than its half-diagonal from the centre, so
             * this caps the distance any point in the cell can reach.
             */
            val potential = distance + half * sqrt(2.0)
        }

        fun cell(x: Double, y: Double, half: Double): Cell =
            Cell(x, y, half, signedBoundaryDistance(points, x, y))

        val queue = PriorityQueue<Cell>(compareByDescending { it.potential })
        // Squares with side equal to the shorter box side tile the box: width 10, height 4 gives
        // three cells centred at (2,2), (6,2) and (10,2).
        val side = min(width, height)
        var x = minX
        while (x < maxX) {
            var y = minY
            while (y < maxY) {
                queue += cell(x + side / 2.0, y + side / 2.0, side / 2.0)
                y += side
            }
            x += side
        }

        // The area centroid and box centre seed the best candidate; for a concave shape either may
        // fall outside and score negative.
        val centroid = polygonCentroid(points)
        var best = cell(centroid.x, centroid.y, 0.0)
        val boundingBoxCenter = cell(
            (minX + maxX) / 2.0,
            (minY + maxY) / 2.0,
            0.0
        )
        if (boundingBoxCenter.distance > best.distance) best = boundingBoxCenter

        // The stop tolerance is 1 % of the shorter side, never below 1e-3: a 10 × 4 box gives
        // 0.04.
        val precision = maxOf(1e-3, minOf(width, height) / 100.0)
        while (queue.isNotEmpty()) {
            val current = queue.remove()
            if (current.distance > best.distance) best = current
            // A cell whose cap cannot beat the best by more than the tolerance is not split again,
            // which is what ends the loop.
            if (current.potential - best.distance <= precision) continue
            val half = current.half / 2.0
            queue += cell(current.x - half, current.y - half, half)
            queue += cell(current.x + half, current.y - half, half)
            queue += cell(current.x - half, current.y + half, half)
            queue += cell(current.x + half, current.y + half, half)
        }
        // A best distance below zero means the candidate lies outside the polygon, so null is
        // returned.
        return ResultFramePoint(best.x, best.y).takeIf { best.distance >= 0.0 }
    }

    /**
     * Maps a canvas point on the source polygon into the solved polygon using
     * the two source vertices farthest apart and, when available, a third
     * non-collinear source vertex for a three-point affine transform.
     */
    fun mapCanvasPointToSolved(
        face: TopologyFace,
        x: Double,
        y: Double,
        globalVertices: Map<String, ResultFramePoint>
    ): ResultFramePoint? {
        // The source frame is the face's canvas node positions; mirrorNormal only changes the
        // two-point fallback, not the three-point mapping.
        val order = face.nodes.map { it.id }
        val source = face.nodes.associate {
            it.id to ResultFramePoint(it.x.toDouble(), it.y.toDouble())
        }
        return mapPointBetweenVertexSets(
            nodeOrder = order,
            sourceVertices = source,
            targetVertices = globalVertices,
            x = x,
            y = y,
            mirrorNormal = true
        )
    }

    fun mapPointBetweenVertexSets(
        nodeOrder: List<String>,
        sourceVertices: Map<String, ResultFramePoint>,
        targetVertices: Map<String, ResultFramePoint>,
        x: Double,
        y: Double,
        mirrorNormal: Boolean = false
    ): ResultFramePoint? {
        // The shared nodes keep the face order, so ties later resolve the same way on every call.
        val sharedNodes = nodeOrder.filter {
            it in sourceVertices && it in targetVertices
        }
        if (sharedNodes.size < 2) return null

        // Every unordered pair is compared; on equal lengths maxByOrNull keeps the first pair in
        // that order.
        val pair = sharedNodes.mapIndexed { index, first ->
            sharedNodes.drop(index + 1).map { second -> first to second }
        }.flatten().maxByOrNull { (a, b) ->
            distanceSquared(sourceVertices.getValue(a), sourceVertices.getValue(b))
        } ?: return null
        val first = pair.first
        val second = pair.second
        val sourceOrigin = sourceVertices.getValue(first)
        val targetOrigin = targetVertices.getValue(first)
        val sourceAxis = sourceVertices.getValue(second)
        val targetAxis = targetVertices.getValue(second)
        val sourceDx = sourceAxis.x - sourceOrigin.x
        val sourceDy = sourceAxis.y - sourceOrigin.y
        // Twice the signed area of the triangle the node forms with the axis; its magnitude
        // measures how far off the axis line the node sits.
        fun crossed(node: String): Double {
            val vertex = sourceVertices.getValue(node)
            return (vertex.y - sourceOrigin.y) * sourceDx -
                (vertex.x - sourceOrigin.x) * sourceDy
        }
        val base = sourceDx * sourceDx + sourceDy * sourceDy
        val third = sharedNodes
            .filter { it != first && it != second }
            .maxByOrNull { abs(crossed(it)) }
        if (third != null) {
            val sourceThird = sourceVertices.getValue(third)
            val targetThird = targetVertices.getValue(third)
            val sourceU = sourceThird.x - sourceOrigin.x
            val sourceV = sourceThird.y - sourceOrigin.y
            val determinant = sourceDx * sourceV - sourceDy * sourceU
            // The determinant is the third node's cross value; it must exceed 1e-5 times the
            // squared axis length. An axis of length 10 needs the third node more than 1e-4 off
            // the line.
            if (abs(determinant) > maxOf(1e-10, base * 1e-5)) {
                val pointX = x - sourceOrigin.x
                val pointY = y - sourceOrigin.y
                // Cramer's rule writes the point as origin + u·axis + v·third. Source axis (2,0),
                // third (0,1), point (1,1): determinant 2, u = 0.5, v = 1, reused on the target
                // vectors.
                val uParam = (sourceV * pointX - sourceU * pointY) / determinant
                val vParam = (sourceDx * pointY - sourceDy * pointX) / determinant
                return ResultFramePoint(
                    x = targetOrigin.x +
                        uParam * (targetAxis.x - targetOrigin.x) +
                        vParam * (targetThird.x - targetOrigin.x),
                    y = targetOrigin.y +
                        uParam * (targetAxis.y - targetOrigin.y) +
                        vParam * (targetThird.y - targetOrigin.y)
                )
            }
        }
        // Fall back to a similarity transform along the longest vertex pair.
        val sourceLength = hypot(sourceDx, sourceDy)
        val targetDx = targetAxis.x - targetOrigin.x
        val targetDy = targetAxis.y - targetOrigin.y
        val targetLength = hypot(targetDx, targetDy)
        // A collapsed axis in either frame leaves no direction or scale to map with.
        if (sourceLength <= 1e-9 || targetLength <= 1e-9) return null
        val pointX = x - sourceOrigin.x
        val pointY = y - sourceOrigin.y
        // along is the projection onto the source axis and across the signed distance to its left.
        val along = (pointX * sourceDx + pointY * sourceDy) / sourceLength
        var across = (-pointX * sourceDy + pointY * sourceDx) / sourceLength
        // Flipping across mirrors the point over the axis, for frames whose handedness differs.
        if (mirrorNormal) across = -across
        val unitX = targetDx / targetLength
        val unitY = targetDy / targetLength
        // The point is rotated onto the target axis direction and scaled by the axis length ratio,
        // so angles are kept.
        val scale = targetLength / sourceLength
        return ResultFramePoint(
            x = targetOrigin.x +
                unitX * along * scale -
                unitY * across * scale,
            y = targetOrigin.y +
                unitY * along * scale +
                unitX * across * scale
        )
    }

    /**
     * Even-odd test; for a point exactly on the boundary the answer can go either way.
     */
    fun contains(points: List<ResultFramePoint>, point: ResultFramePoint): Boolean =
        contains(points, point.x, point.y)

    /**
     * The ring is treated as closed and must not be empty, since first() throws on an empty list.
     * On equal distances the earliest edge wins.
     */
    fun nearestBoundaryPoint(
        points: List<ResultFramePoint>,
        source: ResultFramePoint
    ): ResultFramePoint {
        var closest = points.first()
        var bestDistance = Double.POSITIVE_INFINITY
        // Starting from the last point makes the closing edge, last to first, the first edge
        // checked.
        var previous = points.last()
        points.forEach { current ->
            val dx = current.x - previous.x
            val dy = current.y - previous.y
            val lengthSquared = dx * dx + dy * dy
            // A degenerate edge is treated as its start point, avoiding division by a near-zero
            // length.
            val t = if (lengthSquared <= 1e-18) {
                0.0
            } else {
                (((source.x - previous.x) * dx + (source.y - previous.y) * dy) /
                    lengthSquared).coerceIn(0.0, 1.0)
            }
            val candidate = ResultFramePoint(previous.x + dx * t, previous.y + dy * t)
            val distance = hypot(source.x - candidate.x, source.y - candidate.y)
            if (distance < bestDistance) {
                bestDistance = distance
                closest = candidate
            }
            previous = current
        }
        return closest
    }

    /**
     * Positive inside, negative outside; the magnitude is the distance to the nearest edge,
     * closing edge included.
     */
    private fun signedBoundaryDistance(
        points: List<ResultFramePoint>,
        x: Double,
        y: Double
    ): Double {
        var squareDistance = Double.POSITIVE_INFINITY
        var previous = points.last()
        points.forEach { current ->
            val dx = current.x - previous.x
            val dy = current.y - previous.y
            val lengthSquared = dx * dx + dy * dy
            val t = if (lengthSquared <= 1e-18) {
                0.0
            } else {
                (((x - previous.x) * dx + (y - previous.y) * dy) / lengthSquared)
                    .coerceIn(0.0, 1.0)
            }
            val closestX = previous.x + dx * t
            val closestY = previous.y + dy * t
            val offsetX = x - closestX
            val offsetY = y - closestY
            squareDistance = min(squareDistance, offsetX * offsetX + offsetY * offsetY)
            previous = current
        }
        val distance = sqrt(squareDistance)
        return if (contains(points, x, y)) distance else -distance
    }

    /**
     * A ray cast toward +x flips inside at each edge it crosses right of the point.
     */
    private fun contains(points: List<ResultFramePoint>, x: Double, y: Double): Boolean {
        var inside = false
        var previous = points.lastIndex
        points.indices.forEach { current ->
            val currentPoint = points[current]
            val previousPoint = points[previous]
            // Only edges that straddle the ray's y pass this test, so horizontal edges never reach
            // the division.
            if ((currentPoint.y > y) != (previousPoint.y > y)) {
                val intersection =
                    (previousPoint.x - currentPoint.x) * (y - currentPoint.y) /
                        (previousPoint.y - currentPoint.y) + currentPoint.x
                if (x < intersection) inside = !inside
            }
            previous = current
        }
        return inside
    }

    /**
     * Shoelace centroid; the area sign cancels in the final ratio, so either winding order gives
     * the same point.
     */
    private fun polygonCentroid(points: List<ResultFramePoint>): ResultFramePoint {
        var areaTwice = 0.0
        var x = 0.0
        var y = 0.0
        points.indices.forEach { index ->
            val a = points[index]
            val b = points[(index + 1) % points.size]
            val cross = a.x * b.y - b.x * a.y
            areaTwice += cross
            x += (a.x + b.x) * cross
            y += (a.y + b.y) * cross
        }
        // A near-zero area, as for collinear points, would divide by zero, so the plain vertex
        // average is used.
        if (abs(areaTwice) <= 1e-12) {
            return ResultFramePoint(points.map { it.x }.average(), points.map { it.y }.average())
        }
        return ResultFramePoint(x / (3.0 * areaTwice), y / (3.0 * areaTwice))
    }

    private fun distanceSquared(a: ResultFramePoint, b: ResultFramePoint): Double {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return dx * dx + dy * dy
    }
}
