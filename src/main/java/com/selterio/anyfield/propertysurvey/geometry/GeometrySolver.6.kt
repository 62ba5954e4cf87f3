package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.EdgeAdjustment
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.SolvedFace
import com.selterio.anyfield.propertysurvey.model.SolvedVertex
import kotlin.math.abs

// Solves one topology face: it checks the arc and length measurements, derives the directed
// edges, and either solves the face directly or hands it to the distance-constrained solver.
object GeometrySolver {

    /**
     * Any fail() thrown in here is caught by runCatching and returned as a failed Result, so
     * callers get a Result and never an exception.
     */
    private fun solveFace(
        draft: HouseDraft,
        face: TopologyFace,
        tolerance: Double,
        inheritedLengths: Map<String, Double>,
        preInferredBasis: Map<String, String>,
        settledEdgeIds: Set<String>,
        settledCoordinates: Map<String, MetricPoint>,
    ): Result<SolvedFace> = runCatching {
        // This is a copy, so chord lengths added for this face do not leak back into the caller's
        // inheritedLengths map.
        val lengths = inheritedLengths.toMutableMap()
        val arcEdges = face.edges.filter { it.kind == EdgeKind.ARC }
        if (arcEdges.isNotEmpty()) {
            val arcMeasurements = draft.measurements.filter { measurement ->
                measurement.confirmed && measurement.valueMeters != null &&
                    measurement.kind in setOf("arc_sagitta", "arc_length") &&
                    measurement.edgeIds.size == 1 &&
                    measurement.edgeIds.single() in arcEdges.map { it.id }
            }
            val measuredArcEdgeIds = arcMeasurements.flatMapTo(LinkedHashSet()) { it.edgeIds }
            val unmeasuredArcs = arcEdges.filter { it.id !in measuredArcEdgeIds }
            if (unmeasuredArcs.isNotEmpty()) {
                fail(
                    "arc_measurement_required",
                    "\u5706\u5f27\u8fb9\u9700\u8981\u8865\u5f55\u5f27\u9ad8\u6216\u5f27\u957f\u540e\u624d\u80fd\u8fdb\u5165\u6b63\u5f0f\u89e3\u7b97",
                    unmeasuredArcs.map { it.id },
                )
            }
            // A face made of one arc and its chord needs the chord length from a solved neighbour.
            if (face.nodes.size == 2 && face.edges.size == 2) {
                val chord = face.edges.firstOrNull { it.kind == EdgeKind.LINE }
                val chordLength = chord?.let { resolvedSharedChordLength(draft, it, inheritedLengths, tolerance) }
                if (chord == null || chordLength == null) {
                    fail(
                        "arc_chord_length_required",
                        "\u5706\u5f27\u5b9e\u6d4b\u503c\u5df2\u4fdd\u5b58\uff1b\u8fd8\u9700\u5f55\u5165\u5f26\u957f\uff0c\u6216\u8ba9\u5f26\u4e0e\u5df2\u89e3\u7b97\u8fb9\u51c6\u786e\u5171\u8fb9",
                        face.edges.map { it.id },
                        arcMeasurements.map { it.id },
                    )
                }
                // fail() returns Nothing, because it also stands in for a value after an elvis, so
                // chord and chordLength are non-null here.
                lengths[chord.id] = chordLength
            }
        }

        val rightAngles = faceRightAngles(draft, face)
        val basis = chooseFaceBasis(face, rightAngles)
        val axes = constrainedAxes(draft, face, rightAngles, rightAngles.firstOrNull(), basis)
        val directed = ArrayList<DirectedEdge>()
        // Edge i runs from node i to node i+1 and the last edge wraps to node 0. With 4 nodes,
        // index 3 goes from node 3 to node 0.
        for (index in face.nodes.indices) {
            val from = face.nodes[index]
            val to = face.nodes[(index + 1) % face.nodes.size]
            val edge = face.edges.getOrNull(index) ?: fail("topology", "\u62d3\u6251\u8fb9\u4e22\u5931")
            val dx = to.x - from.x
            val dy = to.y - from.y
            // Components of the edge along the basis axes.
            val u = basis.ux * dx + basis.uy * dy
            val v = dx * basis.vx + dy * basis.vy
            // An edge with no axis assignment is treated as a diagonal.
            val axis = axes[edge.id] ?: 'D'
            // A zero component counts as positive. Diagonals get sign 0 and later use uSign and
            // vSign instead.
            val uSign = if (u >= 0f) 1 else -1
            val vSign = if (v >= 0f) 1 else -1
            val sign = when (axis) {
                'H' -> uSign
                'V' -> vSign
                else -> 0
            }
            directed += DirectedEdge(edge.id, from.id, to.id, axis, sign, uSign, vSign)
        }

        val adopted = LinkedHashMap<String, Double>()
        val measured = LinkedHashMap<String, Double?>()
        val notes = LinkedHashMap<String, String>()
        for (edge in directed) {
            val segmentMeasurements = draft.measurements.filter {
                it.confirmed && it.kind == "segment" && it.edgeIds.size == 1 &&
                    it.edgeIds.first() == edge.edgeId && it.valueMeters != null
            }
            // Repeated confirmed measurements with the same value are allowed. Only distinct
            // values conflict.
            if (segmentMeasurements.mapNotNull { it.valueMeters }.distinct().size > 1) {
                fail(
                    "conflicting_length",
                    "\u8fb9 ${edge.edgeId.take(8)} \u5b58\u5728\u76f8\u4e92\u51b2\u7a81\u7684\u591a\u4e2a\u5b9e\u6d4b\u503c",
                    listOf(edge.edgeId),
                    segmentMeasurements.map { it.id },
                )
            }
            // All remaining values are equal, so taking the last one loses nothing.
            val measuredValue = segmentMeasurements.lastOrNull()?.valueMeters
            val inherited = lengths[edge.edgeId]
            measured[edge.edgeId] = measuredValue
            // An inherited shared-edge length takes priority over a local measurement within
            // tolerance. The measurement is still kept in measured, so the adjustment shows the
            // difference.
            if (inherited != null) {
                if (measuredValue != null && abs(measuredValue - inherited) > tolerance) {
                    fail(
                        "conflicting_length",
                        "\u5171\u4eab\u8fb9 ${edge.edgeId.take(8)} \u7684\u5b9e\u6d4b\u503c\u4e0e\u5df2\u89e3\u7b97\u5c40\u90e8\u51b2\u7a81",
                        listOf(edge.edgeId),
                        segmentMeasurements.map { it.id },
                    )
                }
                adopted[edge.edgeId] = inherited
                notes[edge.edgeId] = preInferredBasis[edge.edgeId]
                    ?: "\u6cbf\u7528\u5df2\u89e3\u7b97\u76f8\u90bb\u5c40\u90e8\u7684\u5171\u4eab\u8fb9\u91c7\u7528\u503c"
            } else if (measuredValue != null) {
                // Only fresh measurements are checked for being positive. Inherited lengths are
                // adopted as given.
                if (measuredValue <= 0.0) {
                    fail(
                        "invalid_length",
                        "\u8fb9 ${edge.edgeId.take(8)} \u7684\u8fb9\u957f\u5fc5\u987b\u5927\u4e8e 0",
                        listOf(edge.edgeId),
                        segmentMeasurements.map { it.id },
                    )
                }
                adopted[edge.edgeId] = measuredValue
            }
        }

        val faceEdgeIds = directed.mapTo(LinkedHashSet()) { it.edgeId }
        inferResolvableChainLengths(draft, faceEdgeIds, adopted, lengths, notes)
        // Pre-inferred lengths stay adjustable unless their edge is already settled.
        val fixedEdgeIds = lengths.keys.filterTo(LinkedHashSet()) {
            it in settledEdgeIds || !preInferredBasis.containsKey(it)
        }

        // A confirmed control distance between two nodes of this face sends the face to the
        // distance solver, whatever its edge directions are.
        val hasControl = draft.measurements.any { measurement ->
            measurement.kind == "control" && measurement.confirmed && measurement.valueMeters != null &&
                measurement.nodeIds.size == 2 &&
                measurement.nodeIds.all { nodeId -> face.nodes.any { it.id == nodeId } }
        }
        if (hasControl) {
            return@runCatching solveDistanceConstrainedFace(
                draft, face, directed, basis, measured, adopted, notes, fixedEdgeIds,
                rightAngles, tolerance, settledCoordinates,
            )
        }

        if (directed.count { it.axis == 'D' } >= 2) {
            return@runCatching solveDistanceConstrainedFace(
                draft, face, directed, basis, measured, adopted, notes, fixedEdgeIds,
                rightAngles, tolerance, settledCoordinates,
            )
        }

        val diagonalComponents: Map<String, Pair<Double, Double>> = when (directed.count { it.axis == 'D' }) {
            0 -> {
                // An axis needs at least one adopted length or a chain measurement touching it.
                val missingAxes = listOf('H', 'V').filter { axis ->
                    val axisEdgeIds = directed.filter { it.axis == axis }.mapTo(LinkedHashSet()) { it.edgeId }
                    // An axis with no edges in this face is never reported as missing.
                    axisEdgeIds.isNotEmpty() && axisEdgeIds.none { it in adopted } &&
                        draft.measurements.none { measurement ->
                            measurement.confirmed && measurement.valueMeters != null &&
                                measurement.kind == "chain" &&
                                measurement.edgeIds.any { it in axisEdgeIds }
                        }
                }
                if (missingAxes.isNotEmpty()) {
                    val axisNames = missingAxes.map { if (it == 'H') "\u5bbd\u5ea6" else "\u9ad8\u5ea6" }
                    val missingEdgeIds = directed.filter { it.axis in missingAxes }.map { it.edgeId }
                    fail(
                        "missing_length",
                        if (missingAxes.size == 2) {
                            "\u8fd9\u4e2a\u76f4\u89d2\u9762\u8fd8\u7f3a\u5c11\u5bbd\u5ea6\u548c\u9ad8\u5ea6\u5404 1 \u4e2a\u72ec\u7acb\u5b9e\u6d4b\u5c3a\u5bf8\uff1b\u73b0\u6709\u5b9a\u4f4d\u5c3a\u53ea\u786e\u5b9a\u4f4d\u7f6e\uff0c\u4e0d\u80fd\u4ee3\u66ff\u9762\u672c\u8eab\u7684\u8fb9\u957f"
                        } else {
                            "\u8fd9\u4e2a\u76f4\u89d2\u9762\u8fd8\u7f3a\u5c11${axisNames.single()}\u65b9\u5411 1 \u4e2a\u72ec\u7acb\u5b9e\u6d4b\u5c3a\u5bf8\uff1b\u73b0\u6709\u5b9a\u4f4d\u5c3a\u53ea\u786e\u5b9a\u4f4d\u7f6e\uff0c\u4e0d\u80fd\u4ee3\u66ff\u9762\u672c\u8eab\u7684\u8fb9\u957f"
                        },
                        missingEdgeIds,
                    )
                }
                solveAxis('H', directed, measured, adopted, notes, fixedEdgeIds, draft, tolerance)
                solveAxis('V', directed, measured, adopted, notes, fixedEdgeIds, draft, tolerance)
                emptyMap()
            }
            // With one diagonal, its u and v offsets come from closure of the two axes and are
            // used in the walk below.
            1 -> solveSingleDiagonal(directed, measured, adopted, notes, draft, tolerance)
            else -> {
                val diagonals = directed.filter { it.axis == 'D' }
                fail(
                    "missing_geometry",
                    "\u591a\u6761\u659c\u8fb9\u4ec5\u51ed\u8fb9\u957f\u4e0d\u80fd\u552f\u4e00\u786e\u5b9a\uff0c\u9700\u8981\u8865\u5f55\u89d2\u5ea6\u3001\u5bf9\u89d2\u7ebf\u6216\u5750\u6807",
                    diagonals.map { it.edgeId },
                    measurementIdsForEdges(draft, diagonals.map { it.edgeId }.toSet()),
                )
            }
        }

        val adjustments = directed.map { edge ->
            val measuredValue = measured[edge.edgeId]
            val adoptedValue = adopted[edge.edgeId] ?: fail(
                "missing_length",
                "\u8fb9 ${edge.edgeId.take(8)} \u7f3a\u5c11\u5c3a\u5bf8",
                listOf(edge.edgeId),
            )
            // The default note depends on the data. An unmeasured edge was derived by closure. A
            // result more than 1e-9 away from its measurement means the last edge was adjusted.
            // Otherwise the measured value was used.
            val note = notes[edge.edgeId] ?: if (measuredValue == null) {
                "\u7531\u540c\u8f74\u95ed\u5408\u5173\u7cfb\u552f\u4e00\u63a8\u5bfc"
            } else if (abs(adoptedValue - measuredValue) > 1e-09) {
                "\u95ed\u5408\u5dee\u5728\u5bb9\u5dee\u5185\uff0c\u8c03\u6574\u672b\u8fb9"
            } else {
                "\u91c7\u7528\u73b0\u573a\u5b9e\u6d4b\u503c"
            }
            EdgeAdjustment(
                edge.edgeId,
                measuredValue,
                adoptedValue,
                if (measuredValue == null) 0.0 else adoptedValue - measuredValue,
                note,
            )
        }.toMutableList()

        // Walk the boundary in basis coordinates and map each start node back to world axes.
        val vertices = ArrayList<SolvedVertex>()
        var u = 0.0
        var v = 0.0
        for (edge in directed) {
            // A vertex is recorded before stepping, so each vertex is its edge's start node and
            // the first node sits at the origin. V steps are subtracted. With ux=1, uy=0, vx=0,
            // vy=1, an H step of 5 and then a V step of 3 (both sign +1) place the third vertex at
            // (5, -3).
            vertices += SolvedVertex(edge.fromNodeId, basis.ux * u - basis.vx * v, -basis.uy * u + basis.vy * v)
            val length = adopted.getValue(edge.edgeId)
            when (edge.axis) {
                'H' -> u += edge.sign * length
                'V' -> v -= edge.sign * length
                else -> {
                    val offset = diagonalComponents.getValue(edge.edgeId)
                    u += edge.xSign * offset.first
                    v -= edge.ySign * offset.second
                }
            }
        }
        // After lengths are adopted, the walk must return to the origin within 1e-6. A gap here
        // means the solved lengths are inconsistent, not that a measurement was out of tolerance.
        if (abs(u) > 1e-06 || abs(v) > 1e-06) {
            val edgeIds = directed.map { it.edgeId }
            fail(
                "closure_error",
                "\u5185\u90e8\u9519\u8bef\uff1a\u6c42\u89e3\u5750\u6807\u672a\u95ed\u5408",
                edgeIds,
                measurementIdsForEdges(draft, edgeIds.toSet()),
            )
        }
        // Right angles are checked again on the final coordinates, keyed by source node id.
        validateRightAngles(vertices.associate { it.sourceNodeId to MetricPoint(it.xMeters, it.yMeters) }, rightAngles)
        // The area uses the adopted lengths, so arc faces use the chord length resolved above.
        SolvedFace(face.id, vertices, adjustments, areaWithCircularArcs(draft, face, vertices, adopted))
    }
}
