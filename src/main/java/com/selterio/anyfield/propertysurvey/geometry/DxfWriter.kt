/*
 * Builds the DXF bytes for a fully solved house draft in a single pass. Global vertices are
 * assembled once, and both the face segments and the structure positions use them. While each
 * solved face is mapped to its polyline entity, the same pass collects the dimension faces that
 * the label layout then places. Entities go into one list in the order faces, edge lengths,
 * structure notes. R2007DxfBuilder turns that list and the three layers into the file.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import kotlin.math.atan2

/**
 * 工作图：已解算草图的米制 AutoCAD 2007 DXF，不带图框。每个房屋面一条闭合多段线（圆弧边写凸度），
 * 以 ANYFIELD 扩展数据记下对象、面及每段的边与起点节点；另写边长和结构注记。
 */
object DxfWriter {
    private const val FACE_LAYER = "工作图房屋面"
    private const val DIMENSION_LAYER = "工作图边长"
    private const val STRUCTURE_LAYER = "工作图结构"
    /**
     * Also sets how far ResultFaceGeometry.dimensionCenterOffset moves each length label inward
     * from its edge.
     */
    private const val DIMENSION_TEXT_HEIGHT = 0.15
    private const val STRUCTURE_TEXT_HEIGHT = 0.30

    fun write(draft: HouseDraft, solved: SolveRecord): ByteArray {
        // Any other status, such as a partial solve, throws IllegalArgumentException before any
        // entity is built.
        require(solved.status == "solved") { "需要所有闭合区域完全解算成功后才能导出 DXF" }
        val vertices = ResultFrameLayoutEngine.assembleGlobalVertices(solved)
        val entities = mutableListOf<R2007Entity>()
        val faces = solved.faces.map { face ->
            val segments = ResultFaceGeometry.segments(draft, face, vertices)
            // Segment i starts at vertex i, so its bulge sits on that vertex.
            entities += R2007Polyline(
                layer = FACE_LAYER,
                vertices = segments.map { R2007Vertex(it.start.x, it.start.y, it.bulge) },
                closed = true,
                xdata = mapOf(
                    "ANYFIELD" to listOf(draft.surveyRecordId, face.faceId) +
                        face.vertices.zip(segments) { vertex, segment -> "${segment.edgeId};${vertex.sourceNodeId}" },
                ),
            )
            ResultDimensionFace(face, segments, ResultFaceGeometry.boundaryPoints(segments))
        }
        // A negative digit count falls back to two decimal places; zero and above are passed on
        // unchanged.
        val digits = solved.lengthDigits.takeIf { it >= 0 } ?: 2
        ResultDimensionLayout.labels(draft, faces).forEach { label ->
            val segment = label.segment
            val point = ResultFaceGeometry.inwardDimensionPoint(
                segment,
                label.interior,
                ResultFaceGeometry.dimensionCenterOffset(DIMENSION_TEXT_HEIGHT),
            )
            // Keep dimension text upright: fold the angle into (-90, 90].
            var direction = Math.toDegrees(atan2(segment.end.y - segment.start.y, segment.end.x - segment.start.x))
            // Example: an edge drawn right to left gives 180°, which folds to 0°; one at -120°
            // becomes 60°. The text then reads along the edge without turning upside down.
            while (direction > 90.0) direction -= 180.0
            while (direction <= -90.0) direction += 180.0
            entities += R2007Text(
                DIMENSION_LAYER, point.x, point.y, DIMENSION_TEXT_HEIGHT,
                MetricPrecision.format(label.valueMeters, digits),
                rotation = direction, horizontalAlignment = 1, verticalAlignment = 2,
                alignmentX = point.x, alignmentY = point.y,
            )
        }
        // getValue throws if a solved position names a structure id that draft.structures no
        // longer holds.
        val structures = draft.structures.associateBy { it.id }
        StructureAnnotationLayout.solvedPositions(draft, solved, vertices).forEach { (id, position) ->
            val anchor = position.anchor
            entities += R2007Text(
                STRUCTURE_LAYER, anchor.x, anchor.y, STRUCTURE_TEXT_HEIGHT, structures.getValue(id).rawText,
                horizontalAlignment = 1, verticalAlignment = 2, alignmentX = anchor.x, alignmentY = anchor.y,
            )
        }
        return R2007DxfBuilder.build(
            listOf(R2007Layer(FACE_LAYER, 7), R2007Layer(DIMENSION_LAYER, 3), R2007Layer(STRUCTURE_LAYER, 2)),
            emptyList(),
            entities,
            preserveDoublePrecision = true,
        )
    }
}
