package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.SolvedVertex
import kotlin.math.abs
import kotlin.math.max

object GeometrySolver {
    private val CONSISTENCY_TOLERANCE = 1e-9
    private fun solveAxis(
        axis: Char, edges: List<DirectedEdge>, original: Map<String, Double>,
        adopted: MutableMap<String, Double>,
        inferenceBasis: MutableMap<String, String>,
        locked: Set<String>, draft: HouseDraft, tolerance: Double
    ) {
        val set = edges.filter { it.axis == axis }
        if (set.isEmpty()) return
        val ids = set.map { it.edgeId }.toSet()
        val chains = draft.measurements.filter { m ->
            m.confirmed && m.kind == "chain" && m.valueMeters != null &&
                m.edgeIds.size >= 2 && m.edgeIds.all { it in ids }
        }
        // The first equation is closure: the signed edge lengths on this axis sum to zero. Locked
        // edges are then pinned to their adopted value as hard constraints.
        val adjustmentEquations = mutableListOf(
            LinearMetricAdjustment.Equation(DoubleArray(set.size) { set[it].sign }, 0.0))
        val adjustments = mutableListOf<LinearMetricAdjustment.Equation>()
        val inferenceTargets = mutableListOf<LinearMetricAdjustment.Equation>()
        set.forEachIndexed { i, edge ->
            val row = DoubleArray(set.size)
            row[i] = 1.0
            if (edge.edgeId in locked)
                adjustmentEquations += LinearMetricAdjustment.Equation(row, adopted.getValue(edge.edgeId))
            original[edge.edgeId]?.let {
                val equation = LinearMetricAdjustment.Equation(row, it)
                adjustments += equation; inferenceTargets += equation
            }
        }
        chains.forEach { c ->
            val row = DoubleArray(set.size) { if (c.edgeIds.contains(set[it].edgeId)) 1.0 else 0.0 }
            adjustments += LinearMetricAdjustment.Equation(row, c.valueMeters!!)
        }
        set.forEachIndexed { i, e ->
            val id = e.edgeId
            // An unmeasured, unlocked edge that is outside every chain keeps its previous adopted
            // length only as a soft target, so earlier results stay stable without overriding real
            // measurements.
            if (original[id] == null && id !in locked && adopted.containsKey(id)
                && chains.none { id in it.edgeIds }) {
                val row = DoubleArray(set.size); row[i] = 1.0
                adjustments += LinearMetricAdjustment.Equation(row, adopted.getValue(id))
            }
        }
        // These are the edges with no field value that are not locked. Only they can absorb
        // closure error, so the measurements-fixed attempt runs only when at least one exists.
        val measuredSet = set.filter { original[it.edgeId] == null && it.edgeId !in locked }
        val preferDerived = measuredSet.isNotEmpty()
        // First try keeping the measured lengths fixed so that unmeasured edges absorb the closure error.
        val derived = if (preferDerived) {
            LinearMetricAdjustment.solve(set.size, adjustmentEquations + inferenceTargets, adjustments, tolerance)
        } else null
        val derivedSolved = derived?.values != null
        // If holding the measurements fixed has no solution, this falls back to least squares.
        // There the measured lengths are only soft targets and may themselves shift.
        val solution = derived
            ?.takeIf { it.values != null }
            ?: LinearMetricAdjustment.solve(set.size, adjustmentEquations, adjustments, tolerance)
        val values = solution.values ?: run {
            if (solution.underconstrained) {
                val directionText = if (axis == 'H') "水平方向" else "垂直方向"
                fail("missing_length", "${directionText}缺少独立尺寸或可解的总长关系",
                    set.filter { it.edgeId !in adopted }
                        .map { it.edgeId }
                        .ifEmpty { ids.toList() })
            }
            val directionText = if (axis == 'H') "水平" else "垂直"
            fail("closure_error", "${directionText}闭合差分配后仍超过容差 ${"%.3f".format(tolerance)} m；已确认直角不会调整", ids, measurementIdsForEdges(draft, ids))
        }
        values.forEachIndexed { i, measured ->
            if (measured.isInfinite() || measured.isNaN() || measured <= 1e-8)
                fail("closure_error", "现有尺寸不能形成正长度闭合边", ids,
                    measurementIdsForEdges(draft, ids))
            val edge = set[i]
            val originalValue = original[edge.edgeId]
            // This snaps back to the exact field value when the solver drifts by 1e-6 or less, so
            // float noise is not reported as an adjustment.
            val value = if (originalValue != null && abs(measured - originalValue) <= 1e-6)
                originalValue else measured
            adopted[edge.edgeId] = value
            if (originalValue != null && abs(value - originalValue) > CONSISTENCY_TOLERANCE)
                inferenceBasis[edge.edgeId] =
                    "没有可由未测边独立吸收的解；同轴实测长度与总长联合最小二乘平差 ${"%.3f".format(value - originalValue)} m"
            else if (originalValue != null && derivedSolved)
                inferenceBasis[edge.edgeId] = "采用现场实测值；闭合差优先由未实测边吸收"
            else if (originalValue == null && edge.edgeId !in inferenceBasis)
                inferenceBasis[edge.edgeId] = if (chains.any { edge.edgeId in it.edgeIds })
                    "由总长及同轴闭合关系唯一推导" else "由同轴闭合关系唯一推导"
        }
    }

    private fun measurementIdsForEdges(draft: HouseDraft, edgeIds: Set<String>): List<String> =
        draft.measurements
            .filter { it.valueMeters != null && it.confirmed && it.edgeIds.any(edgeIds::contains) }
            .map { it.id }

    private fun areaWithCircularArcs(
        draft: HouseDraft,
        face: TopologyFace,
        vertices: List<SolvedVertex>,
        adoptedChordLengths: Map<String, Double>
    ): Double {
        var area = polygonArea(vertices)
        for (index in face.edges.indices) {
            val edge = face.edges[index]; val nextIndex = index + 1
            if (edge.kind == EdgeKind.ARC) {
                val chord = adoptedChordLengths[edge.id] ?: fail(
                    "arc_chord_length_required", "圆弧端点间的弦长尚未确定", listOf(edge.id))
                // The latest matching confirmed sagitta or arc-length entry wins.
                val measurement = draft.measurements.lastOrNull {
                    it.confirmed && it.valueMeters != null && it.edgeIds == listOf(edge.id) &&
                        it.kind in setOf("arc_sagitta", "arc_length")
                } ?: fail("arc_measurement_required",
                    "圆弧边需要补录弧高或弧长后才能进入正式解算", listOf(edge.id))
                val metric = when (measurement.kind) {
                    "arc_sagitta" -> ArcGeometry.fromSagitta(chord, measurement.valueMeters!!)
                    "arc_length" -> ArcGeometry.fromArcLength(chord, measurement.valueMeters!!)
                    else -> null
                } ?: fail("arc_measurement_conflict",
                    if (measurement.kind == "arc_length") "弧长必须大于已确定的弦长，请复核数值"
                    else "弧高必须大于 0，请复核数值",
                    listOf(edge.id), listOf(measurement.id))
                // The modulo wraps the last edge back to the first node.
                val arcStart = face.nodes[index]; val arcEnd = face.nodes[nextIndex % face.nodes.size]
                val bulge = edge.controlX ?: fail("arc_geometry", "圆弧缺少弧顶方向，请重新绘制", listOf(edge.id))
                val bulgeY = edge.controlY ?: fail("arc_geometry", "圆弧缺少弧顶方向，请重新绘制", listOf(edge.id))
                // This is the cross product of the chord with the start-to-control-point vector.
                // Its sign tells which side the arc bulges, so the segment is added to or cut from
                // the polygon.
                val side = (arcEnd.x - arcStart.x) * (bulgeY - arcStart.y) -
                    (arcEnd.y - arcStart.y) * (bulge - arcStart.x)
                area += if (side < 0f) metric.segmentAreaSquareMeters
                    else -metric.segmentAreaSquareMeters
            }
        }
        return max(0.0, area)
    }

    private fun polygonArea(vertices: List<SolvedVertex>): Double {
        var sum = 0.0
        for (i in vertices.indices) {
            val a = vertices[i]; val b = vertices[(i + 1) % vertices.size]
            sum += a.xMeters * b.yMeters - b.xMeters * a.yMeters
        }
        // This is the shoelace formula, and abs makes it independent of winding. A 2 m × 2 m
        // square sums to 8, giving an area of 4.
        return max(0.0, abs(sum) / 2.0)
    }
}
