/*
 * Matches drawn geometry against the straight LINE edges of a HouseDraft and never changes the
 * draft. sharedLineSnap projects the two endpoints of a proposed segment onto each line edge and
 * returns the closest edge that overlaps enough, together with the projected endpoints.
 * straightLinePath runs a breadth-first search for a chain of line edges that all lie along the
 * straight chord between two nodes. Both functions build an id-to-node map from the draft on every
 * call.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import kotlin.math.abs
import kotlin.math.hypot

object ArcChordPolicy {
    /**
     * Result of sharedLineSnap: the chosen edge id and the two input endpoints moved onto that
     * edge's segment.
     */
    data class SharedLineSnap(
        val edgeId: String,
        val startX: Float,
        val startY: Float,
        val endX: Float,
        val endY: Float,
    )

    /**
     * Returns null when maximumDistance is not positive, or when no line edge passes both the
     * endpoint check and the overlap check. On a tie, the first edge in draft order with the
     * smallest summed distance wins.
     */
    fun sharedLineSnap(
        draft: HouseDraft,
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
        maximumDistance: Float,
    ): SharedLineSnap? {
        if (maximumDistance <= 0f) return null
        val nodes = draft.nodes.associateBy { it.id }
        return draft.edges.asSequence()
            .filter { it.kind == EdgeKind.LINE }
            .mapNotNull { edge ->
                val first = nodes[edge.startNodeId] ?: return@mapNotNull null
                val second = nodes[edge.endNodeId] ?: return@mapNotNull null
                val start = projection(startX, startY, first, second) ?: return@mapNotNull null
                val end = projection(endX, endY, first, second) ?: return@mapNotNull null
                // Both endpoints must lie within maximumDistance of the segment, measured to the
                // nearest clamped point and not to the infinite line.
                if (start.distance > maximumDistance || end.distance > maximumDistance) return@mapNotNull null
                val width = hypot((second.x - first.x).toDouble(), (second.y - first.y).toDouble()).toFloat()
                // Overlap is the covered fraction of the edge times its length. For example, take
                // edge (0,0)-(10,0) and endpoints (1,0.2) and (6,-0.1): parameters 0.1 and 0.6
                // give an overlap of 5 and distances summing to 0.3, so with maximumDistance 0.5
                // the edge qualifies.
                val overlapLength = abs(start.parameter - end.parameter) * width
                // Rejects snaps whose covered stretch is no longer than the snap distance, so a
                // segment that touches an edge near one point does not count as sharing it.
                if (width <= 0.001f || overlapLength <= maximumDistance) return@mapNotNull null
                edge to (start to end)
            }
            .minByOrNull { it.second.first.distance + it.second.second.distance }
            ?.let { (edge, points) ->
                SharedLineSnap(edge.id, points.first.x, points.first.y, points.second.x, points.second.y)
            }
    }

    /**
     * Also true when both ids are equal, because straightLinePath returns an empty list in that
     * case.
     */
    fun hasStraightLinePath(
        draft: HouseDraft,
        startNodeId: String,
        endNodeId: String,
        collinearTolerance: Float = 0.001f,
    ): Boolean = straightLinePath(draft, startNodeId, endNodeId, collinearTolerance) != null

    /**
     * Returns the line edges of a fewest-edges path, ordered from start to end, whose edges all
     * lie on the start-end chord. Returns null if a node is missing, the chord is 0.001 or
     * shorter, or no such path exists.
     */
    fun straightLinePath(
        draft: HouseDraft,
        startNodeId: String,
        endNodeId: String,
        collinearTolerance: Float = 0.001f,
        excludedEdgeIds: Set<String> = emptySet(),
    ): List<DraftEdge>? {
        if (startNodeId == endNodeId) return emptyList()
        val nodes = draft.nodes.associateBy { it.id }
        val start = nodes[startNodeId] ?: return null
        val end = nodes[endNodeId] ?: return null
        val dx = end.x - start.x
        val dy = end.y - start.y
        val chord = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        if (chord <= 0.001f) return null
        fun onChord(point: DraftNode): Boolean {
            // projection is the position along the chord as a fraction of its length, and distance
            // is the perpendicular offset computed from the cross product.
            val projection = ((point.x - start.x) * dx + (point.y - start.y) * dy) / (chord * chord)
            val distance = abs((point.x - start.x) * dy - (point.y - start.y) * dx) / chord
            // The tolerance is converted into fraction units by dividing by chord: with chord 10
            // and tolerance 0.001, a point may sit anywhere from fraction -0.0001 to 1.0001.
            val lengthTolerance = collinearTolerance / chord + 1f
            return projection in -collinearTolerance / chord..lengthTolerance && distance <= collinearTolerance
        }
        val allowed = draft.edges.filter { edge ->
            if (edge.kind != EdgeKind.LINE || edge.id in excludedEdgeIds) return@filter false
            val first = nodes[edge.startNodeId] ?: return@filter false
            val second = nodes[edge.endNodeId] ?: return@filter false
            onChord(first) && onChord(second)
        }
        // Nodes are marked visited when they are enqueued, so each node gets one parent in
        // previous, and the first time endNodeId is reached the path has the fewest edges.
        val visited = mutableSetOf(startNodeId)
        val previous = mutableMapOf<String, Pair<String, DraftEdge>>()
        val queue = ArrayDeque<String>().apply { add(startNodeId) }
        while (queue.isNotEmpty()) {
            val nodeId = queue.removeFirst()
            allowed.forEach { edge ->
                val neighbor = when (nodeId) {
                    edge.startNodeId -> edge.endNodeId
                    edge.endNodeId -> edge.startNodeId
                    else -> null
                } ?: return@forEach
                if (!visited.add(neighbor)) return@forEach
                previous[neighbor] = nodeId to edge
                // Walks previous back from the end node to the start node, then reverses the list
                // so it runs from start to end.
                if (neighbor == endNodeId) {
                    val path = mutableListOf<DraftEdge>()
                    var cursor = endNodeId
                    while (cursor != startNodeId) {
                        val (nextCursor, edgeToCursor) = previous[cursor] ?: return null
                        path.add(edgeToCursor)
                        cursor = nextCursor
                    }
                    return path.asReversed()
                }
                queue.add(neighbor)
            }
        }
        return null
    }

    private data class Projection(
        val x: Float,
        val y: Float,
        val parameter: Float,
        val distance: Float,
    )

    /**
     * Projects a point onto segment a-b with the parameter clamped to 0..1. Returns null for a
     * segment about 0.001 long or shorter.
     */
    private fun projection(x: Float, y: Float, a: DraftNode, b: DraftNode): Projection? {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val lengthSquared = dx * dx + dy * dy
        if (lengthSquared <= 1e-6f) return null
        val parameter = (((x - a.x) * dx + (y - a.y) * dy) / lengthSquared).coerceIn(0f, 1f)
        val projectedX = a.x + dx * parameter
        val projectedY = a.y + dy * parameter
        return Projection(
            x = projectedX,
            y = projectedY,
            parameter = parameter,
            distance = hypot((x - projectedX).toDouble(), (y - projectedY).toDouble()).toFloat(),
        )
    }
}
