package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.EdgeAdjustment
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.SolvedFace
import com.selterio.anyfield.propertysurvey.model.SolvedVertex
import kotlin.math.abs

object GeometrySolver {
    // Solves one face under distance constraints: it gathers the straight and chain measurements that touch
    // the face, builds the direction and distance relations, runs the construction, reports any conflict or
    // missing input, and returns the solved face with its adjusted edge lengths.
    private fun solveDistanceConstrainedFace(
        draft: HouseDraft,
        face: TopologyFace,
        directed: List<DirectedEdge>,
        basis: SolveBasis,
        originals: Map<String, Double>,
        adopted: MutableMap<String, Double>,
        inferredBasis: Map<String, String>,
        lockedEdgeIds: Set<String>,
        rightAngles: List<FaceRightAngle>,
        tolerance: Double,
        settledCoordinates: Map<String, MetricPoint>,
    ): SolvedFace {
        val faceNodeIds = face.nodes.map { it.id }.toSet()
        val faceEdgeIds = face.edges.map { it.id }.toSet()
        val allStraightTotals = draft.measurements.mapNotNull { straightMeasuredTotal(draft, it) }
        // A straight total is used only on faces with at least three nodes. It must touch the
        // face, and each of its nodes must be in the face or already settled.
        val straightTotals = allStraightTotals.filter { total ->
            face.nodes.size >= 3 &&
                total.endpoints.isNotEmpty() &&
                total.endpoints.any { it in faceNodeIds } &&
                total.nodeIds.all { it in faceNodeIds || it in settledCoordinates }
        }
        // Edges of straight totals may lie outside the face. The list is deduplicated by id.
        val solveEdges = (face.edges + straightTotals.flatMap { it.edges }).distinctBy { it.id }
        val constructionEdges = solveEdges.map { MeasuredFaceConstruction.Edge(it.id, it.startNodeId, it.endNodeId) }
        // A control qualifies when it is confirmed, has a value, targets no edge, and joins two
        // nodes. Those nodes must both be in the face, or one in the face with one already
        // settled.
        val controls = draft.measurements.filter {
            it.kind == "control" && it.confirmed && it.valueMeters != null && it.targetEdgeId == null &&
                it.nodeIds.size == 2 && (
                    it.nodeIds.all(faceNodeIds::contains) ||
                        it.nodeIds.count(faceNodeIds::contains) == 1 && it.nodeIds.any(settledCoordinates::containsKey)
                    )
        }
        // Settled nodes outside the face that controls or straight totals reach.
        val knownNodeIds = (controls.flatMap { it.nodeIds } + straightTotals.flatMap { it.nodeIds })
            .filter { it !in faceNodeIds && settledCoordinates.containsKey(it) }
            .toSet()
        val settledFaceNodeIds = faceNodeIds.filter(settledCoordinates::containsKey)
        controls.forEach {
            val value = it.valueMeters!!
            // Values that are NaN, infinite, zero or negative are rejected before solving.
            if (value.isInfinite() || value.isNaN() || value <= 0.0) {
                fail("invalid_length", "辅助线长度必须大于 0", measurementIds = listOf(it.id))
            }
        }
        // The flag is true for right angles and false for collinear pairs.
        val directionRelations = rightAngles.map {
            MeasuredFaceConstruction.DirectionRelation(it.edgeAId, it.edgeBId, true)
        }.toMutableList()
        // Adjacent straight edges that are collinear in the basis are kept on one line.
        for (firstIndex in face.edges.indices) {
            for (secondIndex in firstIndex + 1 until face.edges.size) {
                val first = face.edges[firstIndex]
                val second = face.edges[secondIndex]
                if (first.kind == EdgeKind.LINE &&
                    second.kind == EdgeKind.LINE &&
                    sharesNode(first.startNodeId, first.endNodeId, second.startNodeId, second.endNodeId) &&
                    collinearInBasis(face, first.id, second.id, basis)
                ) {
                    directionRelations += MeasuredFaceConstruction.DirectionRelation(first.id, second.id, false)
                }
            }
        }
        // Consecutive edges of a straight total are kept on one line.
        straightTotals.forEach { total ->
            total.edges.zipWithNext().forEach { (first, second) ->
                directionRelations += MeasuredFaceConstruction.DirectionRelation(first.id, second.id, false)
            }
        }
        val distances = mutableListOf<MeasuredFaceConstruction.Distance>()
        straightTotals.forEach { total ->
            distances += MeasuredFaceConstruction.Distance(
                total.endpoints[0],
                total.endpoints[1],
                total.measurement.valueMeters!!,
                tolerance,
            )
        }
        val chainMeasurements = draft.measurements.filter {
            it.confirmed && it.kind == "chain" && it.valueMeters != null &&
                it.edgeIds.size > 1 && it.edgeIds.all(faceEdgeIds::contains)
        }
        val totals = chainMeasurements.map { measurement ->
            val selectedEdges = face.edges.filter(measurement.edgeIds::contains)
            val nodeUse = selectedEdges.flatMap { listOf(it.startNodeId, it.endNodeId) }.groupingBy { it }.eachCount()
            val openEnds = nodeUse.filterValues { it == 1 }.keys.toList()
            // A chain counts as an open path only when consecutive edges are collinear, exactly
            // two nodes are used once, and no node is used more than twice. Only then does its
            // value also bound the end-to-end distance.
            val isOpenPath = selectedEdges.zipWithNext().all { (first, second) ->
                collinearInBasis(face, first.id, second.id, basis)
            } && openEnds.size == 2 && nodeUse.values.all { it <= 2 }
            // This is skipped when a straight total already added the same distance.
            if (isOpenPath && straightTotals.none { it.measurement.id == measurement.id }) {
                distances += MeasuredFaceConstruction.Distance(
                    openEnds[0],
                    openEnds[1],
                    measurement.valueMeters!!,
                    tolerance,
                )
            }
            // Every chain still adds a sum constraint over its distinct edges.
            MeasuredFaceConstruction.Total(measurement.edgeIds.distinct(), measurement.valueMeters!!, tolerance)
        }.toMutableList()
        // A straight total adds a sum only when no chain already covers the same edge set.
        straightTotals
            .filter { total -> totals.none { it.edges.toSet() == total.measurement.edgeIds.toSet() } }
            .forEach { total ->
                totals += MeasuredFaceConstruction.Total(total.measurement.edgeIds.distinct(), total.measurement.valueMeters!!, tolerance)
            }
        // Edges with no recorded length and no lock count as unmeasured.
        val unmeasuredEdgeIds = directed.asSequence()
            .filter { originals[it.edgeId] == null && it.edgeId !in lockedEdgeIds }
            .map { it.edgeId }
            .toSet()
        val mixedConstruction = unmeasuredEdgeIds.isNotEmpty()
        // The solve runs with right angles enforced only when some edge is neither measured nor
        // locked. If that attempt yields no coordinates, or was skipped, it reruns without
        // enforcing them.
        val firstAttempt = if (mixedConstruction) {
            solveDistanceConstrainedFaceConstruct(
                directed,
                controls,
                knownNodeIds,
                distances,
                solveEdges,
                face,
                constructionEdges,
                rightAngles,
                directionRelations,
                totals,
                adopted,
                originals,
                lockedEdgeIds,
                tolerance,
                settledCoordinates,
                settledFaceNodeIds,
                faceEdgeIds,
                draft,
                enforceRightAngles = true,
            )
        } else {
            null
        }
        // This records whether the enforced attempt succeeded. It only selects the reason text
        // below.
        val hasCoordinates = firstAttempt?.coordinates != null
        val result = if (firstAttempt?.coordinates != null) {
            firstAttempt
        } else {
            solveDistanceConstrainedFaceConstruct(
                directed,
                controls,
                knownNodeIds,
                distances,
                solveEdges,
                face,
                constructionEdges,
                rightAngles,
                directionRelations,
                totals,
                adopted,
                originals,
                lockedEdgeIds,
                tolerance,
                settledCoordinates,
                settledFaceNodeIds,
                faceEdgeIds,
                draft,
                enforceRightAngles = false,
            )
        }
        val solvedCoordinates = result.coordinates
        // Failures are reported in a fixed priority: ambiguity, then conflict, then unentered
        // auxiliary lengths, then underived edges, then missing geometry. The branch always ends
        // in fail, so coordinates are non-null below.
        if (solvedCoordinates == null) {
            val affectedEdges = directed
                .filter { it.fromNodeId in result.unresolved || it.toNodeId in result.unresolved }
                .map { it.edgeId }
            if (result.ambiguous) {
                fail(
                    "ambiguous_geometry",
                    "已录实测边长保持不变，但仍存在多个符合条件的位置；请补一条能区分位置的辅助线",
                    affectedEdges,
                    controls.map { it.id },
                )
            }
            if (result.conflict) {
                val kind = if (rightAngles.isEmpty()) "control_conflict" else "right_angle_conflict"
                val message = if (rightAngles.isEmpty()) {
                    "已录实测值不会自动改动；边长与辅助线不能在容差内同时闭合，请复核冲突记录"
                } else {
                    "已确认直角不会调整，已录实测值也不会自动改动；现有条件无法在容差内同时成立，请复核冲突记录或直角标记"
                }
                // When no edge touches an unresolved node, every face edge is highlighted instead.
                fail(kind, message, affectedEdges.ifEmpty { faceEdgeIds.toList() }, measurementIdsForEdges(draft, faceEdgeIds) + controls.map { it.id })
            }
            val unresolvedAuxiliary = draft.measurements.filter {
                it.kind == "control" &&
                    (!it.confirmed || it.valueMeters == null) &&
                    it.nodeIds.size == 2 &&
                    it.nodeIds.all(faceNodeIds::contains) &&
                    it.nodeIds.any(result.unresolved::contains)
            }
            if (unresolvedAuxiliary.isNotEmpty()) {
                fail(
                    "control_length_required",
                    "已画辅助线尚未录入长度；请点选高亮辅助线，输入实测长度后再解算",
                    affectedEdges,
                    unresolvedAuxiliary.map { it.id },
                )
            }
            val unresolvedEdges = directed.filter { it.edgeId !in adopted && it.edgeId in affectedEdges }
            if (unresolvedEdges.isNotEmpty()) {
                fail(
                    "missing_length",
                    "高亮未测边尚不能唯一推导；请先确认相关角度，或补一个独立实测边长；不能直接量取时再加辅尺（高亮边数不代表缺测数量）",
                    edgeIds = unresolvedEdges.map { it.edgeId },
                )
            }
            fail(
                "missing_geometry",
                "边长均已记录，但仍不能固定全部非直角节点；请增加辅助线连接图中提示的节点",
                affectedEdges,
                controls.map { it.id },
            )
        }
        val metricCoordinates = solvedCoordinates.mapValues { (_, point) -> MetricPoint(point.x, point.y) }
        // Right angles are checked on the final coordinates, because the fallback attempt did not
        // enforce them.
        validateRightAngles(metricCoordinates, rightAngles)
        val adjustments = directed.map { edge ->
            val start = solvedCoordinates.getValue(edge.fromNodeId)
            val end = solvedCoordinates.getValue(edge.toNodeId)
            val length = end.minus(start).length()
            val original = originals[edge.edgeId]
            // An edge fails when it collapses to 1e-8 or less, or when it strays from its recorded
            // length by more than the tolerance plus 1e-8 of float slack. For example, with a
            // recorded 5.000 and a tolerance of 0.02, a solved 5.015 is accepted with a delta of
            // 0.015, while 5.025 fails.
            if (length <= 1e-8 || (original != null && abs(length - original) > tolerance + 1e-8)) {
                fail("conflicting_length", "边长调整超过容差", listOf(edge.edgeId), measurementIdsForEdges(draft, setOf(edge.edgeId)))
            }
            // Lengths within 1e-6 of the recorded value snap back to it, so float noise shows as a
            // zero delta. A solved 5.0000004 is stored as 5.000.
            val solvedLength = if (original != null && abs(length - original) <= 1e-6) original else length
            // The adopted length is stored for later faces and for the area below.
            adopted[edge.edgeId] = solvedLength
            EdgeAdjustment(
                edgeId = edge.edgeId,
                originalLengthMeters = original,
                solvedLengthMeters = solvedLength,
                deltaMeters = if (original == null) 0.0 else solvedLength - original,
                reason = inferredBasis[edge.edgeId] ?: if (original == null) {
                    "由已确认直角和实测距离交会唯一推导长度及角度"
                } else if (abs(solvedLength - original) > 1e-8) {
                    "未测边无法独立吸收闭合差；实测长度在容差内调整"
                } else if (hasCoordinates) {
                    "采用现场实测值；闭合差优先由未实测边吸收"
                } else {
                    "采用现场实测值；角度由辅助线三角网或圆交点唯一确定"
                },
            )
        }.toMutableList()
        val screenVertices = face.nodes.map { node ->
            val point = solvedCoordinates.getValue(node.id)
            // The y value is negated to return to screen orientation.
            SolvedVertex(node.id, point.x, -point.y)
        }.toMutableList()
        return SolvedFace(face.id, screenVertices, adjustments, areaWithCircularArcs(draft, face, screenVertices, adopted))
    }
}
