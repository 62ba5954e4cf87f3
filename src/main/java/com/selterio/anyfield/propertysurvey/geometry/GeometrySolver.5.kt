package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.Measurement
import com.selterio.anyfield.propertysurvey.model.RightAngleConstraint
import kotlin.math.hypot

object GeometrySolver {
    private fun targetComponent(
        components: Map<String, Int>,
        edgesById: Map<String, DraftEdge>,
        value: Measurement
    ): Int? {
        value.targetEdgeId?.let {
            val edge = edgesById[it] ?: return null
            val start = components[edge.startNodeId]
            val end = components[edge.endNodeId]
            // An edge whose endpoints lie in different components has no single target, so it
            // yields null.
            return if (start != null && end != null && start == end) start else null
        }
        // Without a target edge, the second node decides the component, and a measurement with
        // fewer than two nodes yields null.
        return value.nodeIds.getOrNull(1)?.let { components[it] }
    }

    private fun sourceComponent(components: Map<String, Int>, value: Measurement): Int? {
        return value.nodeIds.firstOrNull()?.let { components[it] }
    }

    private fun pointToEdgeGradient(
        points: LinkedHashMap<String, MetricPoint>,
        edgesById: Map<String, DraftEdge>,
        components: Map<String, Int>,
        value: Measurement,
        targetComponent: Int
    ): ControlGradient? {
        val pointId = value.nodeIds.singleOrNull() ?: return null
        val point = points[pointId] ?: return null
        val edgeId = value.targetEdgeId ?: return null
        val edge = edgesById[edgeId] ?: return null
        val start = points[edge.startNodeId] ?: return null
        val end = points[edge.endNodeId] ?: return null
        val edgeX = end.x - start.x
        val edgeY = end.y - start.y
        val edgeLengthSquared = edgeX * edgeX + edgeY * edgeY
        // A near-zero-length edge would divide by zero in the projection.
        if (edgeLengthSquared <= 1e-12) return null
        // The parameter is not clamped, so the projection can fall outside the segment onto the
        // extended line. For example, start (0,0), end (4,0) and point (1,3) give parameter 4/16 =
        // 0.25, projection (1,0), distance 3 and gradient (0,1).
        val parameter = ((point.x - start.x) * edgeX + (point.y - start.y) * edgeY) / edgeLengthSquared
        val projectionX = start.x + edgeX * parameter
        val projectionY = start.y + edgeY * parameter
        var deltaX = point.x - projectionX
        var deltaY = point.y - projectionY
        val distance = hypot(deltaX, deltaY)
        // A point lying on the line has no direction away from it.
        if (distance <= 1e-09) return null
        // The gradient is flipped when the measured node is not in the target component.
        val sign = if (sourceComponent(components, value) == targetComponent) 1.0 else -1.0
        deltaX *= sign
        deltaY *= sign
        return ControlGradient(deltaX / distance, deltaY / distance)
    }

    private fun controlGradient(
        points: LinkedHashMap<String, MetricPoint>,
        edgesById: Map<String, DraftEdge>,
        components: Map<String, Int>,
        value: Measurement,
        targetComponent: Int
    ): ControlGradient? {
        if (value.targetEdgeId != null) return pointToEdgeGradient(points, edgesById, components, value, targetComponent)
        if (value.nodeIds.size != 2) return null
        // When the first node is in the target component, the vector runs from the second node to
        // the first; otherwise it runs from the first node to the second.
        val source = points[if (sourceComponent(components, value) == targetComponent) value.nodeIds[1] else value.nodeIds[0]] ?: return null
        val target = points[if (sourceComponent(components, value) == targetComponent) value.nodeIds[0] else value.nodeIds[1]] ?: return null
        val deltaX = target.x - source.x
        val deltaY = target.y - source.y
        val distance = hypot(deltaX, deltaY)
        if (distance <= 1e-09) return null
        return ControlGradient(deltaX / distance, deltaY / distance)
    }

    private fun distance(
        points: LinkedHashMap<String, MetricPoint>,
        firstId: String,
        secondId: String
    ): Double? {
        val first = points[firstId] ?: return null
        val second = points[secondId] ?: return null
        return hypot(second.x - first.x, second.y - first.y)
    }

    // Returns the distance from the measured node to the line edge and the projection parameter along it.
    private fun pointToEdgeDistance(
        points: LinkedHashMap<String, MetricPoint>,
        edgesById: Map<String, DraftEdge>,
        value: Measurement
    ): Pair<Double, Double>? {
        val pointId = value.nodeIds.singleOrNull() ?: return null
        val point = points[pointId] ?: return null
        val edgeId = value.targetEdgeId ?: return null
        val edge = edgesById[edgeId] ?: return null
        // Only LINE edges are measured here; the gradient path has no such check.
        if (edge.kind != EdgeKind.LINE) return null
        val start = points[edge.startNodeId] ?: return null
        val end = points[edge.endNodeId] ?: return null
        val edgeX = end.x - start.x
        val edgeY = end.y - start.y
        val edgeLengthSquared = edgeX * edgeX + edgeY * edgeY
        if (edgeLengthSquared <= 1e-12) return null
        val parameter = ((point.x - start.x) * edgeX + (point.y - start.y) * edgeY) / edgeLengthSquared
        return hypot(
            point.x - (start.x + edgeX * parameter),
            point.y - (start.y + edgeY * parameter)
        ) to parameter
    }

    private fun otherEndpoint(
        draft: HouseDraft,
        constraint: RightAngleConstraint,
        targetEdgeId: String
    ): String? {
        val edge = draft.edges.firstOrNull { it.id == targetEdgeId } ?: return null
        // This yields null when the constraint's node is not an endpoint of the edge.
        return when (constraint.nodeId) {
            edge.startNodeId -> edge.endNodeId
            edge.endNodeId -> edge.startNodeId
            else -> null
        }
    }
}
