package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.EdgeAdjustment
import com.selterio.anyfield.propertysurvey.model.SolvedFace
import com.selterio.anyfield.propertysurvey.model.SolvedVertex
import kotlin.math.abs
import kotlin.math.hypot

object GeometrySolver {

    private fun applyNestedFaceNetAreas(
        topologyFaces: List<TopologyFace>,
        solvedFaces: List<SolvedFace>,
    ): List<SolvedFace> {
        // Child areas are looked up here before any subtraction, so a parent loses its child's
        // gross area, not the child's net area.
        val solvedById = solvedFaces.associateBy(SolvedFace::faceId)
        val topologyById = topologyFaces.associateBy { it.id }
        val childrenByParent = mutableMapOf<String, MutableList<String>>()
        solvedFaces.forEach { face ->
            val topologyFace = topologyById[face.faceId] ?: return@forEach
            val labelPoint = Topology.labelPoint(topologyFace) ?: return@forEach
            // The parent is the smallest larger face that fully encloses this one.
            val parent = solvedFaces.asSequence()
                .mapNotNull { topologyById[it.faceId] }
                .filter { parentCandidate ->
                    parentCandidate.id != topologyFace.id &&
                        parentCandidate.signedCanvasArea > topologyFace.signedCanvasArea + 0.001 &&
                        Topology.contains(parentCandidate, labelPoint.x, labelPoint.y) &&
                        topologyFace.nodes.all { node -> Topology.contains(parentCandidate, node.x, node.y) }
                }
                .minByOrNull { it.signedCanvasArea }
                ?: return@forEach
            childrenByParent.getOrPut(parent.id) { mutableListOf() }.add(topologyFace.id)
        }

        return solvedFaces.map { face ->
            val childArea = childrenByParent[face.faceId].orEmpty()
                .sumOf { childId -> solvedById[childId]?.areaSquareMeters ?: 0.0 }
            // Clamped at zero so overlapping children cannot give a parent a negative area.
            face.copy(areaSquareMeters = (face.areaSquareMeters - childArea).coerceAtLeast(0.0))
        }.toMutableList()
    }

    private fun locallyAlignedFaces(faces: List<SolvedFace>): Pair<List<SolvedFace>, List<Component>> {
        val remaining = faces.toMutableList()
        val independentFaces = mutableListOf<SolvedFace>()
        val components = mutableListOf<Component>()

        while (remaining.isNotEmpty()) {
            val sharedPoints = mutableMapOf<String, MetricPoint>()
            val componentFaceIds = mutableSetOf<String>()

            // Greedy growth: each pass places the remaining face with the most already placed
            // points. When no remaining face shares a point, the loop breaks and a new component
            // starts.
            do {
                val next = if (sharedPoints.isEmpty()) {
                    // The first face of a component keeps its own coordinates (no rotation, no
                    // translation) and becomes the frame for the rest.
                    remaining.first()
                } else {
                    remaining.maxByOrNull { face -> face.vertices.count { it.sourceNodeId in sharedPoints } }
                        ?.takeIf { face -> face.vertices.any { it.sourceNodeId in sharedPoints } }
                        ?: break
                }
                val anchored = next.vertices.filter { it.sourceNodeId in sharedPoints }
                val anchor = anchored.firstOrNull()

                // Rotation is derived from the anchor and the farthest other already placed vertex.
                var rotationCos = 1.0
                var rotationSin = 0.0
                // The farthest anchored vertex gives the longest baseline and so the steadiest
                // angle. The lambda only runs when anchored is non-empty, so anchor is set there.
                var farVertex = anchored
                    .filter { it != anchor }
                    .maxByOrNull { hypot(it.xMeters - anchor!!.xMeters, it.yMeters - anchor.yMeters) }
                if (anchor != null && farVertex != null) {
                    val previous = sharedPoints.getValue(anchor.sourceNodeId)
                    val farPrevious = sharedPoints.getValue(farVertex.sourceNodeId)
                    val dx = farVertex.xMeters - anchor.xMeters
                    val dy = farVertex.yMeters - anchor.yMeters
                    val previousDx = farPrevious.x - previous.x
                    val previousDy = farPrevious.y - previous.y
                    val currentLength = hypot(dx, dy)
                    val previousLength = hypot(previousDx, previousDy)
                    // Shared edges must already match within 1e-5 m, because faces are only
                    // rotated and moved, never scaled.
                    if (currentLength <= 1e-09 ||
                        abs(currentLength - previousLength) > 1e-05
                    ) {
                        fail(
                            "shared_geometry_conflict",
                            "相邻面共边长度不一致；不能通过拉伸或移动共点拼接",
                            next.edgeAdjustments.map(EdgeAdjustment::edgeId),
                        )
                    }
                    // cos and sin come from the dot and cross products of the new and placed
                    // baselines. For example, new (1,0) against placed (0,1) gives cos 0 and sin
                    // 1, a 90° turn.
                    rotationCos = (dx * previousDx + dy * previousDy) / (currentLength * previousLength)
                    rotationSin = (dx * previousDy - dy * previousDx) / (currentLength * previousLength)
                }

                val preliminaryTransform = { vertex: SolvedVertex ->
                    MetricPoint(
                        x = rotationCos * vertex.xMeters - rotationSin * vertex.yMeters,
                        y = rotationSin * vertex.xMeters + rotationCos * vertex.yMeters,
                    )
                }
                // The translation moves the rotated anchor onto its earlier position.
                val translation = if (anchor == null) {
                    MetricPoint(0.0, 0.0)
                } else {
                    val previous = sharedPoints.getValue(anchor.sourceNodeId)
                    MetricPoint(
                        previous.x - anchor.xMeters * rotationCos + anchor.yMeters * rotationSin,
                        previous.y - anchor.xMeters * rotationSin - anchor.yMeters * rotationCos,
                    )
                }
                val placed = next.vertices.map { vertex ->
                    val rotated = preliminaryTransform(vertex)
                    MetricPoint(rotated.x + translation.x, rotated.y + translation.y)
                }

                val aligned = next.vertices.mapIndexed { index, vertex ->
                    val point = placed[index]
                    val existing = sharedPoints[vertex.sourceNodeId]
                    // Every shared point, not just the two used for the angle, must land within
                    // 1e-5 m of where it was placed before.
                    if (existing != null && hypot(existing.x - point.x, existing.y - point.y) > 1e-05) {
                        fail(
                            "shared_geometry_conflict",
                            "相邻面多个共点不能同时重合，请复核共边及辅助线",
                            next.edgeAdjustments.map(EdgeAdjustment::edgeId),
                        )
                    }
                    // The first placement of a point is kept as the reference for later faces.
                    sharedPoints.putIfAbsent(vertex.sourceNodeId, point)
                    SolvedVertex(vertex.sourceNodeId, point.x, point.y)
                }.toMutableList()
                independentFaces += next.copy(vertices = aligned)
                componentFaceIds += next.faceId
                remaining.remove(next)
            } while (remaining.isNotEmpty())

            components += Component(componentFaceIds, sharedPoints.keys)
        }
        return independentFaces to components
    }
}
