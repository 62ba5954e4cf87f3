package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.Measurement

object GeometrySolver {
    private data class DirectedEdge(
        val edgeId: String,
        val fromNodeId: String,
        val toNodeId: String,
        val axis: Char,
        val sign: Int,
        val xSign: Int,
        val ySign: Int
    )

    internal data class SolveBasis(
        val ux: Float,
        val uy: Float,
        val vx: Float,
        val vy: Float,
        val local: Boolean
    )

    /**
     * Extends IllegalStateException so a failure can be thrown to unwind the solve; the edge and
     * measurement id sets default to empty when a failure names none.
     */
    private class SolveFailure(
        val kind: String,
        val edgeIds: Set<String> = emptySet(),
        val measurementIds: Set<String> = emptySet(),
        message: String
    ) : IllegalStateException(message)

    /**
     * LinkedHashMap keeps insertion order, so iterating values and bases gives the same order on
     * every run with the same input.
     */
    private data class GlobalInference(val values: LinkedHashMap<String, Double>, val bases: LinkedHashMap<String, String>)
    private data class MetricPoint(val x: Double, val y: Double)

    internal data class StraightMeasuredTotal(
        val measurement: Measurement,
        val edges: List<DraftEdge>,
        val nodeIds: Set<String>,
        val endpoints: List<String>
    )

    // 'H' is horizontal, 'V' is vertical
    private fun oppositeAxis(axis: Char): Char =
        if (axis == 'H') 'V' else 'H'

    private data class Component(val faceIds: MutableSet<String>, val nodeIds: MutableSet<String>)
    private data class FaceRightAngle(
        val nodeId: String,
        val edgeAId: String,
        val edgeBId: String,
        val outerAId: String,
        val outerBId: String
    )
}
