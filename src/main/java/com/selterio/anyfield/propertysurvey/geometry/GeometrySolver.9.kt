package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.Measurement
import kotlin.math.abs
import kotlin.math.hypot

class GeometrySolver {

    // Collects every distance constraint of the face (edge lengths, measurements, anchors to
    // external nodes, neighbouring draft edges) and runs the measured face construction.
    private fun constructDistanceConstrainedFace(
        directedEdges: List<DirectedEdge>,
        nodeMeasurements: List<Measurement>,
        externalNodeIds: Set<String>,
        extraDistances: List<MeasuredFaceConstruction.Distance>,
        draftEdges: List<DraftEdge>,
        face: TopologyFace,
        constructionEdges: List<MeasuredFaceConstruction.Edge>,
        rightAngles: List<FaceRightAngle>,
        directionRelations: List<MeasuredFaceConstruction.DirectionRelation>,
        totals: List<MeasuredFaceConstruction.Total>,
        edgeLengths: Map<String, Double>,
        lockedLengths: Map<String, Double>,
        tightEdgeIds: Set<String>,
        tolerance: Double,
        metricPoints: Map<String, MetricPoint>,
        anchorNodeIds: List<String>,
        faceEdgeIds: LinkedHashSet<String>,
        draft: HouseDraft,
        lockMeasured: Boolean,
    ): MeasuredFaceConstruction.Result {
        // Edges without a known length add no constraint. Locked measured edges are exact, tight
        // edges nearly exact, and all others use the general tolerance.
        val distances = directedEdges.mapNotNull { edge ->
            edgeLengths[edge.edgeId]?.let { length ->
                val edgeTolerance = if (lockMeasured && lockedLengths[edge.edgeId] != null) {
                    0.0
                } else if (edge.edgeId in tightEdgeIds) {
                    1e-7
                } else {
                    tolerance
                }
                MeasuredFaceConstruction.Distance(edge.fromNodeId, edge.toNodeId, length, edgeTolerance)
            }
        }.toMutableList()
        // Requires each measurement to carry at least two node ids and a non-null value, or this
        // throws.
        nodeMeasurements.forEach { measurement ->
            distances += MeasuredFaceConstruction.Distance(
                measurement.nodeIds[0],
                measurement.nodeIds[1],
                measurement.valueMeters!!,
                tolerance,
            )
        }
        // External nodes stay fixed relative to the anchors.
        externalNodeIds.forEach { nodeId ->
            val point = metricPoints.getValue(nodeId)
            // Every external node is pinned to every anchor at its current metric distance. Both
            // must have metric points, or getValue throws.
            anchorNodeIds.forEach { anchorId ->
                val anchor = metricPoints.getValue(anchorId)
                distances += MeasuredFaceConstruction.Distance(
                    nodeId,
                    anchorId,
                    hypot(point.x - anchor.x, point.y - anchor.y),
                    1e-7,
                )
            }
        }
        distances += extraDistances
        // Edges outside the face keep their current metric length.
        draftEdges.filter { it.id !in faceEdgeIds }.forEach { edge ->
            val start = metricPoints[edge.startNodeId]
            val end = metricPoints[edge.endNodeId]
            // Edges with an endpoint lacking a metric point add no constraint.
            if (start != null && end != null) {
                distances += MeasuredFaceConstruction.Distance(
                    edge.startNodeId,
                    edge.endNodeId,
                    hypot(end.x - start.x, end.y - start.y),
                    1e-7,
                )
            }
        }
        val points = face.nodes
            .associate { it.id to MeasuredFaceConstruction.Point(it.x.toDouble(), it.y.toDouble()) }
            .toMutableMap()
        // External nodes start from their draft coordinates. Ids not found in the draft keep no
        // start point.
        externalNodeIds.forEach { nodeId ->
            val node = draft.nodes.firstOrNull { it.id == nodeId }
            if (node != null) {
                points[nodeId] = MeasuredFaceConstruction.Point(node.x.toDouble(), node.y.toDouble())
            }
        }
        return MeasuredFaceConstruction.solve(
            points,
            constructionEdges,
            distances,
            rightAngles.map { MeasuredFaceConstruction.Angle(it.nodeId, it.outerAId, it.outerBId) },
            directionRelations,
            totals,
        )
    }

    /**
     * Returns null unless the measurement is a confirmed chain with a positive value and at least
     * two distinct LINE edges. These must form one collinear path whose nodes advance strictly
     * from start to end.
     */
    private fun straightMeasuredTotal(draft: HouseDraft, measurement: Measurement): StraightMeasuredTotal? {
        if (!measurement.confirmed || measurement.kind != "chain") return null
        val target = measurement.valueMeters ?: return null
        if (target <= 0.0 || measurement.edgeIds.size < 2) return null
        if (measurement.edgeIds.distinct().size != measurement.edgeIds.size) return null
        val edgeById = draft.edges.associateBy { it.id }
        val selected = measurement.edgeIds.map { edgeById[it] ?: return null }
        if (selected.any { it.kind != EdgeKind.LINE }) return null

        // A simple open chain has exactly two nodes of degree 1 and every other node of degree 2.
        // A closed loop has no degree-1 node and a branch gives a node degree 3, so both are
        // rejected.
        val degree = selected
            .flatMap { listOf(it.startNodeId, it.endNodeId) }
            .groupingBy { it }
            .eachCount()
        val endpointIds = degree
            .filterValues { it == 1 }
            .keys
            .toList()
        if (endpointIds.size != 2 || degree.values.any { it !in 1..2 }) return null

        val nodeById = draft.nodes.associateBy { it.id }
        val start = nodeById[endpointIds[0]] ?: return null
        val end = nodeById[endpointIds[1]] ?: return null
        val dx = (end.x - start.x).toDouble()
        val dy = (end.y - start.y).toDouble()
        val lengthSquared = dx * dx + dy * dy
        // The endpoints coincide, so no direction exists to project onto.
        if (lengthSquared < 1e-8) return null
        // Position of each node along the start-end segment; nodes off the line reject the chain.
        val parameters = degree.keys.associateWith { nodeId ->
            val node = nodeById[nodeId] ?: return null
            val vx = (node.x - start.x).toDouble()
            val vy = (node.y - start.y).toDouble()
            val t = (vx * dx + vy * dy) / lengthSquared
            val perpendicular = abs(vx * dy - vy * dx)
            // The cross product equals the distance from the line times the segment length, so a
            // node may sit up to 1e-4 of the length off the line. With endpoints 100 apart that is
            // 0.01, and t may overrun either end by 1e-4.
            if (perpendicular > lengthSquared * 1e-4 || t !in -1e-4..1.0001) return null
            t
        }
        val remaining = selected.toMutableList()
        val ordered = mutableListOf<DraftEdge>()
        // Walks from one endpoint. Each step needs exactly one remaining edge touching the current
        // node, and t must rise by more than 1e-8, so backtracking or overlapping edges return
        // null.
        var current = endpointIds[0]
        while (remaining.isNotEmpty()) {
            val edge = remaining
                .filter { it.startNodeId == current || it.endNodeId == current }
                .singleOrNull()
                ?: return null
            val next = if (edge.startNodeId == current) edge.endNodeId else edge.startNodeId
            if (parameters.getValue(next) <= parameters.getValue(current) + 1e-8) return null
            ordered += edge
            remaining.remove(edge)
            current = next
        }
        // The walk must finish on the other endpoint.
        if (current != endpointIds[1]) return null
        return StraightMeasuredTotal(
            measurement,
            ordered,
            degree.keys,
            endpointIds,
        )
    }

    private fun chooseFaceBasis(face: TopologyFace, rightAngles: List<FaceRightAngle>): SolveBasis {
        val baseline = SolveBasis(1f, 0f, 0f, 1f, false)
        val nodes = face.nodes
        val directions = nodes.indices.mapNotNull { index ->
            val first = nodes[index]
            // The modulo closes the polygon with the last-to-first side.
            val second = nodes[(index + 1) % nodes.size]
            val dx = (second.x - first.x).toFloat()
            val dy = (second.y - first.y).toFloat()
            val length = hypot(dx, dy)
            // Sides of length 1e-4 or less have no usable direction and are dropped.
            if (length <= 1e-4f) null else dx / length to dy / length
        }
        if (directions.size < 2) return baseline
        // The first right angle fixes the basis: u runs from the corner to outerA, and v is u
        // turned 90°. If the corner or outerA is missing from the face, or they coincide, scoring
        // is used instead.
        rightAngles.firstOrNull()?.let { angle ->
            val corner = nodes.firstOrNull { it.id == angle.nodeId } ?: return@let
            val outerA = nodes.firstOrNull { it.id == angle.outerAId } ?: return@let
            val dx = (outerA.x - corner.x).toFloat()
            val dy = (outerA.y - corner.y).toFloat()
            val length = hypot(dx, dy)
            if (length > 1e-4f) {
                val ux = dx / length
                val uy = dy / length
                return SolveBasis(ux, uy, -uy, ux, true)
            }
        }

        data class Evaluation(
            val basis: SolveBasis,
            val classified: Int,
            val uCount: Int,
            val vCount: Int,
            val perpendicularError: Float,
        )

        // Counts the directions aligned with either axis of the basis and sums their deviation.
        fun evaluate(basis: SolveBasis): Evaluation {
            var uCount = 0
            var vCount = 0
            var residual = 0f
            directions.forEach { (dx, dy) ->
                val u = abs(dx * basis.ux + dy * basis.uy)
                val v = abs(dx * basis.vx + dy * basis.vy)
                // A side counts for an axis when that component is at least ten times the other,
                // about 5.7° off the axis. A side fitting neither axis adds 1 to the error.
                if (u >= v * 10f) {
                    uCount += 1
                    residual += v
                } else if (v >= u * 10f) {
                    vCount += 1
                    residual += u
                } else {
                    residual += 1f
                }
            }
            return Evaluation(basis, uCount + vCount, uCount, vCount, residual)
        }
        val alternatives = directions.mapNotNull { (ux, uy) ->
            evaluate(SolveBasis(ux, uy, -uy, ux, true))
        }
        val best = alternatives
            .sortedWith(compareByDescending<Evaluation> { it.classified }.thenBy { it.perpendicularError })
            .first()
        val fallback = evaluate(baseline)
        // All sides but one must align. Four sides need 3, and two sides need 2.
        val requiredClassified = (directions.size - 1).coerceAtLeast(2)
        // A rotated basis replaces the identity only if it aligns strictly more sides, meets that
        // count and has sides on both axes.
        return if (
            best.classified > fallback.classified &&
            best.classified >= requiredClassified &&
            best.uCount > 0 &&
            best.vCount > 0
        ) {
            best.basis
        } else {
            baseline
        }
    }
}
