/*
 * Works out what must go along with deleted draft edges and repairs a HouseDraft after edits,
 * mutating the draft in place. Dependent measurements are found by edge id, and dependent
 * structures through the Topology faces that contain a deleted edge.
 * collapseRedundantIntersectionNodes merges two straight line edges through a node into one and
 * rewires measurements, right-angle constraints and relations to the surviving edge.
 * orphanedMeasurementIds and repairStructureLinks check stored references against the current
 * edges, nodes and faces, so they reflect whatever deletions or merges came before them.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import kotlin.math.abs
import kotlin.math.hypot

internal object DraftDeletionPolicy {
    /**
     * A measurement counts as dependent if even one of its edgeIds is among the deleted ids.
     */
    fun dependentMeasurementIds(draft: HouseDraft, deletedEdgeIds: Set<String>): Set<String> =
        draft.measurements
            .filter { measurement -> measurement.edgeIds.any { it in deletedEdgeIds } }
            .map { it.id }
            .toSet()

    fun removeMeasurements(draft: HouseDraft, measurementIds: Set<String>) {
        if (measurementIds.isEmpty()) return
        // Back-references on edges are stripped as well, so no edge keeps an id whose measurement
        // is gone.
        draft.edges.forEach { it.measurementIds.removeAll(measurementIds) }
        draft.measurements.removeAll { it.id in measurementIds }
    }

    /**
     * Removes candidate nodes that only join two straight, collinear line edges of the same style,
     * merging the two edges into one. Returns the ids of the removed nodes.
     */
    fun collapseRedundantIntersectionNodes(
        draft: HouseDraft,
        candidateNodeIds: Set<String>,
        maximumSineDeviation: Float = 0.015f
    ): Set<String> {
        val collapsed = mutableSetOf<String>()
        for (nodeId in candidateNodeIds) {
            // Unknown ids are skipped and are not reported as collapsed.
            val node = draft.nodes.firstOrNull { it.id == nodeId } ?: continue
            val incident = draft.edges.filter { it.startNodeId == nodeId || it.endNodeId == nodeId }
            // Only nodes with exactly two incident edges, both of kind LINE, qualify.
            if (incident.size != 2 || incident.any { it.kind != EdgeKind.LINE }) continue
            // A node anchored by a control measurement or a right-angle constraint is kept,
            // because removing it would break those references.
            if (draft.measurements.any { it.kind == "control" && nodeId in it.nodeIds }) continue
            if (draft.rightAngleConstraints.any { it.nodeId == nodeId }) continue
            val first = incident[0]
            val second = incident[1]
            val firstOuter = draft.nodes.firstOrNull { it.id == outerNodeId(nodeId, first) } ?: continue
            val secondOuter = draft.nodes.firstOrNull { it.id == outerNodeId(nodeId, second) } ?: continue
            // Two edges that lead to the same outer node would merge into an edge from that node
            // to itself.
            if (firstOuter.id == secondOuter.id) continue
            val firstX = firstOuter.x - node.x
            val firstY = firstOuter.y - node.y
            val secondX = secondOuter.x - node.x
            val secondY = secondOuter.y - node.y
            val firstLength = hypot(firstX, firstY)
            val secondLength = hypot(secondX, secondY)
            // Near-zero lengths are rejected before they are used as divisors.
            if (firstLength <= 0.0001f || secondLength <= 0.0001f) continue
            // The cross product divided by both lengths is the sine of the angle between the
            // vectors. For example, (10, 0) and (-10, 0.1) give a cross product of 1 and lengths
            // of about 10 each, so the sine is about 0.01, which is within the default 0.015.
            val sine = abs(firstX * secondY - firstY * secondX) / (firstLength * secondLength)
            // A small sine alone would also accept an edge folding back on itself, so a negative
            // dot product is required to put the node between the outer nodes.
            val straight = firstX * secondX + firstY * secondY < 0f
            val compatibleStyle = first.lineStyle == second.lineStyle && first.color == second.color
            if (sine > maximumSineDeviation || !straight || !compatibleStyle) continue

            val incidentIds = setOf(first.id, second.id)
            val touchedMeasurements = draft.measurements.filter { measurement -> measurement.edgeIds.any { it in incidentIds } }
            // Measurements covering only one half of the merged edge no longer apply.
            val removedMeasurements = touchedMeasurements
                .filter { measurement ->
                    measurement.targetEdgeId !in incidentIds &&
                        measurement.edgeIds.count { it in incidentIds } == 1
                }
                .map { it.id }
                .toSet()
            // These measurements are removed before the merge, so the remapping below never sees
            // them.
            removeMeasurements(draft, removedMeasurements)
            val remainingMeasurements = touchedMeasurements.filter { it.id !in removedMeasurements }

            // The first edge is reused as the merged edge, running from firstOuter to secondOuter.
            first.startNodeId = firstOuter.id
            first.endNodeId = secondOuter.id
            first.directionHint = first.directionHint ?: second.directionHint
            first.measurementIds = (first.measurementIds + second.measurementIds).distinct().toMutableList()
            // Every reference to the second edge is rewired to the first edge below.
            draft.edges.removeAll { it.id == second.id }
            remainingMeasurements.forEach { measurement ->
                measurement.edgeIds = measurement.edgeIds
                    .map { edgeId -> if (edgeId in incidentIds) first.id else edgeId }
                    .distinct()
                    .toMutableList()
                // A measurement targeting either half is narrowed to the merged edge alone.
                if (measurement.targetEdgeId in incidentIds) {
                    measurement.targetEdgeId = first.id
                    measurement.edgeIds = mutableListOf(first.id)
                }
                // For example, a chain over [first, second] becomes [first] and turns into a
                // segment, while [a, first, second] becomes [a, first] and stays a chain.
                if (measurement.kind == "chain" && measurement.edgeIds.size == 1) {
                    measurement.kind = "segment"
                }
            }
            draft.rightAngleConstraints.forEach { constraint ->
                if (constraint.edgeAId == second.id) constraint.edgeAId = first.id
                if (constraint.edgeBId == second.id) constraint.edgeBId = first.id
            }
            draft.relations.forEach { gesture ->
                if (gesture.fromEdgeId == second.id) gesture.fromEdgeId = first.id
                if (gesture.toEdgeId == second.id) gesture.toEdgeId = first.id
                // The merged edge's geometry changed, so every relation touching it is marked
                // unresolved.
                if (gesture.fromEdgeId == first.id || gesture.toEdgeId == first.id) gesture.resolved = false
            }
            // The node is removed only after all references to the second edge have been rewired.
            draft.nodes.removeAll { it.id == nodeId }
            collapsed += nodeId
        }
        return collapsed
    }

    /**
     * Returns the edge's other endpoint.
     */
    private fun outerNodeId(nodeId: String, edge: DraftEdge): String =
        if (edge.startNodeId == nodeId) edge.endNodeId else edge.startNodeId

    /**
     * Unassigned measurements are always reported, and kinds not listed here are never reported.
     */
    fun orphanedMeasurementIds(draft: HouseDraft): Set<String> {
        val edgeIds = draft.edges.map { it.id }.toSet()
        val nodeIds = draft.nodes.map { it.id }.toSet()
        return draft.measurements
            .filter { measurement ->
                when (measurement.kind) {
                    "segment",
                    "chain",
                    "arc_length",
                    "arc_sagitta" ->
                        measurement.edgeIds.isEmpty() || measurement.edgeIds.any { it !in edgeIds }
                    "control" ->
                        measurement.nodeIds.any { it !in nodeIds } ||
                            if (measurement.targetEdgeId != null) {
                                // A control measurement with a target edge needs exactly one node,
                                // and that edge must still exist.
                                measurement.nodeIds.size != 1 || measurement.targetEdgeId !in edgeIds
                            } else {
                                // Without a target edge, a control measurement needs exactly two
                                // nodes.
                                measurement.nodeIds.size != 2
                            }
                    "unassigned" -> true
                    else -> false
                }
            }
            .map { it.id }
            .toSet()
    }

    fun dependentStructureIds(draft: HouseDraft, deletedEdgeIds: Set<String>): Set<String> {
        if (deletedEdgeIds.isEmpty()) return emptySet()
        // Faces are computed from the draft as it currently stands, so the deleted edges must
        // still be present for any face to match.
        val deletedFaceIds = Topology.faces(draft)
            .filter { face -> face.edges.any { it.id in deletedEdgeIds } }
            .map { it.id }
            .toSet()
        return draft.structures
            .filter { assignment -> assignment.faceId in deletedFaceIds }
            .map { it.id }
            .toSet()
    }

    fun repairStructureLinks(draft: HouseDraft): Boolean {
        val existingFaceIds = Topology.faces(draft).map { it.id }.toSet()
        var changed = false
        val iterator = draft.structures.iterator()
        while (iterator.hasNext()) {
            val assignment = iterator.next()
            if (assignment.faceId in existingFaceIds) continue
            // An assignment whose face is gone is moved to the face at its anchor point, if there
            // is one.
            val replacementFaceId = Topology.faceAt(draft, assignment.anchorX, assignment.anchorY)?.id
            if (replacementFaceId != null) {
                if (assignment.faceId != replacementFaceId) {
                    assignment.faceId = replacementFaceId
                    changed = true
                }
            } else if (assignment.faceId != null) {
                iterator.remove()
                changed = true
            }
        }
        return changed
    }
}
