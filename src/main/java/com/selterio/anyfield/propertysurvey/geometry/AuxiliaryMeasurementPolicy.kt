/*
 * Finds or appends unconfirmed manual "control" measurements in a mutable list owned by the
 * caller, either between two nodes or from a node to an edge. Each function reuses the last
 * matching entry and reports through Result whether the list grew.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.Measurement

object AuxiliaryMeasurementPolicy {
    /**
     * created is true only when a new measurement was appended to the list.
     */
    data class Result(
        val measurement: Measurement,
        val created: Boolean,
    )

    fun ensureNodeToNode(
        measurements: MutableList<Measurement>,
        startId: String,
        targetId: String,
        anchorX: Float,
        anchorY: Float,
    ): Result {
        /**
         * Node ids are compared as sets, so a measurement stored as target-to-start also matches.
         */
        val key = setOf(startId, targetId)
        measurements.lastOrNull {
            it.kind == "control" && it.targetEdgeId == null && it.nodeIds.toSet() == key
        }?.let { return Result(it, created = false) }
        /**
         * New entries start with empty raw text and keep the given anchor position.
         */
        return Measurement(
            rawText = "",
            nodeIds = mutableListOf(startId, targetId),
            anchorX = anchorX,
            anchorY = anchorY,
            kind = "control",
            source = "manual",
            confirmed = false,
        ).also(measurements::add).let { Result(it, created = true) }
    }

    fun ensureNodeToEdge(
        measurements: MutableList<Measurement>,
        startId: String,
        targetEdgeId: String,
        anchorX: Float,
        anchorY: Float,
    ): Result {
        // Here nodeIds must equal exactly the single start id, and targetEdgeId must match.
        measurements.lastOrNull {
            it.kind == "control" &&
                it.nodeIds == listOf(startId) &&
                it.targetEdgeId == targetEdgeId
        }?.let { return Result(it, created = false) }
        return Measurement(
            rawText = "",
            nodeIds = mutableListOf(startId),
            targetEdgeId = targetEdgeId,
            anchorX = anchorX,
            anchorY = anchorY,
            kind = "control",
            source = "manual",
            confirmed = false,
        ).also(measurements::add).let { Result(it, created = true) }
    }
}
