package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import kotlin.math.abs

object GeometrySolver {

    // Propagates horizontal/vertical axis assignments from the basis lock across right angles,
    // bump pairs and collinear neighbours until nothing changes.
    private fun constrainedAxes(
        draft: HouseDraft,
        face: TopologyFace,
        rightAngles: List<FaceRightAngle>,
        basisLock: FaceRightAngle?,
        basis: SolveBasis,
    ): Map<String, Char> {
        // Without a basis lock nothing is seeded, so no edge gets an axis.
        if (basisLock == null) return emptyMap()
        val axes = linkedMapOf(basisLock.edgeAId to 'H', basisLock.edgeBId to 'V')
        var changed: Boolean
        // Keys are only added, never overwritten, so each pass either grows the map or ends the
        // loop. The edge count bounds the number of passes.
        do {
            changed = false
            for (angle in rightAngles) {
                val axisA = axes[angle.edgeAId]
                val axisB = axes[angle.edgeBId]
                if (axisA != null && axisB != null && axisA == axisB) {
                    fail(
                        "right_angle_conflict",
                        "\u76f4\u89d2\u7ea6\u675f\u65b9\u5411\u53d1\u751f\u51b2\u7a81\uff0c\u8bf7\u68c0\u67e5\u8be5\u89d2\u9644\u8fd1\u7684\u76f4\u89d2\u6807\u8bb0",
                        listOf(angle.edgeAId, angle.edgeBId),
                    )
                }
                if (axisA != null && axisB == null) {
                    axes[angle.edgeBId] = oppositeAxis(axisA)
                    changed = true
                } else if (axisA == null && axisB != null) {
                    axes[angle.edgeAId] = oppositeAxis(axisB)
                    changed = true
                }
            }
            // Bump pairs are parallel, so they share an axis, while right angles take opposite
            // axes.
            for ((first, second) in rectangularBumpParallelPairs(draft, face, rightAngles)) {
                val axisA = axes[first]
                val axisB = axes[second]
                if (axisA != null && axisB == null) {
                    axes[second] = axisA
                    changed = true
                } else if (axisA == null && axisB != null) {
                    axes[first] = axisB
                    changed = true
                } else if (axisA != null && axisB != null && axisA != axisB) {
                    fail(
                        "right_angle_conflict",
                        "\u9644\u63a5\u5c0f\u9762\u4e0e\u603b\u8fb9\u5206\u6bb5\u7684\u65b9\u5411\u5173\u7cfb\u51b2\u7a81\uff0c\u8bf7\u68c0\u67e5\u76f4\u89d2\u6807\u8bb0",
                        listOf(first, second),
                    )
                }
            }
            val unresolved = face.edges.filter { it.kind == EdgeKind.LINE && !axes.containsKey(it.id) }
            for (edge in unresolved) {
                // An edge inherits the axis of adjacent, collinear constrained edges when they all agree.
                val inferred = face.edges.asSequence()
                    .filter { it.kind == EdgeKind.LINE && axes.containsKey(it.id) }
                    .filter { sharesNode(edge.startNodeId, edge.endNodeId, it.startNodeId, it.endNodeId) }
                    .filter { collinearInBasis(face, edge.id, it.id, basis) }
                    .mapNotNull { axes[it.id] }
                    .toSet()
                // If neighbours disagree or there are none, the edge stays open and a later pass
                // may resolve it.
                if (inferred.size == 1) {
                    axes[edge.id] = inferred.single()
                    changed = true
                }
            }
        } while (changed)
        return axes
    }

    // For a four-sided all-line face attached to a chained measurement, pairs each shared edge
    // with its opposite edge when both ends of the opposite edge carry right angles on it.
    private fun rectangularBumpParallelPairs(
        draft: HouseDraft,
        face: TopologyFace,
        rightAngles: List<FaceRightAngle>,
    ): List<Pair<String, String>> {
        if (face.edges.size != 4 || face.edges.any { it.kind != EdgeKind.LINE }) return emptyList()
        val faceEdgeIds = face.edges.mapTo(LinkedHashSet()) { it.id }
        // Counts span every face of the draft, so a count of 2 or more marks an edge shared with
        // another face.
        val edgeUseCounts = Topology.faces(draft)
            .flatMap { topologyFace -> topologyFace.edges.map { it.id } }
            .groupingBy { it }
            .eachCount()
        // When both edges of a pair qualify, the same pair appears in either order and is kept
        // once.
        return face.edges.mapIndexedNotNull { index, edge ->
            if ((edgeUseCounts[edge.id] ?: 0) < 2) return@mapIndexedNotNull null
            val chained = draft.measurements.any { measurement ->
                measurement.confirmed && measurement.valueMeters != null && measurement.kind == "chain" &&
                    edge.id in measurement.edgeIds && measurement.edgeIds.any { it !in faceEdgeIds }
            }
            if (!chained) return@mapIndexedNotNull null
            // In a four-edge ring the opposite edge sits two places on, so index 3 maps to (3+2)%4
            // = 1.
            val opposite = face.edges[(index + 2) % face.edges.size]
            val cornered = setOf(opposite.startNodeId, opposite.endNodeId).all { nodeId ->
                rightAngles.any { it.nodeId == nodeId && opposite.id in setOf(it.edgeAId, it.edgeBId) }
            }
            if (cornered) edge.id to opposite.id else null
        }.distinctBy { setOf(it.first, it.second) }
    }

    private fun sharesNode(a1: String, a2: String, b1: String, b2: String): Boolean =
        a1 == b1 || a1 == b2 || a2 == b1 || a2 == b2

    // True when both edges, expressed in the solve basis, point along the same line (parallel, non-degenerate).
    private fun collinearInBasis(face: TopologyFace, firstId: String, secondId: String, basis: SolveBasis): Boolean {
        val first = face.edges.firstOrNull { it.id == firstId } ?: return false
        val second = face.edges.firstOrNull { it.id == secondId } ?: return false
        val nodesById = face.nodes.associateBy { it.id }

        fun vector(edge: DraftEdge): Pair<Float, Float>? {
            val start = nodesById[edge.startNodeId] ?: return null
            val end = nodesById[edge.endNodeId] ?: return null
            val dx = end.x - start.x
            val dy = end.y - start.y
            // These are the edge's components along the basis u and v directions.
            return (basis.ux * dx + basis.uy * dy) to (dx * basis.vx + dy * basis.vy)
        }

        val a = vector(first) ?: return false
        val b = vector(second) ?: return false
        val cross = abs(a.first * b.second - a.second * b.first)
        val dot = abs(a.first * b.first + a.second * b.second)
        // Abs on both terms lets opposite directions count, and the ratio bounds the tangent of
        // the angle between the edges. For a=(2,0) and b=(-3,0.0001), cross=0.0002 and dot=6,
        // under the 0.0006 limit, so they match. A zero-length or perpendicular edge fails the dot
        // test.
        return dot > 0.0001f && cross <= dot * 0.0001f
    }
}
