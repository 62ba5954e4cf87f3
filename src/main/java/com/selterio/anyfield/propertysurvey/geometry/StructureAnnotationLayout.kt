/*
 * Places structure notes on a house drawing. arrangeAutomatic spreads the notes that are not
 * manually placed in a vertical stack around a clear point inside their face. It treats other
 * faces lying inside that face as holes to avoid, and it writes the resulting anchors back onto
 * the StructureAssignment objects. solvedPositions later reads those anchors, maps them into the
 * solved frame and asks leaderTarget for a leader endpoint whenever a mapped anchor falls outside
 * its face. The private helpers share one placement rule: a point must lie inside the boundary,
 * outside every exclusion ring and far enough from each exclusion ring.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.ResultDrawingStyle
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import com.selterio.anyfield.propertysurvey.model.SolvedFace
import com.selterio.anyfield.propertysurvey.model.StructureAssignment

/** Canvas-space layout policy for structure notes. */
object StructureAnnotationLayout {

    /**
     * Keys anchors by structure id; if two structures share an id, the later one's anchor wins,
     * because associate overwrites earlier entries.
     */
    fun canvasAnchors(draft: HouseDraft): Map<String, ResultFramePoint> =
        draft.structures.associate { it.id to ResultFramePoint(it.anchorX.toDouble(), it.anchorY.toDouble()) }

    /**
     * Mutates anchorX/anchorY only on structures of faceId whose manualAnchor is false. It returns
     * without changes if the face is unknown or if every note on it is manual.
     */
    fun arrangeAutomatic(draft: HouseDraft, faceId: String) {
        val positions = canvasAnchors(draft).toMutableMap()
        val faces = Topology.faces(draft).associateBy { it.id }
        val face = faces[faceId] ?: return
        val faceItems = draft.structures.filter { it.faceId == faceId }
        val faceBoundary = ResultFaceGeometry.canvasBoundaryPoints(face)
        // Rings of other faces count as holes only if they have at least three points and their
        // label point lies inside this face.
        val holes = faces.values.asSequence()
            .filter { it.id != face.id }
            .map(ResultFaceGeometry::canvasBoundaryPoints)
            .filter { ring ->
                ring.size >= 3 &&
                    ResultFaceGeometry.labelPoint(ring)?.let { ResultFaceGeometry.contains(faceBoundary, it) } == true
            }
            .toList()
        val automatic = faceItems.filterNot { it.manualAnchor }
        if (automatic.isEmpty()) return

        // Falls back to the first automatic note's current anchor when the face boundary yields no
        // label point.
        val preferred = ResultFaceGeometry.labelPoint(faceBoundary) ?: positions.getValue(automatic.first().id)
        val origin = bestAvailablePoint(faceBoundary, holes, preferred)
        val faceTop = faceBoundary.maxOf(ResultFramePoint::y)
        val faceBottom = faceBoundary.minOf(ResultFramePoint::y)
        val available = faceTop - faceBottom
        val fixed = 6.0
        // Example: face height 60 with three notes gives (60-6)/2 = 27, capped at 18. Face height
        // 10 gives 4/2 = 2, which is raised to min(6, 10/4) = 2.5. A single note gets step 0 and
        // sits on the origin.
        val step = if (automatic.size > 1) {
            minOf(18.0, maxOf(available - fixed, 0.0) / (automatic.size - 1))
                .coerceAtLeast(minOf(fixed, available / (automatic.size + 1)))
        } else 0.0
        // Orders notes by parsed start floor, then end floor, then id, so repeated runs give the
        // same stacking.
        val ordered = automatic.sortedWith(
            compareBy<StructureAssignment> { StructureFloorRanges.parse(it.floorText).startFloor }
                .thenBy { StructureFloorRanges.parse(it.floorText).endFloor }
                .thenBy { it.id },
        )
            for (index in ordered.indices) {
                // Centres the stack on the origin: with three notes the offsets are 1, 0 and -1,
                // so the first note in floor order gets the highest y.
                val offset = (ordered.size - 1) * 0.5 - index
                // Each refinement halves the offset, down to 1/256, pulling the note toward the
                // origin. The first candidate that stays clear of the holes wins; otherwise the
                // note keeps its existing anchor.
                val candidates = (0..8).map { refinement ->
                    ResultFramePoint(origin.x, origin.y + offset * step / (1 shl refinement))
                }
                // Clearance grows with text length; for example, a 5-character note needs 11.
                val minimumClearance = maxOf(3.0, ordered[index].rawText.length * 2.2)
                val target = candidates.firstOrNull {
                    available(it, faceBoundary, holes, minimumClearance)
                } ?: positions.getValue(ordered[index].id)
                ordered[index].anchorX = target.x.toFloat()
                ordered[index].anchorY = target.y.toFloat()
            }
    }

    /**
     * Returns preferred if it is usable with clearance 3. Otherwise it samples a 15×15 interior
     * grid of the bounding box and takes the usable sample with the best score. If no sample is
     * usable, it still returns preferred.
     */
    private fun bestAvailablePoint(
        boundary: List<ResultFramePoint>,
        exclusions: List<List<ResultFramePoint>>,
        preferred: ResultFramePoint,
    ): ResultFramePoint {
        if (available(preferred, boundary, exclusions, 3.0)) return preferred

        val left = boundary.minOf(ResultFramePoint::x)
        val right = boundary.maxOf(ResultFramePoint::x)
        val bottom = boundary.minOf(ResultFramePoint::y)
        val top = boundary.maxOf(ResultFramePoint::y)
        val samples = buildList {
            for (yIndex in 1 until 16) for (xIndex in 1 until 16) {
                add(
                    ResultFramePoint(
                        left + (right - left) * xIndex / 16.0,
                        bottom + (top - bottom) * yIndex / 16.0,
                    ),
                )
            }
        }
        return samples.asSequence()
            .filter { available(it, boundary, exclusions, 3.0) }
            .maxByOrNull { clearanceScore(it, boundary, exclusions, preferred) }
            ?: preferred
    }

    /**
     * Score is the tightest distance to the boundary or any exclusion, minus 0.03 per unit of
     * distance from preferred, so clearance dominates. A point 10 units away loses only 0.3.
     */
    private fun clearanceScore(
        point: ResultFramePoint,
        boundary: List<ResultFramePoint>,
        exclusions: List<List<ResultFramePoint>>,
        preferred: ResultFramePoint,
    ): Double {
        val tightest = minOf(
            distanceToBoundary(point, boundary),
            exclusions.minOfOrNull { distanceToBoundary(point, it) } ?: Double.POSITIVE_INFINITY,
        )
        return tightest - Math.hypot(point.x - preferred.x, point.y - preferred.y) * 0.03
    }

    /**
     * The outer boundary only has to contain the point; the clearance distance is checked against
     * exclusion rings alone.
     */
    private fun available(
        point: ResultFramePoint,
        boundary: List<ResultFramePoint>,
        exclusions: List<List<ResultFramePoint>>,
        clearance: Double,
    ): Boolean = ResultFaceGeometry.contains(boundary, point) &&
        exclusions.none { ResultFaceGeometry.contains(it, point) || distanceToBoundary(point, it) < clearance }

    private fun distanceToBoundary(
        point: ResultFramePoint,
        boundary: List<ResultFramePoint>,
    ): Double {
        // An empty ring counts as zero distance, which fails any positive clearance.
        if (boundary.isEmpty()) return 0.0
        val nearest = ResultFaceGeometry.nearestBoundaryPoint(boundary, point)
        return Math.hypot(point.x - nearest.x, point.y - nearest.y)
    }

    /**
     * Yields entries only for confirmed structures whose face exists both in the topology and in
     * the solve record. A failed anchor mapping throws IllegalStateException, with rawText in the
     * message.
     */
    fun solvedPositions(
        draft: HouseDraft,
        solved: SolveRecord,
        global: Map<String, ResultFramePoint>,
        scale: Int = 100,
        style: ResultDrawingStyle = ResultDrawingStyle(),
    ): Map<String, StructureAnnotationPosition> {
        val canvas = canvasAnchors(draft)
        val faces = Topology.faces(draft).associateBy { it.id }
        val solvedFaces = solved.faces.associateBy { it.faceId }
        return draft.structures.filter(StructureAssignment::confirmed).mapNotNull { item ->
            val face = faces[item.faceId] ?: return@mapNotNull null
            val solvedFace = solvedFaces[item.faceId] ?: return@mapNotNull null
            val anchor = canvas.getValue(item.id)
            val point = checkNotNull(
                ResultFaceGeometry.mapCanvasPointToSolved(face, anchor.x, anchor.y, global),
            ) { "结构注记位置不能转换：${item.rawText}；请检查所属面" }
            val boundary = ResultFaceGeometry.boundaryPoints(draft, solvedFace, global)
            // Here holes are the rings whose every vertex lies inside this face's canvas boundary.
            // They are mapped into the solved frame, and any vertex that fails to map is dropped.
            val holes = faces.values.asSequence().filter { it.id != face.id }.map(ResultFaceGeometry::canvasBoundaryPoints)
                .filter { ring -> ring.all { ResultFaceGeometry.contains(ResultFaceGeometry.canvasBoundaryPoints(face), it) } }
                .map { ring -> ring.mapNotNull { ResultFaceGeometry.mapCanvasPointToSolved(face, it.x, it.y, global) } }
                .toList()
            val leader = leaderTarget(
                boundary, holes, point, scale,
                style.structureTextHeightAt100 * scale / 100.0, style,
            )
            item.id to StructureAnnotationPosition(point, leader)
        }.toMap()
    }

    /**
     * Returns null when the anchor is already inside the face and outside all holes, or when it
     * lies on a ring. Otherwise it casts a ray toward the nearest ring point and returns a point a
     * short way into the first interior stretch of that ray.
     */
    fun leaderTarget(
        boundary: List<ResultFramePoint>,
        holes: List<List<ResultFramePoint>>,
        anchor: ResultFramePoint,
        scale: Int,
        nativeTextHeight: Double,
        style: ResultDrawingStyle,
    ): ResultFramePoint? {
        fun inside(point: ResultFramePoint): Boolean =
            ResultFaceGeometry.contains(boundary, point) &&
                holes.none { ResultFaceGeometry.contains(it, point) }
        fun pointAlong(unitX: Double, unitY: Double, distance: Double) =
            ResultFramePoint(anchor.x + unitX * distance, anchor.y + unitY * distance)
        if (inside(anchor)) return null
        val rings = listOf(boundary) + holes
        val nearest = rings.map { ResultFaceGeometry.nearestBoundaryPoint(it, anchor) }
            .minByOrNull { Math.hypot(it.x - anchor.x, it.y - anchor.y) } ?: return null
        val initialDistance = Math.hypot(nearest.x - anchor.x, nearest.y - anchor.y)
        if (initialDistance <= 1e-9) return null
        val unitX = (nearest.x - anchor.x) / initialDistance
        val unitY = (nearest.y - anchor.y) / initialDistance
        // Distances along the ray from the anchor at which it crosses any ring edge.
        val crossings = buildList {
            for (ring in rings) for (index in ring.indices) {
                val start = ring[index]
                val end = ring[(index + 1) % ring.size]
                val deltaX = end.x - start.x
                val deltaY = end.y - start.y
                // Cross product of the ray direction and the edge; a near-zero value means the two
                // are parallel, so the edge is skipped.
                val denominator = unitX * deltaY - unitY * deltaX
                if (kotlin.math.abs(denominator) < 1e-12) continue
                val startDeltaX = start.x - anchor.x
                val startDeltaY = start.y - anchor.y
                // ray is the distance along the ray to the intersection. edge is the position on
                // the segment from 0 to 1, with a small tolerance so hits at vertices are kept.
                val ray = (startDeltaX * deltaY - startDeltaY * deltaX) / denominator
                val edge = (startDeltaX * unitY - startDeltaY * unitX) / denominator
                if (ray >= 0.0 && edge in -1e-9..1.000000001) add(ray)
            }
        }.sorted().fold(mutableListOf<Double>()) { unique, value ->
            if (unique.isEmpty() || value - unique.last() > 1e-8) unique += value
            unique
        }
        // Walks consecutive crossing pairs; the first pair whose midpoint is inside marks where
        // the ray first enters the face.
        for (index in 0 until crossings.size - 1) {
            val start = crossings[index]
            val end = crossings[index + 1]
            if (end - start <= 1e-9) continue
            if (inside(pointAlong(unitX, unitY, (start + end) / 2.0))) {
                // Penetration is the larger of two values. One is the paper distance times scale /
                // 1000, so 2 at scale 100 gives 0.2. The other is the text-height ratio times the
                // text height.
                val minimumAuthorized = maxOf(
                    style.leaderPenetrationPaperMm * scale / 1000.0,
                    style.leaderMinTextHeightRatio * nativeTextHeight,
                )
                // Caps the penetration at leaderMaxInteriorSpanRatio times the length of that
                // interior stretch.
                val authorized = minimumAuthorized.coerceAtMost(
                    style.leaderMaxInteriorSpanRatio * (end - start),
                )
                return pointAlong(unitX, unitY, start + authorized)
            }
        }
        // Reached when no interior stretch is found, for example when the ray meets fewer than two
        // distinct crossings.
        return null
    }

    fun materialize(@Suppress("UNUSED_PARAMETER") draft: HouseDraft) = Unit
}
