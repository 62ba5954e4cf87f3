package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import com.selterio.anyfield.propertysurvey.geometry.ResultFaceGeometry
import com.selterio.anyfield.propertysurvey.geometry.ResultFramePoint
import com.selterio.anyfield.propertysurvey.geometry.StructureAnnotationLayout
import com.selterio.anyfield.propertysurvey.geometry.TopologyFace
import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.StructureAssignment
import kotlin.math.max

fun PropertySurveyView.drawMarkerActions(canvas: Canvas) {
    // Actions show only for the selected annotation, and only when it is a marker label.
    val marker = draft.annotations.firstOrNull { it.id == selectedMarkerId && isMarkerLabel(it.text) } ?: return
    val anchor = worldToScreen(marker.anchorX, marker.anchorY)
    val link = template.markerSurveyLink ?: return
    val actions = listOf("survey" to link.actionLabel)
    textPaint.textSize = uiTextSize(dp(12f))
    val gap = dp(4f)
    val itemWidths = actions.map { (_, label) -> max(dp(54f), textPaint.measureText(label) + dp(22f)) }
    val totalWidth = itemWidths.sum() + gap * (actions.size - 1)
    // The upper bound is raised to at least the lower bound, so coerceIn never gets an inverted
    // range (which would throw) when the row is wider than the canvas; the row then pins to the
    // left margin.
    var left = (anchor.x - totalWidth / 2f).coerceIn(canvasRect.left + dp(6f), (canvasRect.right - totalWidth - dp(6f)).coerceAtLeast(canvasRect.left + dp(6f)))
    val height = dp(31f)
    // Place the action row below the marker, or above it when it would run past the canvas bottom.
    val top = (anchor.y + dp(20f)).let { preferred ->
        if (preferred + height <= canvasRect.bottom - dp(6f)) preferred else anchor.y - height - dp(20f)
    }
    actions.forEachIndexed { index, (action, label) ->
        val rect = RectF(left, top, left + itemWidths[index], top + height)
        text(canvas, label, rect.centerX(), rect.centerY() + dp(4f), Color.BLACK, dp(11f), true, center = true)
        line(canvas, rect.left + dp(5f), rect.bottom, rect.right - dp(5f), rect.bottom, Color.BLACK, dp(1f))
        markerActionHits += PropertySurveyView.MarkerActionHit(rect, action)
        left = rect.right + gap
    }
}

fun PropertySurveyView.structureDisplayAnchors(): Map<String, PointF> {
    return StructureAnnotationLayout.canvasAnchors(draft).mapValues { (_, point) ->
        worldToScreen(point.x.toFloat(), point.y.toFloat())
    }
}

fun PropertySurveyView.structureLabel(structure: StructureAssignment): String {
    val rawLabel = structure.rawText.ifBlank {
        // Floor "1" is left out: code "A" with floor "3" gives "A3", with floor "1" gives "A".
        val floorSuffix = structure.floorText.takeUnless { it == "1" }.orEmpty()
        "${structure.standardCode}${floorSuffix}"
    }
    return rawLabel
}

fun PropertySurveyView.faceContains(face: TopologyFace, x: Float, y: Float): Boolean {
    val polygon = ResultFaceGeometry.canvasBoundaryPoints(face)
    // Fewer than three points cannot enclose an area, so this returns false.
    return polygon.size >= 3 && ResultFaceGeometry.contains(polygon, ResultFramePoint(x.toDouble(), y.toDouble()))
}

fun PropertySurveyView.nearestPointOnFaceBoundary(face: TopologyFace, source: PointF): PointF {
    val polygon = ResultFaceGeometry.canvasBoundaryPoints(face)
    // With no boundary, the source point is returned unchanged.
    if (polygon.isEmpty()) return source
    // The source is a screen point, converted to world space to match the boundary, and the result
    // is converted back to screen.
    val worldSource = screenToWorld(source.x, source.y)
    val limit = ResultFaceGeometry.nearestBoundaryPoint(polygon, ResultFramePoint(worldSource.x.toDouble(), worldSource.y.toDouble()))
    return worldToScreen(limit.x.toFloat(), limit.y.toFloat())
}

fun PropertySurveyView.drawEdge(canvas: Canvas, edge: DraftEdge) {
    val start = node(edge.startNodeId) ?: return
    val end = node(edge.endNodeId) ?: return
    val startPoint = worldToScreen(start.x, start.y)
    val endPoint = worldToScreen(end.x, end.y)
    paint.style = Paint.Style.STROKE
    // This highlight lapses on its own once the clock passes inputTargetHighlightUntil.
    val inputHighlighted = edge.id == inputTargetEdgeId && System.currentTimeMillis() < inputTargetHighlightUntil
    val dimensionHighlighted = edge.id in dimensionPreviewEdgeIds
    val sketchSelected = tool == PropertySurveyView.Tool.SKETCH && edge.id in sketchSelectedEdgeIds
    val previewSelected = edge.id == previewTargetEdgeId
    val gestureTarget = edge.id in gestureTargetEdgeIds && gestureFlashOn()
    paint.strokeWidth = dp(
        when {
            inputHighlighted || dimensionHighlighted || sketchSelected || gestureTarget -> 4.2f
            previewSelected -> 3.25f
            else -> 2.35f
        }
    )
    // The gesture flash colour wins over the selection colour when both apply.
    paint.color = when {
        gestureTarget -> Color.rgb(202, 48, 45)
        inputHighlighted || dimensionHighlighted || sketchSelected || previewSelected -> selectionColor
        else -> lineColor
    }
    // Only plain edges keep the dashed style; any highlight or selection draws solid so the state
    // reads clearly.
    paint.pathEffect = if (edge.lineStyle == "dashed" && !inputHighlighted && !dimensionHighlighted && !sketchSelected && !gestureTarget && !previewSelected) {
        DashPathEffect(floatArrayOf(dp(8f), dp(5f)), 0f)
    } else {
        null
    }
    // An arc needs both control coordinates; if either is missing the edge falls back to a
    // straight line.
    if (edge.kind == EdgeKind.ARC && edge.controlX != null && edge.controlY != null) {
        val control = worldToScreen(edge.controlX!!, edge.controlY!!)
        path.reset()
        path.moveTo(startPoint.x, startPoint.y)
        path.quadTo(control.x, control.y, endPoint.x, endPoint.y)
        canvas.drawPath(path, paint)
    } else {
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint)
    }
    // The paint is shared, so the dash effect is cleared here or the next thing drawn with it
    // would also be dashed.
    paint.pathEffect = null
}

fun PropertySurveyView.drawRelations(canvas: Canvas) {
    draft.relations.forEach { relation ->
        val start = worldToScreen(relation.fromX, relation.fromY)
        val end = worldToScreen(relation.toX, relation.toY)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(if (relation.resolved) 1.4f else 1.8f)
        paint.color = if (relation.resolved) Color.argb(190, 55, 115, 96) else warning
        paint.pathEffect = DashPathEffect(floatArrayOf(dp(5f), dp(4f)), 0f)
        canvas.drawLine(start.x, start.y, end.x, end.y, paint)
        paint.pathEffect = null
        // While the flash lasts, both ends of every relation get a faint halo.
        if (System.currentTimeMillis() < relationFlashUntil) {
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(24, 0, 0, 0)
            canvas.drawCircle(start.x, start.y, dp(10f), paint)
            canvas.drawCircle(end.x, end.y, dp(10f), paint)
        }
    }
}
