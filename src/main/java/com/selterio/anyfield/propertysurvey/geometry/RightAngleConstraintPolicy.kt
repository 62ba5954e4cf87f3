/*
 * Matches a hand-drawn check stroke to a right-angle corner in a house draft, squares a corner by
 * repositioning one outer node, detects joins that are nearly straight, and proposes a diagonal
 * node pair when a solve reports missing geometry. findCornerForCheck first finds the line edge
 * nearest the stroke, then looks for a corner at one of that edge's end nodes.
 * suggestAuxiliaryNodes calls isStraightContinuation so that confirmed right angles which are
 * really straight joins do not count as ties between node pairs. Every function works only on the
 * draft and values passed in and keeps no state between calls.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.PPoint
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.sin

object RightAngleConstraintPolicy {
    /**
     * Compared through its sine, about 0.052 for 3 degrees, against the normalised cross product
     * of the two arms.
     */
    private const val STRAIGHT_CONTINUATION_TOLERANCE_DEGREES = 3.0

    /**
     * Two line edges meeting at a node, with the corner's angle measured as its absolute distance
     * from 90 degrees.
     */
    data class Corner(
        val nodeId: String,
        val edgeAId: String,
        val edgeBId: String,
        val angleDeviationDegrees: Float
    )

    data class RectifiedPoint(val x: Float, val y: Float)

    /**
     * Returns null for an empty stroke, when no line edge lies within maximumEdgeDistance, when no
     * end node lies within maximumCornerDistance of the stroke centre, or when no neighbouring
     * line edge is square enough. By default the corner distance is 2.8 times the edge distance,
     * so 10 gives 28.
     */
    fun findCornerForCheck(
        draft: HouseDraft,
        stroke: List<PPoint>,
        maximumEdgeDistance: Float,
        maximumAngleDeviationDegrees: Float,
        maximumCornerDistance: Float = maximumEdgeDistance * 2.8f
    ): Corner? {
        if (stroke.isEmpty()) return null
        /**
         * Edges whose start or end node id is not in this map are skipped instead of failing.
         */
        val nodesById = draft.nodes.associateBy { it.id }
        // Line edge closest to the stroke, within the allowed distance.
        val nearest = draft.edges.asSequence()
            .filter { it.kind == EdgeKind.LINE }
            .mapNotNull { edge ->
                val start = nodesById[edge.startNodeId] ?: return@mapNotNull null
                val end = nodesById[edge.endNodeId] ?: return@mapNotNull null
                // An edge's distance to the stroke is the smallest distance from any single stroke
                // point to the segment.
                val distance = stroke.minOf { point -> distanceToSegment(point.x, point.y, start, end) }
                if (distance <= maximumEdgeDistance) edge to distance else null
            }
            .minByOrNull { it.second }
            ?.first ?: return null

        /**
         * The centre is the mean of all stroke points, so a dense cluster of points pulls it
         * towards that cluster.
         */
        val centerX = stroke.map { it.x }.average().toFloat()
        val centerY = stroke.map { it.y }.average().toFloat()
        // Try the edge's end nodes nearest the stroke centre first; pick the most rectangular adjacent edge.
        return listOfNotNull(nodesById[nearest.startNodeId], nodesById[nearest.endNodeId])
            .filter { node -> hypot((node.x - centerX).toDouble(), (node.y - centerY).toDouble()) <= maximumCornerDistance }
            .sortedBy { node -> hypot((node.x - centerX).toDouble(), (node.y - centerY).toDouble()) }
            .asSequence()
            .mapNotNull { center ->
                val other1 = otherNode(nearest, center.id, nodesById) ?: return@mapNotNull null
                // The nearer end node wins as soon as it yields any qualifying corner, even if the
                // farther node would give a smaller deviation.
                draft.edges.asSequence()
                    .filter { it.kind == EdgeKind.LINE && it.id != nearest.id && touches(it, center.id) }
                    .mapNotNull { second ->
                        val other2 = otherNode(second, center.id, nodesById) ?: return@mapNotNull null
                        // For example, arms towards (10,0) and (0,10) give a cosine of 0, an angle
                        // of 90 and a deviation of 0. Arms towards (10,0) and (10,10) give a
                        // deviation of 45.
                        val deviation = rightAngleDeviation(center, other1, other2)
                        if (deviation <= maximumAngleDeviationDegrees) {
                            Corner(center.id, nearest.id, second.id, deviation)
                        } else null
                    }
                    .minByOrNull { it.angleDeviationDegrees }
            }
            .firstOrNull()
    }

    // Places the movable outer point perpendicular to the fixed arm, keeping its distance from the centre
    // and choosing the side closer to where it currently is.
    fun rectifiedMovablePoint(
        center: DraftNode,
        fixedOuter: DraftNode,
        movableOuter: DraftNode
    ): RectifiedPoint? {
        val fixedX = fixedOuter.x - center.x
        val fixedY = fixedOuter.y - center.y
        val fixedLength = hypot(fixedX.toDouble(), fixedY.toDouble()).toFloat()
        val movableX = movableOuter.x - center.x
        val movableY = movableOuter.y - center.y
        val movableLength = hypot(movableX.toDouble(), movableY.toDouble()).toFloat()
        // A zero-length arm has no direction to rotate or keep, so no point is returned.
        if (fixedLength <= 0.0001f || movableLength <= 0.0001f) return null

        // The two candidates are the fixed arm's direction rotated by plus and minus 90 degrees
        // and scaled to the movable arm's length. With the centre at (0,0), the fixed node at
        // (10,0) and the movable node at (1,4.9), the length is about 5, and the candidates are
        // (0,5) and (0,-5).
        val firstX = -fixedY / fixedLength * movableLength
        val firstY = fixedX / fixedLength * movableLength
        val secondX = fixedY / fixedLength * movableLength
        val secondY = -fixedX / fixedLength * movableLength
        val firstDistance = (movableX - firstX) * (movableX - firstX) + (movableY - firstY) * (movableY - firstY)
        val secondDistance = (movableX - secondX) * (movableX - secondX) + (movableY - secondY) * (movableY - secondY)
        // Squared distances are enough for the comparison. A tie goes to the first candidate, the
        // one rotated anticlockwise.
        return if (firstDistance <= secondDistance) {
            RectifiedPoint(center.x + firstX, center.y + firstY)
        } else {
            RectifiedPoint(center.x + secondX, center.y + secondY)
        }
    }

    /**
     * Also false when a node or edge id is not found, when an edge is not a line, or when an edge
     * does not touch nodeId.
     */
    fun isStraightContinuation(
        draft: HouseDraft,
        nodeId: String,
        edgeAId: String,
        edgeBId: String
    ): Boolean {
        val center = draft.nodes.firstOrNull { it.id == nodeId } ?: return false
        val first = draft.edges.firstOrNull { it.id == edgeAId && it.kind == EdgeKind.LINE } ?: return false
        val second = draft.edges.firstOrNull { it.id == edgeBId && it.kind == EdgeKind.LINE } ?: return false
        val nodes = draft.nodes.associateBy { it.id }
        val firstOther = otherNode(first, nodeId, nodes) ?: return false
        val secondOther = otherNode(second, nodeId, nodes) ?: return false
        val firstX = firstOther.x - center.x
        val firstY = firstOther.y - center.y
        val secondX = secondOther.x - center.x
        val secondY = secondOther.y - center.y
        val denominator = hypot(firstX.toDouble(), firstY.toDouble()) *
            hypot(secondX.toDouble(), secondY.toDouble())
        // A zero-length arm has no direction, so it never counts as straight.
        if (denominator <= 0.0000001) return false
        // Dividing by both lengths gives the absolute sine of the angle between the arms.
        val cross = kotlin.math.abs(firstX * secondY - firstY * secondX) / denominator
        val maximumCross = sin(Math.toRadians(STRAIGHT_CONTINUATION_TOLERANCE_DEGREES))
        // A small cross product also holds when both arms point the same way. A negative dot
        // product keeps only arms that point in opposite directions.
        val oppositeArms = firstX * secondX + firstY * secondY < 0f
        return oppositeArms && cross <= maximumCross
    }

    /**
     * Uses only the first missing_geometry diagnostic and its face. Faces with fewer than four
     * nodes have no diagonal to offer.
     */
    fun suggestAuxiliaryNodes(
        draft: HouseDraft,
        solve: SolveRecord
    ): Pair<String, String>? {
        val diagnostic = solve.diagnostics.firstOrNull { it.kind == "missing_geometry" } ?: return null
        val face = Topology.faces(draft).firstOrNull { it.id == diagnostic.faceId } ?: return null
        if (face.nodes.size < 4) return null
        // Node pairs already tied together by an edge, a control measurement or a confirmed right angle.
        val existing = buildSet {
            // Pairs are stored as unordered sets, so a pair counts as existing whichever way round
            // it was recorded.
            draft.edges.forEach { add(setOf(it.startNodeId, it.endNodeId)) }
            draft.measurements.forEach { measurement ->
                if (measurement.kind == "control" && measurement.nodeIds.size == 2) add(measurement.nodeIds.toSet())
            }
            draft.rightAngleConstraints
                .filter {
                    it.confirmed &&
                        !isStraightContinuation(draft, it.nodeId, it.edgeAId, it.edgeBId)
                }
                .forEach { constraint ->
                    val a = draft.edges.firstOrNull { it.id == constraint.edgeAId } ?: return@forEach
                    val b = draft.edges.firstOrNull { it.id == constraint.edgeBId } ?: return@forEach
                    // The outer nodes of a confirmed corner count as already tied, unless the
                    // corner is a straight join.
                    val first = a.other(constraint.nodeId) ?: return@forEach
                    val second = b.other(constraint.nodeId) ?: return@forEach
                    add(setOf(first, second))
                }
        }
        val missingEdges = diagnostic.edgeIds.toSet()
        // Prefer diagonals spanning the most unresolved edges, then the shortest one.
        return face.nodes.indices
            .map { index ->
                val first = face.nodes[index]
                // For a four-node face, index 0 and index 2 give the same diagonal in reverse
                // order. Both are kept or both are filtered, and the stable sort keeps the earlier
                // one.
                val opposite = face.nodes[(index + 2) % face.nodes.size]
                val pair = first.id to opposite.id
                // The score, from 0 to 2, counts how many of the face edges at positions index and
                // index+1 appear in the diagnostic's edge ids. The third value is the diagonal's
                // length.
                Triple(pair, listOfNotNull(face.edges.getOrNull(index), face.edges.getOrNull((index + 1) % face.nodes.size)).count { it.id in missingEdges }, hypot((opposite.x - first.x).toDouble(), (opposite.y - first.y).toDouble()))
            }
            .filter { (pair, _, _) -> setOf(pair.first, pair.second) !in existing }
            .sortedWith(compareByDescending<Triple<Pair<String, String>, Int, Double>> { it.second }.thenBy { it.third })
            .firstOrNull()
            ?.first
    }

    private fun touches(edge: DraftEdge, nodeId: String): Boolean =
        edge.startNodeId == nodeId || edge.endNodeId == nodeId

    /**
     * Returns null when the node is on neither end of the edge.
     */
    private fun DraftEdge.other(nodeId: String): String? = when (nodeId) {
        startNodeId -> endNodeId
        endNodeId -> startNodeId
        else -> null
    }

    private fun otherNode(edge: DraftEdge, nodeId: String, nodes: Map<String, DraftNode>): DraftNode? =
        edge.other(nodeId)?.let(nodes::get)

    private fun rightAngleDeviation(center: DraftNode, first: DraftNode, second: DraftNode): Float {
        val ax = first.x - center.x
        val ay = first.y - center.y
        val bx = second.x - center.x
        val by = second.y - center.y
        val denominator = hypot(ax.toDouble(), ay.toDouble()) * hypot(bx.toDouble(), by.toDouble())
        // Degenerate arms report the largest deviation, so such a corner fails any threshold below
        // 90.
        if (denominator <= 0.0000001) return 90f
        // Clamping keeps acos defined when rounding pushes the ratio slightly past plus or minus
        // 1.
        val cosine = ((ax * bx + ay * by) / denominator).coerceIn(-1.0, 1.0)
        return abs(Math.toDegrees(acos(cosine)) - 90.0).toFloat()
    }

    private fun distanceToSegment(x: Float, y: Float, start: DraftNode, end: DraftNode): Float {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val lengthSquared = dx * dx + dy * dy
        // A zero-length segment is treated as a single point.
        if (lengthSquared <= 0.0000001f) {
            return hypot((x - start.x).toDouble(), (y - start.y).toDouble()).toFloat()
        }
        // Clamping keeps the nearest point on the segment. For the segment (0,0) to (10,0) and the
        // point (15,3), the ratio of 1.5 becomes 1, giving a distance of about 5.83.
        val ratio = (((x - start.x) * dx + (y - start.y) * dy) / lengthSquared).coerceIn(0f, 1f)
        return hypot((x - start.x - dx * ratio).toDouble(), (y - start.y - dy * ratio).toDouble()).toFloat()
    }
}
