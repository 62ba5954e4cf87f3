package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.RightAngleConstraint
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

object GeometrySolver {

    private fun faceRightAngles(
        draft: HouseDraft,
        face: TopologyFace,
    ): List<FaceRightAngle> {
        val edgeIds = face.edges.mapTo(LinkedHashSet()) { it.id }
        val nodeIds = face.nodes.mapTo(LinkedHashSet()) { it.id }
        return draft.rightAngleConstraints
            .asSequence()
            .filter { it.confirmed && it.edgeAId in edgeIds && it.edgeBId in edgeIds }
            .filterNot {
                RightAngleConstraintPolicy.isStraightContinuation(
                    draft = draft,
                    nodeId = it.nodeId,
                    edgeAId = it.edgeAId,
                    edgeBId = it.edgeBId,
                )
            }
            .map { constraint ->
                val edgeA = face.edges.first { it.id == constraint.edgeAId }
                val edgeB = face.edges.first { it.id == constraint.edgeBId }
                // Both edges belong to this face, but the confirmed corner node must too;
                // otherwise the solve fails.
                if (constraint.nodeId !in nodeIds) {
                    fail(
                        "right_angle_conflict",
                        "直角确认不属于当前闭合面，请删除该确认后重新打勾",
                        listOf(edgeA.id, edgeB.id),
                    )
                }
                FaceRightAngle(
                    nodeId = constraint.nodeId,
                    edgeAId = edgeA.id,
                    edgeBId = edgeB.id,
                    outerAId = otherNodeId(constraint, edgeA.id, edgeA.startNodeId, edgeA.endNodeId),
                    outerBId = otherNodeId(constraint, edgeB.id, edgeB.startNodeId, edgeB.endNodeId),
                )
            }
            .distinctBy { setOf(it.edgeAId, it.edgeBId) to it.nodeId }
            .toList()
    }

    // Returns the edge endpoint opposite the constraint's corner node.
    private fun otherNodeId(
        constraint: RightAngleConstraint,
        edgeId: String,
        startNodeId: String,
        endNodeId: String,
    ): String = when (constraint.nodeId) {
        startNodeId -> endNodeId
        endNodeId -> startNodeId
        else -> fail(
            "right_angle_conflict",
            "直角确认引用的节点与边不相连，请删除该确认后重新打勾",
            listOf(edgeId),
        )
    }

    private fun validateRightAngles(
        coordinates: Map<String, MetricPoint>,
        rightAngles: List<FaceRightAngle>,
    ) {
        rightAngles.forEach { angle ->
            val vertex = coordinates[angle.nodeId] ?: return@forEach
            val outerA = coordinates[angle.outerAId] ?: return@forEach
            val outerB = coordinates[angle.outerBId] ?: return@forEach
            val ux = outerA.x - vertex.x
            val uy = outerA.y - vertex.y
            val vx = outerB.x - vertex.x
            val vy = outerB.y - vertex.y
            val denominator = hypot(ux, uy) * hypot(vx, vy)
            // A zero-length arm is treated as cosine 1, so a collapsed corner fails as
            // non-perpendicular instead of dividing by zero.
            val cosine = if (denominator <= 1e-9) {
                1.0
            } else {
                (ux * vx + uy * vy) / denominator
            }
            // The cosine must be within 1e-6 of zero; right angles are only checked, never
            // adjusted.
            if (abs(cosine) > 1e-6) {
                fail(
                    "right_angle_conflict",
                    "已确认直角无法与现有边长和辅助线同时成立；直角不会调整，请复核其他条件",
                    listOf(angle.edgeAId, angle.edgeBId),
                )
            }
        }
    }

    private fun solveSingleDiagonal(
        directed: List<DirectedEdge>,
        originals: Map<String, Double>,
        adopted: MutableMap<String, Double>,
        inferredBasis: MutableMap<String, String>,
        draft: HouseDraft,
        tolerance: Double,
    ): Map<String, Pair<Double, Double>> {
        val diagonal = directed.single { it.axis == 'D' }
        val horizontal = directed.filter { it.axis == 'H' }
        val vertical = directed.filter { it.axis == 'V' }
        inferAxisChains(horizontal, adopted, inferredBasis, draft)
        inferAxisChains(vertical, adopted, inferredBasis, draft)
        val horizontalUnknown = horizontal.filterNot { adopted.containsKey(it.edgeId) }
        val verticalUnknown = vertical.filterNot { adopted.containsKey(it.edgeId) }
        val diagonalLength = adopted[diagonal.edgeId]
        val unknown = horizontalUnknown + verticalUnknown
        // At most one orthogonal edge may be unknown, and an unknown diagonal length leaves no
        // room for any other unknown; otherwise the closure has more unknowns than equations and
        // cannot be solved uniquely.
        if (
            horizontalUnknown.size > 1 ||
            verticalUnknown.size > 1 ||
            (horizontalUnknown.isNotEmpty() && verticalUnknown.isNotEmpty()) ||
            (diagonalLength == null && unknown.isNotEmpty())
        ) {
            fail(
                "missing_length",
                "待定边闭合还缺少独立边长，当前条件不能唯一确定",
                unknown.map { it.edgeId } + if (diagonalLength == null) listOf(diagonal.edgeId) else emptyList(),
            )
        }

        // Unknown edges count as zero here, so xFixed and yFixed hold only the known signed sums
        // that the remaining edges must cancel.
        val xFixed = horizontal.sumOf { it.sign * (adopted[it.edgeId] ?: 0.0) }
        val yFixed = vertical.sumOf { it.sign * (adopted[it.edgeId] ?: 0.0) }
        val diagonalX: Double
        val diagonalY: Double
        if (diagonalLength == null) {
            diagonalX = componentForDirection(directed, draft, -xFixed, diagonal.xSign, "水平")
            diagonalY = componentForDirection(directed, draft, -yFixed, diagonal.ySign, "垂直")
            val inferredLength = hypot(diagonalX, diagonalY)
            // Zero length means the known edges already close on both axes, leaving no diagonal to
            // infer.
            if (inferredLength <= 0.0) failImpossibleLength(directed, draft)
            adopted[diagonal.edgeId] = inferredLength
            inferredBasis[diagonal.edgeId] = "由正交边闭合关系唯一推导待定边长度和方向"
        } else if (horizontalUnknown.isNotEmpty()) {
            diagonalY = componentForDirection(directed, draft, -yFixed, diagonal.ySign, "垂直")
            if (diagonalY > diagonalLength + tolerance) failImpossibleLength(directed, draft)
            // If diagonalY exceeds the length by less than the tolerance, the negative remainder
            // is clamped to zero. The check on the next line then still rejects that case, so the
            // diagonal must have a real horizontal component.
            diagonalX = sqrt((diagonalLength * diagonalLength - diagonalY * diagonalY).coerceAtLeast(0.0))
            if (diagonalX <= 1e-8) failImpossibleLength(directed, draft)
            val unknownEdge = horizontalUnknown.single()
            // From xFixed + xSign·diagonalX + sign·unknownH = 0. For example, xFixed 3, xSign +1,
            // diagonalX 4 and sign −1 give unknownH 7.
            val unknownH = -(xFixed + diagonal.xSign * diagonalX) / unknownEdge.sign
            // A non-positive result means the unknown edge would have to run against its own
            // direction, so it is rejected rather than flipped.
            if (unknownH <= 0.0) {
                fail(
                    "closure_error",
                    "待定边方向与水平边长关系冲突，无法闭合",
                    directed.map { it.edgeId },
                    measurementIdsForEdges(draft, directed.map { it.edgeId }.toSet()),
                )
            }
            adopted[unknownEdge.edgeId] = unknownH
            inferredBasis[unknownEdge.edgeId] = "由待定边实测值和正交闭合关系唯一推导"
            inferredBasis[diagonal.edgeId] = "采用现场实测值；方向由正交边闭合关系唯一确定"
        } else if (verticalUnknown.isNotEmpty()) {
            diagonalX = componentForDirection(directed, draft, -xFixed, diagonal.xSign, "水平")
            if (diagonalX > diagonalLength + tolerance) failImpossibleLength(directed, draft)
            diagonalY = sqrt((diagonalLength * diagonalLength - diagonalX * diagonalX).coerceAtLeast(0.0))
            if (diagonalY <= 1e-8) failImpossibleLength(directed, draft)
            val unknownEdge = verticalUnknown.single()
            val unknownV = -(yFixed + diagonal.ySign * diagonalY) / unknownEdge.sign
            if (unknownV <= 0.0) {
                fail(
                    "closure_error",
                    "待定边方向与垂直边长关系冲突，无法闭合",
                    directed.map { it.edgeId },
                    measurementIdsForEdges(draft, directed.map { it.edgeId }.toSet()),
                )
            }
            adopted[unknownEdge.edgeId] = unknownV
            inferredBasis[unknownEdge.edgeId] = "由待定边实测值和正交闭合关系唯一推导"
            inferredBasis[diagonal.edgeId] = "采用现场实测值；方向由正交边闭合关系唯一确定"
        } else {
            diagonalX = componentForDirection(directed, draft, -xFixed, diagonal.xSign, "水平")
            diagonalY = componentForDirection(directed, draft, -yFixed, diagonal.ySign, "垂直")
            val calculatedLength = hypot(diagonalX, diagonalY)
            // Both components are fixed by the orthogonal edges, so the measured diagonal serves
            // only as a check. For example, components 3 and 4 against a measured 5.02 give a gap
            // of 0.02.
            val gap = abs(calculatedLength - diagonalLength)
            if (gap > tolerance) {
                fail(
                    "closure_error",
                    "待定边与正交边形成的闭合差 ${"%.3f".format(gap)} m 超过容差 ${"%.3f".format(tolerance)} m",
                    directed.map { it.edgeId },
                    measurementIdsForEdges(draft, directed.map { it.edgeId }.toSet()),
                )
            }
            // Within tolerance, the computed length replaces the measured one so the polygon
            // closes exactly. Gaps at rounding level keep the field value.
            if (gap > 1e-9) adopted[diagonal.edgeId] = calculatedLength
            inferredBasis[diagonal.edgeId] = if (gap > 1e-9) {
                "方向由正交闭合关系唯一确定；闭合差在容差内调整待定边采用值"
            } else {
                "采用现场实测值；方向由正交边闭合关系唯一确定"
            }
        }
        return mapOf(diagonal.edgeId to (diagonalX to diagonalY))
    }

}
