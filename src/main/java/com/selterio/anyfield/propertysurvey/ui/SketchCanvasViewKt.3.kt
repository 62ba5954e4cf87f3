package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.selterio.anyfield.propertysurvey.geometry.Topology
import com.selterio.anyfield.propertysurvey.model.PPoint
import kotlin.math.max

internal fun PropertySurveyView.drawStructures(canvas: Canvas) {
    val faces = Topology.faces(draft).associateBy { it.id }
    // 该图层的显示坐标（点位/标签锚点）统一在这里解析。
    val displayAnchors = structureDisplayAnchors()
    draft.structures.forEach { structure ->
        val center = displayAnchors[structure.id] ?: worldToScreen(structure.anchorX, structure.anchorY)
        val label = structureLabel(structure)
        val parsed = parseStructure(structure.rawText)
        val face = structure.faceId?.let { faces[it] }
        val isFlashing = structure.id in gestureTargetStructureIds && gestureFlashOn()
        val isDragging = structure.id in draggingStructureIds
        val isSelected = structure.id in sketchSelectedStructureIds
        // faceContains tests in world coordinates, so the resolved screen anchor is mapped back
        // first.
        val faceWorldCenter = screenToWorld(center.x, center.y)
        // Label sits outside its face: draw a dashed connector to the nearest face edge.
        if (face != null && !faceContains(face, faceWorldCenter.x, faceWorldCenter.y)) {
            val edgePoint = nearestPointOnFaceBoundary(face, center)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(1.25f)
            paint.color = if (isFlashing || isDragging || isSelected) {
                selectionColor
            } else {
                Color.BLACK
            }
            // The paint is shared, so the dash effect is cleared straight after this line.
            // Otherwise later strokes would also be dashed.
            paint.pathEffect = DashPathEffect(floatArrayOf(dp(5f), dp(3f)), 0f)
            canvas.drawLine(center.x, center.y, edgePoint.x, edgePoint.y, paint)
            paint.pathEffect = null
        }
        // Usable label width is the face's horizontal span on screen minus 10dp, floored at 38dp.
        // With no face it is 150dp. For example, nodes spanning 100 to 300 px at density 1 give
        // 190.
        val availableLabelWidth = face?.nodes
            ?.map { worldToScreen(it.x, it.y).x }
            ?.let {
                (it.maxOrNull()!! - it.minOrNull()!! - dp(10f))
                    .coerceAtLeast(dp(38f))
            }
            ?: dp(150f)
        // Leave 14dp of badge padding, but never go below 24dp. The returned layout always holds
        // the label as a single line.
        val layout = structureLabelLayout(
            label = label,
            maximumWidth = (availableLabelWidth - dp(14f)).coerceAtLeast(dp(24f)),
        )
        val badgeHalfWidth = ((layout.width + dp(14f)) / 2f).coerceAtLeast(dp(19f))
        val badgeHalfHeight = (layout.height / 2f + dp(4f)).coerceAtLeast(dp(10f))
        val badge = RectF(
            center.x - badgeHalfWidth,
            center.y - badgeHalfHeight,
            center.x + badgeHalfWidth,
            center.y + badgeHalfHeight,
        )
        // A parse issue outranks highlighting. A label shows black only when confirmed and
        // attached to a face, and falls back to the warning colour otherwise.
        val labelColor = when {
            parsed.issue != null -> Color.rgb(190, 62, 58)
            isFlashing || isDragging || isSelected -> selectionColor
            structure.confirmed && structure.faceId != null -> Color.BLACK
            else -> warning
        }
        // Highlighted labels draw 16% larger. The layout was measured at the base size.
        val fontSize = layout.textSize * if (isFlashing || isDragging || isSelected) 1.16f else 1f
        val effectiveTextSize = drawingFontSize(fontSize)
        val lineGap = effectiveTextSize * 1.12f
        // Centre the stack of lines vertically, then drop the baseline by 0.34 of the text size so
        // the glyphs sit visually centred. For one line at size 20, the baseline is center.y +
        // 6.8.
        val lineY = center.y - lineGap * (layout.lines.size - 1) / 2f + effectiveTextSize * 0.34f
        layout.lines.forEachIndexed { index, line ->
            drawingText(
                canvas = canvas,
                value = line,
                x = center.x,
                y = lineY + index * lineGap,
                color = labelColor,
                size = fontSize,
                bold = true,
                center = true,
            )
        }
    }
}

internal fun PropertySurveyView.structureLabelLayout(
    label: String,
    maximumWidth: Float,
): PropertySurveyView.StructureLabelLayout {
    textPaint.typeface = Typeface.create("sans", Typeface.BOLD)
    val size = dp(15f)
    val effectiveTextSize = drawingFontSize(size)
    textPaint.textSize = effectiveTextSize
    val lines = listOf(label)
    val width = lines.maxOf { textPaint.measureText(it) }
    return PropertySurveyView.StructureLabelLayout(
        lines = lines,
        textSize = size,
        width = width,
        height = effectiveTextSize * 1.12f,
    )
}

internal fun PropertySurveyView.drawAnnotations(canvas: Canvas) {
    // Only annotations matching MARKER_LABEL_PATTERN are drawn as markers.
    draft.annotations.filter { isMarkerLabel(it.text) }.forEach { annotation ->
        val center = worldToScreen(annotation.anchorX, annotation.anchorY)
        val isFlashing = annotation.id in gestureTargetAnnotationIds && gestureFlashOn()
        val isSelected = annotation.id == selectedMarkerId
        textPaint.textSize = drawingFontSize(dp(11f))
        textPaint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        val markerRadius = drawingScreenLength(dp(10f))
        // The half-width is never below the radius, so short labels give a circle and longer ones
        // a pill with fully rounded ends.
        val halfW = max(markerRadius, (textPaint.measureText(annotation.text) + drawingScreenLength(dp(10f))) / 2f)
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawRoundRect(
            center.x - halfW,
            center.y - markerRadius,
            center.x + halfW,
            center.y + markerRadius,
            markerRadius,
            markerRadius,
            paint,
        )
        // The outline is stroked after the white fill so it stays on top.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = if (isFlashing || isSelected) dp(2.4f) else dp(1.5f)
        paint.color = when {
            isFlashing -> Color.rgb(202, 48, 45)
            isSelected -> selectionColor
            else -> Color.BLACK
        }
        canvas.drawRoundRect(center.x - halfW, center.y - markerRadius, center.x + halfW, center.y + markerRadius, markerRadius, markerRadius, paint)
        // The text reuses the outline colour, so it must follow the colour choice above.
        drawingText(
            canvas = canvas,
            value = annotation.text,
            x = center.x,
            y = center.y + drawingScreenLength(dp(4f)),
            color = paint.color,
            size = dp(11f),
            bold = true,
            center = true,
        )
    }
    pendingMarkerPoint?.let { point ->
        val center = worldToScreen(point.x, point.y)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.4f)
        paint.color = Color.BLACK
        canvas.drawCircle(center.x, center.y, dp(5.5f), paint)
    }
    drawMarkerActions(canvas)
}

internal fun PropertySurveyView.isMarkerLabel(value: String): Boolean {
    return PropertySurveyView.MARKER_LABEL_PATTERN.matches(value)
}

internal fun PropertySurveyView.drawBusinessMarkers(canvas: Canvas) {
    val color = Color.rgb(65, 105, 132)
    draft.businessMarkers.forEach { marker ->
        drawBusinessMarkersGeometry(canvas, color, marker.points, marker.geometryType, marker.businessNumber)
    }
    if (businessMarkerDrafts.isNotEmpty()) {
        // The capture distance in dp is divided by worldScale to get a world-unit tolerance. If
        // assembly throws, each draft is drawn separately and only the first carries the number.
        val assembled = runCatching {
            BusinessMarkerPolicy.assembleDraftGeometry(businessMarkerDrafts, dp(nodeStartCaptureDp()) / worldScale)
        }.getOrNull()
        if (assembled != null) {
            drawBusinessMarkersGeometry(canvas, color, assembled.points, assembled.type, businessMarkerNumber)
        } else {
            businessMarkerDrafts.forEachIndexed { index, drafted ->
                drawBusinessMarkersGeometry(
                    canvas = canvas,
                    color = color,
                    points = drafted.points,
                    geometryType = drafted.type,
                    label = if (index == 0) businessMarkerNumber else "",
                )
            }
        }
    }
}

private fun PropertySurveyView.drawBusinessMarkersGeometry(
    canvas: Canvas,
    color: Int,
    points: List<PPoint>,
    geometryType: String,
    label: String,
) {
    // An empty point list draws nothing.
    if (points.isEmpty()) return
    val screenPoints = points.map { worldToScreen(it.x, it.y) }
    paint.style = Paint.Style.STROKE
    paint.color = color
    paint.strokeWidth = dp(1.8f)
    paint.pathEffect = DashPathEffect(floatArrayOf(dp(6f), dp(4f)), 0f)
    val path = Path().apply {
        moveTo(screenPoints.first().x, screenPoints.first().y)
        screenPoints.drop(1).forEach { point -> lineTo(point.x, point.y) }
        // Close the path only with at least three vertices.
        if (geometryType == "polygon" && screenPoints.size >= 3) {
            close()
        }
    }
    // Point geometry has no path and is drawn as a circle only.
    if (geometryType != "point") {
        canvas.drawPath(path, paint)
    }
    // Cleared before the vertex circles so they are solid strokes.
    paint.pathEffect = null
    val first = screenPoints.first()
    when (geometryType) {
        "point" -> canvas.drawCircle(first.x, first.y, dp(7f), paint)
        "line" -> listOf(first, screenPoints.last()).distinct().forEach { point ->
            canvas.drawCircle(point.x, point.y, dp(3.5f), paint)
        }
        "polygon" -> canvas.drawCircle(first.x, first.y, dp(3.5f), paint)
    }
    val labelAnchor = screenPoints.first()
    if (label.isNotBlank()) {
        text(
            canvas = canvas,
            value = label,
            x = labelAnchor.x + dp(10f),
            y = labelAnchor.y - dp(9f),
            color = color,
            size = dp(12f),
            bold = true,
        )
    }
}
