/*
 * Builds DXF output for business markers in two ways, and both first run
 * BusinessMarkerPolicy.validate on the draft. writeSketch makes a standalone drawing in raw sketch
 * coordinates with Y negated. mappedReferenceEntities fits an affine map from draft nodes that
 * also have result-frame positions, and returns entities in that frame. It returns an empty list
 * whenever the map cannot be built or checked. Both paths use the entities helper to render each
 * marker.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.BusinessMarker
import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.PPoint
import com.selterio.anyfield.propertysurvey.ui.BusinessMarkerPolicy
import java.io.IOException
import kotlin.math.abs
import kotlin.math.hypot

/** Writes business markers as DXF entities, in raw sketch coordinates or mapped into the result frame. */
object BusinessMarkerDxfWriter {
    const val COORDINATE_NOTICE =
        "原草图抽象坐标，无长度单位；DXF 的 Y 为草图 Y 的相反数。仅供业务位置参考，不可用于面积或长度计量。"
    const val RAW_LAYER = "业务标记（原草图坐标）"
    const val REFERENCE_LAYER = "业务标记（草图参考）"

    @Throws(IOException::class)
    fun writeSketch(draft: HouseDraft): ByteArray {
        BusinessMarkerPolicy.validate(draft)
        // The layer uses color 4 and is locked, with text height 4.0 in sketch units; for example,
        // sketch point (3, 5) is written at (3, -5).
        return R2007DxfBuilder.build(
            listOf(R2007Layer(RAW_LAYER, color = 4, locked = true)),
            emptyList(),
            draft.businessMarkers.flatMap { marker ->
                entities(marker, RAW_LAYER, 4.0) { ResultFramePoint(it.x.toDouble(), -it.y.toDouble()) }
            },
            0,
        )
    }

    internal fun mappedReferenceEntities(
        draft: HouseDraft,
        global: Map<String, ResultFramePoint>,
    ): List<R2007Entity> {
        BusinessMarkerPolicy.validate(draft)
        if (draft.businessMarkers.isEmpty()) return emptyList()
        val source = draft.nodes.associate { it.id to ResultFramePoint(it.x.toDouble(), it.y.toDouble()) }
        val ids = draft.nodes.map(DraftNode::id)
        // Only nodes that also have a result-frame position can anchor the mapping.
        val shared = ids.filter { it in global }
        // At least three shared anchors are required; with fewer, no markers are mapped.
        if (shared.size < 3) return emptyList()
        val first = source.getValue(shared.first())
        // Picks the shared node farthest from the first as the baseline end, so the collinearity
        // test below measures against a well-spread direction.
        val second = shared.map { source.getValue(it) }.maxBy { hypot(it.x - first.x, it.y - first.y) }
        // All anchors on one line give no usable affine basis.
        val collinear = shared.none { id ->
            val point = source.getValue(id)
            // This is the cross product of (point - first) and (second - first): with first (0,0),
            // second (4,0) and point (1,2) it gives |1·0 - 2·4| = 8, so the set is not collinear.
            abs((point.x - first.x) * (second.y - first.y) - (point.y - first.y) * (second.x - first.x)) > 1.0e-7
        }
        if (collinear) return emptyList()

        fun basis(u: Double, v: Double) =
            ResultFaceGeometry.mapPointBetweenVertexSets(shared, source, global, u, v, mirrorNormal = true)
        // The images of (0,0), (1,0) and (0,1) fix the affine map; a null from any of them aborts.
        val origin = basis(0.0, 0.0) ?: return emptyList()
        val uAxis = basis(1.0, 0.0) ?: return emptyList()
        val vAxis = basis(0.0, 1.0) ?: return emptyList()
        // Maps a point as origin + x·(uAxis - origin) + y·(vAxis - origin).
        fun map(x: Double, y: Double): ResultFramePoint {
            return ResultFramePoint(
                origin.x + (uAxis.x - origin.x) * x + (vAxis.x - origin.x) * y,
                origin.y + (uAxis.y - origin.y) * x + (vAxis.y - origin.y) * y,
            )
        }
        val errorLimit = 1.0e-5
        // Each anchor must map to a finite point within 1e-5 of its known result-frame position,
        // or nothing is emitted.
        shared.all { id ->
            val local = source.getValue(id)
            val result = map(local.x, local.y)
            result.x.isFinite() && result.y.isFinite() && !(hypot(result.x - global.getValue(id).x, result.y - global.getValue(id).y) > errorLimit)
        }.ifFalse { return emptyList() }
        // Every marker point must also map to finite coordinates.
        draft.businessMarkers.all { marker -> marker.points.all { map(it.x.toDouble(), it.y.toDouble()).let { mapped -> mapped.x.isFinite() && mapped.y.isFinite() } } }
            .ifFalse { return emptyList() }
        return draft.businessMarkers.flatMap { marker -> entities(marker, REFERENCE_LAYER, 0.18) { map(it.x.toDouble(), it.y.toDouble()) } }
    }

    /**
     * Because this is inline, the lambda's return exits mappedReferenceEntities itself.
     */
    private inline fun Boolean.ifFalse(action: () -> Unit) {
        if (!this) action()
    }

    private fun entities(
        marker: BusinessMarker,
        layer: String,
        textHeight: Double,
        transform: (PPoint) -> ResultFramePoint,
    ): List<R2007Entity> {
        val points = marker.points.map(transform)
        // first() throws on an empty list, so each marker must have at least one point.
        val origin = points.first()
        val result = mutableListOf<R2007Entity>()
        if (marker.geometryType == "point") {
            // A point marker becomes a cross whose arms reach textHeight on each side.
            result += R2007Line(layer, origin.x - textHeight, origin.y, origin.x + textHeight, origin.y)
            result += R2007Line(layer, origin.x, origin.y - textHeight, origin.x, origin.y + textHeight)
        } else {
            result += R2007Polyline(
                layer = layer,
                vertices = points.map { R2007Vertex(it.x, it.y) },
                closed = marker.geometryType == "polygon",
            )
        }
        // The label is offset up and right of the first point by textHeight.
        result += R2007Text(layer, origin.x + textHeight, origin.y + textHeight, textHeight, marker.businessNumber)
        return result
    }
}
