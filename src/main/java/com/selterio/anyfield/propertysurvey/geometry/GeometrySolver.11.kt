package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import kotlin.math.abs

object GeometrySolver {
    /**
     * Returns the magnitude of a loop component along one axis. Fails when the sketch
     * direction of the pending edge (given by [expectedSign]) contradicts the component's sign.
     */
    private fun componentForDirection(
        edges: List<DirectedEdge>,
        draft: HouseDraft,
        component: Double,
        expectedSign: Int,
        axisName: String,
    ): Double {
        // Components within 1e-08 of zero count as closed and skip the sign check.
        if (abs(component) <= 1e-08) return 0.0
        // A negative product means the loop needs the edge to run against its sketched direction.
        if (expectedSign * component < 0.0) {
            fail(
                "closure_error",
                "待定边按草图方向无法与${axisName}边闭合，请检查边的连接方向或补充定位条件",
                edges.map { it.edgeId },
                measurementIdsForEdges(draft, edges.map { it.edgeId }.toSet()),
            )
        }
        return abs(component)
    }

    private fun failImpossibleLength(edges: List<DirectedEdge>, draft: HouseDraft): Nothing {
        fail(
            "closure_error",
            "待定边边长小于正交方向需要跨越的距离，无法闭合",
            edges.map { it.edgeId },
            measurementIdsForEdges(draft, edges.map { it.edgeId }.toSet()),
        )
    }

    private fun inferAxisChains(
        edges: List<DirectedEdge>,
        adopted: MutableMap<String, Double>,
        inferredBasis: MutableMap<String, String>,
        draft: HouseDraft,
    ) {
        if (edges.isEmpty()) return
        val edgeIds = edges.map { it.edgeId }.toSet()
        // Only chains whose edges all lie in this edge set are used, so every segment can be
        // resolved here.
        val chainMeasurements = draft.measurements.filter { measurement ->
            measurement.confirmed &&
                measurement.kind == "chain" &&
                measurement.valueMeters != null &&
                measurement.edgeIds.size >= 2 &&
                measurement.edgeIds.all { it in edgeIds }
        }
        // Repeats passes until one adopts nothing, because each inferred length can leave another
        // chain with a single unknown. Every productive pass adopts a new edge, so the loop ends.
        do {
            var progressed = false
            chainMeasurements.forEach { measurement ->
                val unknown = measurement.edgeIds.distinct().filter { it !in adopted }
                if (unknown.size == 1) {
                    val distinctEdgeIds = measurement.edgeIds.distinct()
                    // Distinct ids count a repeated edge once. The unknown edge adds 0 to the sum.
                    // For example, a 10 m chain over a=3 and b=4 gives c=3.
                    val remaining = measurement.valueMeters!! - distinctEdgeIds.sumOf { adopted[it] ?: 0.0 }
                    // A zero or negative remainder cannot be a segment length, so the chain
                    // contradicts its adopted parts.
                    if (remaining <= 0.0) {
                        fail("chain_conflict", "总长 ${measurement.rawText} 与已有分段尺寸冲突", distinctEdgeIds, listOf(measurement.id))
                    }
                    adopted[unknown.first()] = remaining
                    inferredBasis[unknown.first()] = "由总长 ${measurement.rawText} m 扣除其余分段唯一推导"
                    progressed = true
                }
            }
        } while (progressed)
    }

    /**
     * Infer the single unresolved face segment of a chain measurement once every adopted
     * or inherited length has been subtracted from the chain's total.
     */
    private fun inferResolvableChainLengths(
        draft: HouseDraft,
        faceEdgeIds: Set<String>,
        adopted: MutableMap<String, Double>,
        inheritedLengths: Map<String, Double>,
        inferredBasis: MutableMap<String, String>,
    ) {
        val chainMeasurements = draft.measurements.filter { measurement ->
            measurement.confirmed &&
                measurement.kind == "chain" &&
                measurement.valueMeters != null &&
                measurement.edgeIds.size >= 2 &&
                measurement.edgeIds.any { it in faceEdgeIds }
        }
        do {
            var progressed = false
            chainMeasurements.forEach { measurement ->
                val distinctEdgeIds = measurement.edgeIds.distinct()
                val unknown = distinctEdgeIds.filter { resolvedLength(adopted, inheritedLengths, it) == null }
                // Only a face edge may be inferred. Lengths outside the face come only from
                // inheritedLengths.
                if (unknown.size == 1 && unknown.single() in faceEdgeIds) {
                    val remaining = measurement.valueMeters!! -
                        distinctEdgeIds.sumOf { resolvedLength(adopted, inheritedLengths, it) ?: 0.0 }
                    if (remaining <= 0.0) {
                        fail("chain_conflict", "总长 ${measurement.rawText} 与已有分段尺寸冲突", distinctEdgeIds, listOf(measurement.id))
                    }
                    adopted[unknown.single()] = remaining
                    inferredBasis[unknown.single()] = "由跨相邻面的总长 ${measurement.rawText} m 扣除其余已解算分段唯一推导"
                    progressed = true
                }
            }
        } while (progressed)
    }

    /**
     * An adopted length takes precedence over an inherited one for the same edge.
     */
    private fun resolvedLength(
        adopted: Map<String, Double>,
        inheritedLengths: Map<String, Double>,
        edgeId: String,
    ): Double? = adopted[edgeId] ?: inheritedLengths[edgeId]
}
