package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.MeasurementAdjustment
import com.selterio.anyfield.propertysurvey.model.SolvedFace
import com.selterio.anyfield.propertysurvey.model.SolvedVertex
import kotlin.math.abs
import kotlin.math.hypot

object GeometrySolver {
    /**
     * Components are realigned to the drawing, placed relative to each other through control
     * measurements, and every confirmed measurement and right angle is rechecked. Adjustments are
     * appended to the list passed in.
     */
    private fun alignAndValidateFaces(
        draft: HouseDraft,
        faces: List<SolvedFace>,
        tolerance: Double,
        adjustments: MutableList<MeasurementAdjustment>,
    ): List<SolvedFace> {
        val localAligned = locallyAlignedFaces(faces)
        var alignedFaces = localAligned.first
        val components = localAligned.second
        val originalNodes = draft.nodes.associateBy { node -> node.id }
        // Only the first adjustment seen for each edge id is kept across faces.
        val adjustmentsByEdge = faces
            .flatMap { face -> face.edgeAdjustments }
            .distinctBy { edge -> edge.edgeId }
            .associateBy { edge -> edge.edgeId }
        // Median canvas units per metre over the edges with an adopted length.
        val primaryScale = draft.edges.mapNotNull { edge ->
            val adjustment = adjustmentsByEdge[edge.id] ?: return@mapNotNull null
            val start = originalNodes[edge.startNodeId] ?: return@mapNotNull null
            val end = originalNodes[edge.endNodeId] ?: return@mapNotNull null
            if (adjustment.adoptedMeters <= 1e-8) return@mapNotNull null
            // Scale is canvas units per adopted metre, for example 140 canvas units over 10 m
            // gives 14. The median is used, 14 is the fallback when no edge qualifies, and the
            // result is clamped to 4..80.
            hypot((end.x - start.x).toDouble(), (end.y - start.y).toDouble()) / adjustment.adoptedMeters
        }.sorted().let { scales -> scales.getOrNull(scales.size / 2) ?: 14.0 }
            .coerceIn(4.0, 80.0)

        val solvedByNode = alignedFaces.flatMap { face -> face.vertices }
            .associate { vertex -> vertex.sourceNodeId to MetricPoint(vertex.xMeters, vertex.yMeters) }
        val repairedNodes = LinkedHashMap<String, MetricPoint>()
        // Put each component back at its drawn position, turned so that its reference edge follows the drawing.
        for (component in components) {
            // Nodes lacking either a solved or a drawn position are left out of centring and
            // rotation.
            val componentNodeIds = component.nodeIds.filter { nodeId -> nodeId in solvedByNode && nodeId in originalNodes }
            if (componentNodeIds.isEmpty()) continue
            val currentCenterX = componentNodeIds.map { nodeId -> solvedByNode.getValue(nodeId).x }.average()
            val currentCenterY = componentNodeIds.map { nodeId -> solvedByNode.getValue(nodeId).y }.average()
            val originalCenterX = componentNodeIds.map { nodeId -> originalNodes.getValue(nodeId).x / primaryScale }.average()
            // Canvas y is negated here and in originalAxis, so drawn positions share the metric
            // frame's y direction.
            val originalCenterY = componentNodeIds.map { nodeId -> -originalNodes.getValue(nodeId).y / primaryScale }.average()
            val referenceEdge = draft.edges.asSequence()
                .filter { edge -> edge.kind == EdgeKind.LINE && edge.startNodeId in componentNodeIds && edge.endNodeId in componentNodeIds }
                .mapNotNull { edge ->
                    val solvedStart = solvedByNode[edge.startNodeId] ?: return@mapNotNull null
                    val solvedEnd = solvedByNode[edge.endNodeId] ?: return@mapNotNull null
                    val originalStart = originalNodes[edge.startNodeId] ?: return@mapNotNull null
                    val originalEnd = originalNodes[edge.endNodeId] ?: return@mapNotNull null
                    val solvedLength = hypot(solvedEnd.x - solvedStart.x, solvedEnd.y - solvedStart.y)
                    val targetMeters = hypot((originalEnd.x - originalStart.x).toDouble(), (originalEnd.y - originalStart.y).toDouble())
                    if (solvedLength <= 1e-9 || targetMeters <= 1e-9) return@mapNotNull null
                    Triple(edge, adjustmentsByEdge[edge.id]?.adoptedMeters ?: solvedLength, targetMeters)
                }
                .maxWithOrNull(
                    compareBy<Triple<DraftEdge, Double, Double>> { segment ->
                        when (segment.first.directionHint) {
                            "水平", "垂直" -> 1
                            else -> 0
                        }
                    }.thenBy { segment -> segment.second }
                        .thenBy { segment -> segment.third },
                )
            // With no usable reference edge, the anchor runs from the first node to the node
            // farthest from it on the canvas. A single-node component gets a zero axis and so is
            // not turned.
            val anchorStartNodeId = referenceEdge?.first?.startNodeId ?: componentNodeIds.first()
            val anchorEndNodeId = referenceEdge?.first?.endNodeId ?: (componentNodeIds.maxByOrNull { nodeId ->
                val original = originalNodes.getValue(anchorStartNodeId)
                val candidate = originalNodes.getValue(nodeId)
                hypot((candidate.x - original.x).toDouble(), (candidate.y - original.y).toDouble())
            } ?: anchorStartNodeId)
            val currentStart = solvedByNode.getValue(anchorStartNodeId)
            val currentEnd = solvedByNode.getValue(anchorEndNodeId)
            val originalStart = originalNodes.getValue(anchorStartNodeId)
            val originalEnd = originalNodes.getValue(anchorEndNodeId)
            val currentAxis = currentEnd.x - currentStart.x to currentEnd.y - currentStart.y
            val originalAxis = (originalEnd.x - originalStart.x) / primaryScale to -(originalEnd.y - originalStart.y) / primaryScale
            val originalLength = hypot(originalAxis.first, originalAxis.second)
            // With a 水平 or 垂直 hint, the target axis is snapped onto the x or y axis. The drawn
            // length and the sign along that axis are kept.
            val targetAxis = when (referenceEdge?.first?.directionHint) {
                "水平" -> (if (originalAxis.first >= 0.0) originalLength else -originalLength) to 0.0
                "垂直" -> 0.0 to (if (originalAxis.second >= 0.0) originalLength else -originalLength)
                else -> originalAxis
            }
            val currentLength = hypot(currentAxis.first, currentAxis.second)
            val targetLength = hypot(targetAxis.first, targetAxis.second)
            // Cosine and sine of the turn from currentAxis to targetAxis, taken from their dot and
            // cross products over the two lengths. A zero-length axis gives the identity turn.
            val cosine = if (currentLength <= 1e-9 || targetLength <= 1e-9) {
                1.0
            } else {
                (currentAxis.first * targetAxis.first + currentAxis.second * targetAxis.second) /
                    (currentLength * targetLength)
            }
            // The cross product sign makes the turn counter-clockwise in the metric frame.
            val sine = if (currentLength <= 1e-9 || targetLength <= 1e-9) {
                0.0
            } else {
                (currentAxis.first * targetAxis.second - currentAxis.second * targetAxis.first) /
                    (currentLength * targetLength)
            }
            for (nodeId in componentNodeIds) {
                val point = solvedByNode.getValue(nodeId)
                val relativeX = point.x - currentCenterX
                val relativeY = point.y - currentCenterY
                // Each point is turned about its component's solved centroid, then placed at the
                // drawn centroid. Only rotation and translation happen here, so solved lengths are
                // kept.
                repairedNodes[nodeId] = MetricPoint(
                    x = originalCenterX + cosine * relativeX - sine * relativeY,
                    y = originalCenterY + sine * relativeX + cosine * relativeY,
                )
            }
        }
        val componentByNode = components.flatMapIndexed { index, component ->
            component.nodeIds.map { nodeId -> nodeId to index }
        }.toMap()
        val edgeById = draft.edges.associateBy { edge -> edge.id }
        val componentArea = components.map { component ->
            component.faceIds.sumOf { faceId -> abs(Topology.faces(draft).firstOrNull { face -> face.id == faceId }?.signedCanvasArea ?: 0.0) }
        }
        // A control only counts if it is confirmed, has a value, and joins two different
        // components.
        val controlEdges = draft.measurements.filter { measurement ->
            measurement.kind == "control" && measurement.confirmed && measurement.valueMeters != null &&
                sourceComponent(componentByNode, measurement) != null &&
                targetComponent(componentByNode, edgeById, measurement) != null &&
                sourceComponent(componentByNode, measurement) != targetComponent(componentByNode, edgeById, measurement)
        }
        // Place the components one by one, starting with the largest, using controls that tie them to placed ones.
        val fixed = mutableSetOf(componentArea.indices.maxByOrNull { index -> componentArea[index] } ?: 0)
        while (fixed.size < components.size) {
            val componentIndex = components.indices.firstOrNull { index ->
                index !in fixed && controlEdges.any { measurement ->
                    val first = sourceComponent(componentByNode, measurement)
                    val second = targetComponent(componentByNode, edgeById, measurement)
                    (first == index && second in fixed) || (second == index && first in fixed)
                }
            }
            // When no unplaced component is tied to a fixed one by a control, the largest
            // remaining component stays at its drawn position and counts as fixed.
            if (componentIndex == null) {
                fixed += components.indices
                    .filter { index -> index !in fixed }
                    .maxByOrNull { index -> componentArea[index] } ?: break
                continue
            }
            val candidateControls = controlEdges.filter { measurement ->
                val first = sourceComponent(componentByNode, measurement)
                val second = targetComponent(componentByNode, edgeById, measurement)
                (first == componentIndex && second in fixed) || (second == componentIndex && first in fixed)
            }
            val gradients = candidateControls.mapNotNull { measurement ->
                controlGradient(repairedNodes, edgeById, componentByNode, measurement, componentIndex)
            }
            // The component is moved only when at least two control gradients have a cross product
            // above 0.08, meaning they are not nearly parallel. With one gradient, or only
            // parallel ones, its position stays free and the code falls through to fail.
            if (gradients.any { first -> gradients.any { second -> abs(first.x * second.y - first.y * second.x) > 0.08 } }) {
                // Shift the component along the control gradients until the controls are met.
                repeat(120) {
                    var vectorX = 0.0
                    var vectorY = 0.0
                    var count = 0
                    for (measurement in candidateControls) {
                        val gradient = controlGradient(repairedNodes, edgeById, componentByNode, measurement, componentIndex) ?: continue
                        val current = if (measurement.targetEdgeId != null) {
                            val point = repairedNodes[measurement.nodeIds.single()] ?: continue
                            val edge = edgeById[measurement.targetEdgeId] ?: continue
                            val start = repairedNodes[edge.startNodeId] ?: continue
                            val end = repairedNodes[edge.endNodeId] ?: continue
                            val edgeX = end.x - start.x
                            val edgeY = end.y - start.y
                            val denominator = edgeX * edgeX + edgeY * edgeY
                            if (denominator <= 1e-12) continue
                            // The projection factor is not clamped, so this is the distance to the
                            // infinite line through the edge. Whether the foot lies on the edge is
                            // checked separately later.
                            val factor = ((point.x - start.x) * edgeX + (point.y - start.y) * edgeY) / denominator
                            hypot(point.x - (start.x + edgeX * factor), point.y - (start.y + edgeY * factor))
                        } else {
                            val start = repairedNodes[measurement.nodeIds[0]] ?: continue
                            val end = repairedNodes[measurement.nodeIds[1]] ?: continue
                            hypot(start.x - end.x, start.y - end.y)
                        }
                        val target = measurement.valueMeters!!
                        val error = target - current
                        vectorX += gradient.x * error
                        vectorY += gradient.y * error
                        count++
                    }
                    // This return only ends the current iteration of repeat, so the remaining
                    // iterations still run.
                    if (count == 0) return@repeat
                    val updateX = vectorX / count * 0.86
                    val updateY = vectorY / count * 0.86
                    components[componentIndex].nodeIds.forEach { nodeId ->
                        repairedNodes[nodeId]?.let { point ->
                            repairedNodes[nodeId] = MetricPoint(point.x + updateX, point.y + updateY)
                        }
                    }
                }
                fixed += componentIndex
                continue
            }
            fail(
                "positioning_control_required",
                "该小面已有定位尺，但位置仍可移动；请再增加一条方向不同的定位尺",
                candidateControls.flatMap { measurement -> measurement.edgeIds },
                candidateControls.map { measurement -> measurement.id },
            )
        }

        // Recheck every confirmed measurement against the solved coordinates.
        val solvedEdgeLengths = draft.edges.asSequence()
            .filter { edge -> adjustmentsByEdge.containsKey(edge.id) }
            .mapNotNull { edge ->
                distance(repairedNodes, edge.startNodeId, edge.endNodeId)?.let { length -> edge.id to length }
            }.toMap()
        for (measurement in draft.measurements.filter { measurement -> measurement.confirmed && measurement.valueMeters != null }) {
            val actual = when (measurement.kind) {
                "control" -> if (measurement.targetEdgeId != null) {
                    val result = pointToEdgeDistance(repairedNodes, edgeById, measurement)
                    val ratio = result?.second
                    // Ratio is the projection factor along the target edge. Outside 0..1, plus a
                    // small slack, the foot of the perpendicular falls off the edge.
                    if (ratio != null && ratio !in -1e-6..1.000001) {
                        fail(
                            "measurement_conflict",
                            "定位尺垂足不在所选边内，请改选目标边或连接真实拐点",
                            measurement.edgeIds,
                            listOf(measurement.id),
                        )
                    }
                    result?.first
                } else {
                    measurement.nodeIds.takeIf { ids -> ids.size == 2 }?.let { ids ->
                        distance(repairedNodes, ids[0], ids[1])
                    }
                }
                "segment", "chain" -> {
                    // A segment or chain is checked only when every listed edge has a solved
                    // length, and only edges with an adoption get one.
                    measurement.edgeIds.takeIf { edgeIds -> edgeIds.isNotEmpty() && edgeIds.all(solvedEdgeLengths::containsKey) }
                        ?.sumOf { edgeId -> solvedEdgeLengths.getValue(edgeId) }
                }
                else -> null
            } ?: continue

            // The 1e-6 slack keeps rounding noise from failing a measurement that sits exactly at
            // tolerance.
            if (abs(actual - measurement.valueMeters!!) > tolerance + 1e-6) {
                val label = when (measurement.kind) {
                    "control" -> "定位尺"
                    "chain" -> "路径总长"
                    else -> "边长"
                }
                val difference = actual - measurement.valueMeters!!
                fail(
                    "measurement_conflict",
                    "全图复核：$label 实测 ${String.format("%.3f", measurement.valueMeters)} m，" +
                        "闭合坐标为 ${String.format("%.3f", actual)} m，差 ${String.format("%+.3f", difference)} m，" +
                        "超过容差 ${String.format("%.3f", tolerance)} m",
                    measurement.edgeIds,
                    listOf(measurement.id),
                )
            }
            // The measured value is kept when it agrees with the coordinates within 1e-6.
            // Otherwise the solved distance is adopted and the difference is recorded.
            val adoptedMeters = if (abs(actual - measurement.valueMeters!!) <= 1e-6) measurement.valueMeters!! else actual
            adjustments += MeasurementAdjustment(
                measurement.id,
                measurement.valueMeters!!,
                adoptedMeters,
                adoptedMeters - measurement.valueMeters!!,
                "由闭合坐标复核；定位尺优先，原始实测记录保留",
            )
        }

        // Right angles are checked only when confirmed, not a straight continuation, and when both
        // edges resolve to a face through outer.
        val rightAnglePairs = draft.rightAngleConstraints
            .filter { constraint -> constraint.confirmed }
            .filterNot { constraint ->
                RightAngleConstraintPolicy.isStraightContinuation(
                    draft,
                    constraint.nodeId,
                    constraint.edgeAId,
                    constraint.edgeBId,
                )
            }
            .mapNotNull { constraint ->
                val faceIdA = outer(draft, constraint, constraint.edgeAId) ?: return@mapNotNull null
                val faceIdB = outer(draft, constraint, constraint.edgeBId) ?: return@mapNotNull null
                FaceRightAngle(
                    constraint.nodeId,
                    constraint.edgeAId,
                    constraint.edgeBId,
                    faceIdA,
                    faceIdB,
                )
            }
        validateRightAngles(repairedNodes, rightAnglePairs)

        val finalFaces = alignedFaces.map { face ->
            face.copy(
                vertices = face.vertices.map { vertex ->
                    val point = repairedNodes.getValue(vertex.sourceNodeId)
                    SolvedVertex(vertex.sourceNodeId, point.x, point.y)
                }.toMutableList(),
            )
        }.toMutableList()
        return finalFaces
    }
}
