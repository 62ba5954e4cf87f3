/*
 * Builds one length label per logical side of each solved face, and picks a readable text angle
 * for a side. For each face with a label point, `logicalSides` joins consecutive boundary segments
 * into sides; `canMerge` decides each join. Each side then gets a length, either from a confirmed
 * arc measurement or from the sum of its edges' adopted lengths. Sides with no usable length get
 * no label. Labels whose segments share a geometry key are then reduced to one.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

object ResultDimensionLayout {
    /**
     * A face gets no labels when `labelPoint` returns null for its boundary, and every label of a
     * face shares that one interior point.
     */
    fun labels(
        draft: HouseDraft,
        faces: List<ResultDimensionFace>,
    ): List<ResultDimensionLabel> {
        val raw = faces.flatMap { face ->
            val labelPoint = ResultFaceGeometry.labelPoint(face.boundary) ?: return@flatMap emptyList<ResultDimensionLabel>()
            // `associateBy` keeps the last adjustment when an edge id repeats.
            val adjustments = face.solved.edgeAdjustments.associateBy { it.edgeId }
            logicalSides(draft, face.segments).mapNotNull { side ->
                val edgeIds = side.segments.map { it.edgeId }
                // A single arc side prefers the latest confirmed arc-length measurement.
                val length = if (
                    side.segments.size == 1 &&
                    kotlin.math.abs(side.segments.single().bulge) > 1.0e-12
                ) {
                    // `lastOrNull` takes the last matching entry in list order, and the
                    // measurement's edge list must equal the side's exactly. If no measurement
                    // matches, the edge's adopted length is used; if that is also missing, the
                    // side is dropped.
                    draft.measurements.lastOrNull { measurement ->
                        measurement.confirmed &&
                            measurement.kind == "arc_length" &&
                            measurement.edgeIds == edgeIds &&
                            measurement.valueMeters != null
                    }?.valueMeters ?: adjustments[edgeIds.single()]?.adoptedMeters
                } else {
                    // The sum is used only when every edge of the side has an adopted length: for
                    // example, 3.0 and 2.5 give 5.5. A single missing value makes the list
                    // shorter, so the side is dropped.
                    edgeIds.mapNotNull { edgeId -> adjustments[edgeId]?.adoptedMeters }
                        .takeIf { it.size == edgeIds.size }
                        ?.sum()
                } ?: return@mapNotNull null
                ResultDimensionLabel(
                    faceId = face.solved.faceId,
                    edgeIds = edgeIds,
                    segment = if (side.segments.size == 1) {
                        side.segments.first()
                    } else {
                        // A merged side runs from the first segment's start to the last segment's
                        // end, with ids joined, for example "e1+e2". Its bulge defaults to 0.0, so
                        // it is treated as straight.
                        ResultFaceSegment(
                            edgeId = edgeIds.joinToString("+"),
                            start = side.segments.first().start,
                            end = side.segments.last().end,
                        )
                    },
                    interior = labelPoint,
                    valueMeters = length,
                    ownerAreaSquareMeters = face.solved.areaSquareMeters,
                )
            }
        }
        // Shared sides keep the label of the largest face, ties going to the smaller face id.
        return raw
            .groupBy { ResultFaceGeometry.geometryKey(it.segment) }
            .mapNotNull { (_, entries) ->
                entries.maxWithOrNull(
                    compareBy<ResultDimensionLabel> { it.ownerAreaSquareMeters }
                        .thenByDescending { it.faceId },
                )
            }
    }

    /**
     * The segment list is treated as a closed ring. Each pass merges the first adjacent pair that
     * `canMerge` accepts, then restarts the scan, until a full pass merges nothing.
     */
    private fun logicalSides(
        draft: HouseDraft,
        segments: List<ResultFaceSegment>,
    ): MutableList<SideGroup> {
        val groups = segments.map { SideGroup(mutableListOf(it)) }.toMutableList()
        do {
            var merged = false
            for (index in groups.indices) {
                val nextIndex = (index + 1) % groups.size
                // The size check stops the last remaining group from merging with itself.
                if (groups.size > 1 && canMerge(draft, groups[index].segments.last(), groups[nextIndex].segments.first())) {
                    // When the last group joins the first one, the combined list keeps the order
                    // last-then-first. `index` is the final element here, so removing it leaves
                    // index 0 in place.
                    if (nextIndex == 0) {
                        val merged = groups[index].segments + groups[0].segments
                        groups.removeAt(index)
                        groups[0] = SideGroup(merged.toMutableList())
                    } else {
                        groups[index].segments += groups[nextIndex].segments
                        groups.removeAt(nextIndex)
                    }
                    merged = true
                    break
                }
            }
        } while (merged)
        return groups
    }

    /**
     * Arcs never merge, and the end of `first` must touch the start of `second` within 1.0e-6.
     */
    private fun canMerge(
        draft: HouseDraft,
        first: ResultFaceSegment,
        second: ResultFaceSegment,
    ): Boolean {
        if (
            kotlin.math.abs(first.bulge) > 1.0e-12 ||
            kotlin.math.abs(second.bulge) > 1.0e-12
        ) return false
        if (hypot(first.end.x - second.start.x, first.end.y - second.start.y) > 1.0e-6) {
            return false
        }
        val firstDx = first.end.x - first.start.x
        val firstDy = first.end.y - first.start.y
        val secondDx = second.end.x - second.start.x
        val secondDy = second.end.y - second.start.y
        val firstLength = hypot(firstDx, firstDy)
        val secondLength = hypot(secondDx, secondDy)
        // Near-zero-length segments have no direction and are never merged.
        if (firstLength <= 1.0e-9 || secondLength <= 1.0e-9) return false
        // A cross product small relative to the length product means parallel, and a positive dot
        // product means the same direction. For example, (1,0) then (2,0) gives cross 0 and dot 2,
        // so they merge; (1,0) then (-1,0) has dot -1, so they do not.
        val cross = firstDx * secondDy - firstDy * secondDx
        val scale = firstLength * secondLength
        if (kotlin.math.abs(cross) <= scale * 1.0e-7 && firstDx * secondDx + firstDy * secondDy > 0.0) {
            return true
        }

        // Otherwise merge only when both straight edges meet at a shared node and point away from it in opposite directions.
        val firstEdge = draft.edges.firstOrNull { it.id == first.edgeId && it.kind == EdgeKind.LINE }
            ?: return false
        val secondEdge = draft.edges.firstOrNull { it.id == second.edgeId && it.kind == EdgeKind.LINE }
            ?: return false
        // The edges must share exactly one node; edges sharing both nodes or none are rejected.
        val corner = setOf(firstEdge.startNodeId, firstEdge.endNodeId)
            .intersect(setOf(secondEdge.startNodeId, secondEdge.endNodeId))
            .singleOrNull()
            ?: return false
        val cornerNode = draft.nodes.firstOrNull { it.id == corner } ?: return false
        val firstOtherNode = draft.nodes.firstOrNull {
            it.id == if (firstEdge.startNodeId == corner) firstEdge.endNodeId else firstEdge.startNodeId
        } ?: return false
        val secondOtherNode = draft.nodes.firstOrNull {
            it.id == if (secondEdge.startNodeId == corner) secondEdge.endNodeId else secondEdge.startNodeId
        } ?: return false
        val nodeFirstDx = firstOtherNode.x - cornerNode.x
        val nodeFirstDy = firstOtherNode.y - cornerNode.y
        val nodeSecondDx = secondOtherNode.x - cornerNode.x
        val nodeSecondDy = secondOtherNode.y - cornerNode.y
        val nodeFirstLength = hypot(nodeFirstDx, nodeFirstDy)
        val nodeSecondLength = hypot(nodeSecondDx, nodeSecondDy)
        if (nodeFirstLength <= 1.0e-6 || nodeSecondLength <= 1.0e-6) return false
        val nodeCross = nodeFirstDx * nodeSecondDy - nodeFirstDy * nodeSecondDx
        // With the corner at (0,0) and the other nodes at (-2,0) and (3,0), cross is 0 and dot is
        // -6, so the edges run straight through the corner and merge.
        return kotlin.math.abs(nodeCross) <= nodeFirstLength * nodeSecondLength * 1.0e-5 &&
            nodeFirstDx * nodeSecondDx + nodeFirstDy * nodeSecondDy < 0.0
    }

    /**
     * Non-finite or zero-length deltas give 0.
     */
    fun canvasTextRotationDegrees(deltaX: Double, deltaY: Double): Float {
        if (deltaX.isInfinite() || deltaX.isNaN() || deltaY.isInfinite() || deltaY.isNaN()) {
            return 0f
        }
        if (abs(deltaX) <= 1.0e-12 && abs(deltaY) <= 1.0e-12) {
            return 0f
        }
        // Keep text readable: mostly vertical sides use (-180, 0], others (-90, 90].
        var angle = Math.toDegrees(atan2(deltaY, deltaX)).toFloat()
        // For example, deltaX 1 and deltaY 2 give atan2 ≈ 63.4°, which becomes -116.6°. deltaX -3
        // and deltaY 1 give ≈ 161.6°, which becomes -18.4°.
        if (abs(deltaY) > abs(deltaX)) {
            while (angle > 0f) angle -= 180f
            while (angle <= -180f) angle += 180f
        } else {
            while (angle > 90f) angle -= 180f
            while (angle <= -90f) angle += 180f
        }
        return angle
    }

    /**
     * The list is mutable so that merges can append to it in place.
     */
    private data class SideGroup(
        val segments: MutableList<ResultFaceSegment>,
    )
}
