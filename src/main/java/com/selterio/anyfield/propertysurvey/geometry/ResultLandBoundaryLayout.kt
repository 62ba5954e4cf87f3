/*
 * Works out which result-face boundary segments are drawn as land lines and which as base lines,
 * and picks first-floor factors from a project template. keys nests each face under a larger
 * containing face, and boundaryKeys keeps faces whose flag differs from that parent's, then keeps
 * segment keys that occur only once. The object is stateless, so calls need no particular order.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.StructureAssignment
import com.selterio.anyfield.propertysurvey.model.StructureType
import kotlin.math.abs

internal object ResultLandBoundaryLayout {
    fun firstFloorLandFactor(
        structures: List<StructureAssignment>,
        template: ProjectTemplate?
    ): Double = firstFloorFactor(structures, template) { it.landFactor }

    fun firstFloorBaseFactor(
        structures: List<StructureAssignment>,
        template: ProjectTemplate?
    ): Double = firstFloorFactor(structures, template) { it.baseFactor }

    fun keys(faces: List<ResultBoundaryFace>): ResultBoundaryKeys {
        // Each face's parent is the smallest larger face that contains its label point.
        val parents = faces.associateWith { face ->
            val faceArea = polygonArea(face.boundary)
            // A face without a label point gets a null parent, so its flag is compared against
            // false.
            val labelPoint = ResultFaceGeometry.labelPoint(face.boundary) ?: return@associateWith null
            faces.asSequence()
                .filter { it !== face && polygonArea(it.boundary) > faceArea + 1e-9 }
                .filter { contains(it.boundary, labelPoint) }
                .minByOrNull { polygonArea(it.boundary) }
        }
        val primary = boundaryKeys(faces, parents) { it.land }
        // Removing primary keys keeps a segment out of both sets.
        val base = boundaryKeys(faces, parents) { it.base } - primary
        return ResultBoundaryKeys(primary, base)
    }

    private fun boundaryKeys(
        faces: List<ResultBoundaryFace>,
        parents: Map<ResultBoundaryFace, ResultBoundaryFace?>,
        active: (ResultBoundaryFace) -> Boolean
    ): Set<String> {
        // Faces whose flag differs from their parent's (a missing parent counts as false).
        val drawn = faces.filter { active(it) != (parents[it]?.let(active) ?: false) }
        return drawn.flatMap { it.segments }
            .groupBy(ResultFaceGeometry::geometryKey)
            .filterValues { it.size == 1 }
            .keys
    }

    private fun firstFloorFactor(
        structures: List<StructureAssignment>,
        template: ProjectTemplate?,
        value: (StructureType) -> Double
    ): Double = structures.asSequence()
        .filter { it.confirmed && StructureFloorRanges.parse(it.floorText).startFloor == 1 }
        .mapNotNull { assignment ->
            template?.structures?.firstOrNull {
                it.code.equals(assignment.standardCode, ignoreCase = true)
            }
        }
        .map(value)
        .filter { it.isFinite() && it > 0.0 }
        .maxOrNull() ?: 0.0

    private fun polygonArea(points: List<ResultFramePoint>): Double = if (points.size < 3) {
        0.0
    } else {
        // Shoelace sum, with abs ignoring winding. The unit square (0,0),(1,0),(1,1),(0,1) sums to
        // 2, giving 1.0.
        abs(points.indices.sumOf { index ->
            val point = points[index]
            val next = points[(index + 1) % points.size]
            point.x * next.y - next.x * point.y
        }) / 2.0
    }

    // Even-odd ray casting test.
    private fun contains(points: List<ResultFramePoint>, target: ResultFramePoint): Boolean {
        if (points.size < 3) return false
        var inside = false
        var previous = points.last()
        for (point in points) {
            val crosses = point.y > target.y != previous.y > target.y
            if (crosses) {
                val xAtTarget = point.x + (previous.x - point.x) *
                    (target.y - point.y) / (previous.y - point.y)
                if (target.x < xAtTarget) inside = !inside
            }
            previous = point
        }
        return inside
    }
}
