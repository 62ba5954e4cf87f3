/*
 * Renders the survey sketch as extension functions on PropertySurveyView: toolbar icons, plus the
 * drawing paper built from fixed layers clipped to canvasRect. Every helper shares the view's
 * paint, textPaint and path objects, so each one sets style, colour, width and path effect before
 * it draws, and the call order decides which layer ends up on top. Draft geometry is stored in
 * world units and converted with worldToScreen. draft.solveRecord drives face tints, dimension
 * labels and settlement markers, and some of these check showSettlementFeedback first. Some
 * helpers also fill hit-test state while drawing, namely strokeChoiceHits and
 * measurementDisplayAnchors.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.selterio.anyfield.propertysurvey.geometry.ResultDimensionFace
import com.selterio.anyfield.propertysurvey.geometry.ResultDimensionLabel
import com.selterio.anyfield.propertysurvey.geometry.ResultDimensionLayout
import com.selterio.anyfield.propertysurvey.geometry.ResultFaceGeometry
import com.selterio.anyfield.propertysurvey.geometry.ResultFaceSegment
import com.selterio.anyfield.propertysurvey.geometry.ResultFrameLayoutEngine
import com.selterio.anyfield.propertysurvey.geometry.ResultFramePoint
import com.selterio.anyfield.propertysurvey.geometry.SmartStrokeInterpreter
import com.selterio.anyfield.propertysurvey.geometry.SolveFeedbackPolicy
import com.selterio.anyfield.propertysurvey.geometry.Topology
import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.PPoint
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import kotlin.math.hypot
import kotlin.math.max

/**
 * Draws a small vector icon centred on (cx, cy) for the given id; an id that matches no branch
 * draws nothing. The paint is first reset to a 1.7 dp stroke with no path effect, because earlier
 * drawing may have left a dash or a fill style on the shared paint. Some branches switch to FILL,
 * and the paint keeps that state when the function returns.
 */
fun PropertySurveyView.drawToolIcon(canvas: Canvas, id: String, cx: Float, cy: Float, color: Int) {
    paint.style = Paint.Style.STROKE
    paint.color = color
    paint.strokeWidth = dp(1.7f)
    paint.pathEffect = null
    when (id) {
        "tool_auxiliary" -> {
            // Dash pattern is 4 dp on, 3 dp off. It is cleared before the end dots so they draw
            // solid.
            paint.pathEffect = DashPathEffect(floatArrayOf(dp(4f), dp(3f)), 0f)
            canvas.drawLine(cx - dp(11f), cy + dp(6f), cx + dp(11f), cy - dp(6f), paint)
            paint.pathEffect = null
            paint.style = Paint.Style.FILL
            canvas.drawCircle(cx - dp(11f), cy + dp(6f), dp(1.7f), paint)
            canvas.drawCircle(cx + dp(11f), cy - dp(6f), dp(1.7f), paint)
        }
        "tool_dimension" -> {
            // A 24 dp horizontal line with 12 dp tall ticks at both ends.
            canvas.drawLine(cx - dp(12f), cy, cx + dp(12f), cy, paint)
            canvas.drawLine(cx - dp(12f), cy - dp(6f), cx - dp(12f), cy + dp(6f), paint)
            canvas.drawLine(cx + dp(12f), cy - dp(6f), cx + dp(12f), cy + dp(6f), paint)
        }
        "marker_point" -> {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(cx, cy, dp(4f), paint)
        }
        "marker_line" -> {
            canvas.drawLine(cx - dp(10f), cy + dp(6f), cx + dp(10f), cy - dp(6f), paint)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(cx - dp(10f), cy + dp(6f), dp(2.2f), paint)
            canvas.drawCircle(cx + dp(10f), cy - dp(6f), dp(2.2f), paint)
        }
        "marker_polygon" -> {
            // The shared path must be reset, or contours from earlier drawing would be drawn
            // again. The triangle's apex is 9 dp above centre and its base is 7 dp below.
            path.reset()
            path.moveTo(cx, cy - dp(9f)); path.lineTo(cx + dp(10f), cy + dp(7f)); path.lineTo(cx - dp(10f), cy + dp(7f)); path.close()
            canvas.drawPath(path, paint)
        }
        "fit", "fit_canvas" -> {
            // Four corner brackets around the icon centre
            val m = dp(9f); val l = dp(7f); val c = dp(5f)
            // m is the half-width, l the half-height and c the arm length. Each moveTo starts a
            // separate L shape, so the four corners stay unconnected. The top-left corner, for
            // example, runs from (cx−4 dp, cy−7 dp) to (cx−9 dp, cy−7 dp) and then down to (cx−9
            // dp, cy−2 dp).
            path.reset()
            path.moveTo(cx - m + c, cy - l); path.lineTo(cx - m, cy - l); path.lineTo(cx - m, cy - l + c)
            path.moveTo(cx + m - c, cy - l); path.lineTo(cx + m, cy - l); path.lineTo(cx + m, cy - l + c)
            path.moveTo(cx - m, cy + l - c); path.lineTo(cx - m, cy + l); path.lineTo(cx - m + c, cy + l)
            path.moveTo(cx + m, cy + l - c); path.lineTo(cx + m, cy + l); path.lineTo(cx + m - c, cy + l)
            canvas.drawPath(path, paint)
        }
        "undo" -> {
            // Two short strokes form an arrowhead at (cx−10 dp, cy−1 dp). A cubic curve then
            // sweeps right and down from beside it to form the return arc.
            path.reset(); path.moveTo(cx - dp(10f), cy - dp(1f)); path.lineTo(cx - dp(4f), cy - dp(7f))
            path.moveTo(cx - dp(10f), cy - dp(1f)); path.lineTo(cx - dp(3f), cy + dp(4f))
            path.moveTo(cx - dp(9f), cy - dp(1f)); path.cubicTo(cx + dp(8f), cy - dp(8f), cx + dp(10f), cy + dp(3f), cx + dp(6f), cy + dp(7f))
            canvas.drawPath(path, paint)
        }
        "redo" -> {
            // Mirror image of the undo icon: every x offset is negated and every y offset is kept.
            path.reset(); path.moveTo(cx + dp(10f), cy - dp(1f)); path.lineTo(cx + dp(4f), cy - dp(7f))
            path.moveTo(cx + dp(10f), cy - dp(1f)); path.lineTo(cx + dp(3f), cy + dp(4f))
            path.moveTo(cx + dp(9f), cy - dp(1f)); path.cubicTo(cx - dp(8f), cy - dp(8f), cx - dp(10f), cy + dp(3f), cx - dp(6f), cy + dp(7f))
            canvas.drawPath(path, paint)
        }
        "tool_eraser" -> {
            // The rotation pivots on the icon centre, so the tilted body stays centred.
            // save/restore stops the −34° rotation from affecting anything drawn later.
            canvas.save()
            canvas.rotate(-34f, cx, cy)
            canvas.drawRoundRect(cx - dp(8f), cy - dp(6f), cx + dp(8f), cy + dp(6f), dp(2f), dp(2f), paint)
            // A vertical band 2 dp right of centre divides the rotated eraser body.
            canvas.drawLine(cx + dp(2f), cy - dp(6f), cx + dp(2f), cy + dp(6f), paint)
            canvas.restore()
        }
        "settle" -> {
            canvas.drawCircle(cx, cy, dp(10f), paint)
            // A check mark drawn inside the 10 dp circle.
            path.reset(); path.moveTo(cx - dp(5f), cy); path.lineTo(cx - dp(1f), cy + dp(4f)); path.lineTo(cx + dp(6f), cy - dp(5f))
            canvas.drawPath(path, paint)
        }
        "tool_marker" -> {
            canvas.drawCircle(cx, cy, dp(10f), paint)
            // The baseline sits 4 dp below centre, so the glyph looks vertically centred in the
            // circle.
            text(canvas, "1", cx, cy + dp(4f), color, dp(10f), bold = true, center = true)
        }
        "tool_structure" -> {
            canvas.drawRect(cx - dp(10f), cy - dp(8f), cx + dp(10f), cy + dp(8f), paint)
            text(canvas, "C", cx, cy + dp(4f), color, dp(9f), bold = true, center = true)
        }
        "paper_more" -> {
            paint.style = Paint.Style.FILL
            // Three filled dots at −8, 0 and +8 dp from the centre.
            listOf(-8f, 0f, 8f).forEach { offset -> canvas.drawCircle(cx + dp(offset), cy, dp(1.8f), paint) }
        }
    }
}

/**
 * The layers go back to front: paper and grid, face fills, auxiliary lines, edges, angle marks and
 * relations, inks, markers and labels, previews, nodes, and last the settlement markers and the
 * pending stroke menu, so the menu covers everything else. The clip is set inside save/restore, so
 * it ends when the function returns.
 */
fun PropertySurveyView.drawDrawingPaper(canvas: Canvas) {
    canvas.save()
    canvas.clipRect(canvasRect)
    fill(canvas, canvasRect, paper)
    drawGrid(canvas)
    drawClosedFaces(canvas)
    drawAuxiliaryMeasurements(canvas)
    draft.edges.forEach { edge -> drawEdge(canvas, edge) }
    drawCornerAngleMarks(canvas)
    drawRelations(canvas)
    // Only inks whose region is "drawing" are painted. activeInk, when set, is drawn after them.
    draft.inks.filter { it.region == "drawing" }.forEach { drawWorldStroke(canvas, it) }
    activeInk?.let { drawWorldStroke(canvas, it) }
    drawAnnotations(canvas)
    drawBusinessMarkers(canvas)
    drawMeasurements(canvas)
    drawSolvedFaceDimensions(canvas)
    drawStructures(canvas)
    drawSmartAnglePreview(canvas)
    drawLinePreview(canvas)
    drawNodes(canvas)
    drawSettlementMarkers(canvas)
    drawPendingStrokeChoice(canvas)
    canvas.restore()
}

// Drawing helpers for the sketch canvas: the pending stroke choice, the grid,
// and the closed room faces.
fun PropertySurveyView.drawPendingStrokeChoice(canvas: Canvas) {
    // Returns without drawing when there is no pending choice. It also returns after drawing the
    // stroke when the stroke has no points, because the button row has no anchor then.
    val choice = pendingStrokeChoice ?: return
    drawWorldStroke(canvas, choice.stroke)
    val anchor = choice.stroke.points.lastOrNull()?.let { worldToScreen(it.x, it.y) } ?: return
    // labels keep the same order as choice.options, so a button index maps straight back to its
    // option. The null option is the cancel entry.
    val labels = choice.options.map { kind ->
        when (kind) {
            SmartStrokeInterpreter.StrokeKind.LINE -> "直线"
            SmartStrokeInterpreter.StrokeKind.ARC -> "弧线"
            SmartStrokeInterpreter.StrokeKind.POLYLINE -> "折线"
            SmartStrokeInterpreter.StrokeKind.CIRCLE -> "圆形"
            null -> "取消"
        }
    }
    val itemWidth = dp(54f)
    val itemHeight = dp(30f)
    val gap = dp(4f)
    // With three options, totalWidth = 3 × 54 + 2 × 4 = 170 dp.
    val totalWidth = itemWidth * labels.size + gap * (labels.size - 1)
    val left = (anchor.x - totalWidth / 2f).coerceIn(canvasRect.left + dp(6f), canvasRect.right - totalWidth - dp(6f))
    // The below-or-above choice is then floored at 6 dp under the canvas top, so the row never
    // starts above the paper.
    val preferredTop = anchor.y + dp(12f)
    // Show the choices below the stroke end, or above it when they would not fit.
    val top = (if (preferredTop + itemHeight <= canvasRect.bottom - dp(6f)) {
        preferredTop
    } else {
        anchor.y - itemHeight - dp(12f)
    }).coerceAtLeast(canvasRect.top + dp(6f))
    labels.forEachIndexed { index, label ->
        val rect = RectF(left + index * (itemWidth + gap), top, left + index * (itemWidth + gap) + itemWidth, top + itemHeight)
        // Each button has only an underline. From the second button on, a thin divider sits in the
        // middle of the gap and is inset 7 dp at the top and bottom.
        line(canvas, rect.left, rect.bottom, rect.right, rect.bottom, Color.BLACK, dp(1f))
        if (index > 0) {
            line(canvas, rect.left - gap / 2f, rect.top + dp(7f), rect.left - gap / 2f, rect.bottom - dp(7f), uiHairlineColor, dp(0.6f))
        }
        text(canvas, label, rect.centerX(), rect.centerY() + dp(4f), Color.BLACK, dp(11f), bold = true, center = true)
        // Each button's rectangle is stored with its option in strokeChoiceHits, in the same order
        // the buttons are drawn.
        strokeChoiceHits += PropertySurveyView.StrokeChoiceHit(rect, choice.options[index])
    }
}

fun PropertySurveyView.drawGrid(canvas: Canvas) {
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = dp(0.55f)
    paint.color = Color.rgb(226, 230, 226)
    // worldScale is clamped to 0.5–2 here, so the grid spacing stays between 16 and 64 dp however
    // far the view is zoomed.
    val spacing = dp(32f) * worldScale.coerceIn(0.5f, 2f)
    // Kotlin's % keeps the sign of the dividend. Adding spacing and taking % again gives a
    // non-negative offset, so the lines stay aligned with the world origin. Example: spacing 32
    // and an origin 10 px left of the canvas give (−10 % 32 + 32) % 32 = 22, so the first line is
    // at left + 22.
    var x = canvasRect.left + ((worldOriginX - canvasRect.left) % spacing + spacing) % spacing
    while (x < canvasRect.right) {
        canvas.drawLine(x, canvasRect.top, x, canvasRect.bottom, paint)
        x += spacing
    }
    var y = canvasRect.top + ((worldOriginY - canvasRect.top) % spacing + spacing) % spacing
    while (y < canvasRect.bottom) {
        canvas.drawLine(canvasRect.left, y, canvasRect.right, y, paint)
        y += spacing
    }
}

/**
 * Fills every closed face from Topology.faces with a tint that reflects its state. Solve results
 * per face are looked up only when settlement feedback is shown; otherwise no face gets the solved
 * tint.
 */
fun PropertySurveyView.drawClosedFaces(canvas: Canvas) {
    val faces = Topology.faces(draft)
    val faceResults = if (showSettlementFeedback) {
        draft.solveRecord?.faces?.associateBy { it.faceId } ?: emptyMap()
    } else {
        emptyMap()
    }
    faces.forEachIndexed { index, face ->
        if (face.nodes.size < 2) return@forEachIndexed
        path.reset()
        val start = worldToScreen(face.nodes.first().x, face.nodes.first().y)
        path.moveTo(start.x, start.y)
        // Step i draws from node i to node (i+1) mod n, so the last step returns to the first
        // node. Edge i is used for that step. An ARC edge with both control coordinates becomes a
        // quadratic curve; a missing edge or any other edge becomes a straight line.
        face.nodes.indices.forEach { nodeIndex ->
            val node = face.nodes[(nodeIndex + 1) % face.nodes.size]
            val screenNode = worldToScreen(node.x, node.y)
            val edge = face.edges.getOrNull(nodeIndex)
            val controlX = edge?.controlX
            val controlY = edge?.controlY
            if (edge?.kind == EdgeKind.ARC && controlX != null && controlY != null) {
                val control = worldToScreen(controlX, controlY)
                path.quadTo(control.x, control.y, screenNode.x, screenNode.y)
            } else {
                path.lineTo(screenNode.x, screenNode.y)
            }
        }
        path.close()
        paint.style = Paint.Style.FILL
        // The flash and highlight states are time windows checked against the clock each time the
        // face is drawn.
        val closeFlash = System.currentTimeMillis() < closeFlashUntil
        val inputTargetHighlight = face.id == inputTargetFaceId && System.currentTimeMillis() < inputTargetHighlightUntil
        val selectedFace = face.id == selectedSketchFaceId
        val gestureTargetFace = face.id in gestureTargetFaceIds && gestureFlashOn()
        val areaResult = faceResults[face.id]
        // Issues are matched to faces by a text prefix built from the face's 1-based position in
        // the Topology.faces order, so the face at index 0 matches issues that begin with "房屋面
        // 1：". An issue containing "冲突" or "超过" marks an area conflict.
        val areaPrefix = "房屋面 ${index + 1}："
        val settlementFeedback = if (showSettlementFeedback) draft.solveRecord?.issues?.firstOrNull { it.startsWith(areaPrefix) } else null
        val areaConflict = settlementFeedback?.contains("冲突") == true || settlementFeedback?.contains("超过") == true
        // Tint priority is highlight, then conflict (red), then other feedback (amber), then a
        // solved result (green), and otherwise no fill. Alpha values of 13–48 out of 255 keep the
        // grid visible through the fill.
        paint.color = when {
            gestureTargetFace || inputTargetHighlight || selectedFace || closeFlash -> Color.argb(48, 0, 112, 132)
            areaConflict -> Color.argb(26, 207, 68, 62)
            settlementFeedback != null -> Color.argb(22, 219, 145, 31)
            areaResult != null -> Color.argb(13, 29, 201, 129)
            else -> Color.TRANSPARENT
        }
        canvas.drawPath(path, paint)
        // Only the selected face and the input-target face get the 4.2 dp outline. Gesture targets
        // and the close flash change only the fill.
        if (inputTargetHighlight || selectedFace) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(4.2f)
            paint.color = selectionColor
            canvas.drawPath(path, paint)
        }
    }
}

/**
 * For each structure, draws its label at a screen centre taken from structureDisplayAnchors, or
 * from the structure's own anchor when that map has no entry. When the centre lies outside the
 * linked face, a dashed connector to the face boundary is drawn first.
 */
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
        // The screen centre is converted back to world units so it can be tested against the face.
        val faceWorldCenter = screenToWorld(center.x, center.y)
        // Label sits outside its face: draw a dashed connector to the nearest face edge.
        if (face != null && !faceContains(face, faceWorldCenter.x, faceWorldCenter.y)) {
            val edgePoint = nearestPointOnFaceBoundary(face, center)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(1.25f)
            // The connector uses the selection colour while the structure is flashing, being
            // dragged or selected, and black otherwise.
            paint.color = if (isFlashing || isDragging || isSelected) {
                selectionColor
            } else {
                Color.BLACK
            }
            paint.pathEffect = DashPathEffect(floatArrayOf(dp(5f), dp(3f)), 0f)
            canvas.drawLine(center.x, center.y, edgePoint.x, edgePoint.y, paint)
            paint.pathEffect = null
        }
        // The label can use the face's on-screen horizontal span minus 10 dp, with a floor of 38
        // dp; a structure without a face gets 150 dp. Example: a 200 dp span gives 190 dp, and the
        // layout then receives a maximum width of 176 dp.
        val availableLabelWidth = face?.nodes
            ?.map { worldToScreen(it.x, it.y).x }
            ?.let {
                (it.maxOrNull()!! - it.minOrNull()!! - dp(10f))
                    .coerceAtLeast(dp(38f))
            }
            ?: dp(150f)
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
        // Colour priority is a parse issue (red), then a highlight, then black for a confirmed
        // structure attached to a face, and otherwise the warning colour.
        val labelColor = when {
            parsed.issue != null -> Color.rgb(190, 62, 58)
            isFlashing || isDragging || isSelected -> selectionColor
            structure.confirmed && structure.faceId != null -> Color.BLACK
            else -> warning
        }
        val fontSize = layout.textSize * if (isFlashing || isDragging || isSelected) 1.16f else 1f
        val effectiveTextSize = drawingFontSize(fontSize)
        val lineGap = effectiveTextSize * 1.12f
        // The first line is moved up by half the total line spacing, and 0.34 × the text size
        // lowers the baseline so the text sits centred on the point. structureLabelLayout always
        // returns a single line, so this gives center.y + 0.34 × size.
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

/**
 * Builds a one-line layout at a 15 dp base size. The width is measured and the height is computed
 * at the drawingFontSize-adjusted size, while textSize returns the unadjusted base. The function
 * also leaves textPaint with a bold typeface and that size.
 */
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
    // Only annotations whose text matches MARKER_LABEL_PATTERN are drawn, each as a rounded marker
    // badge.
    draft.annotations.filter { isMarkerLabel(it.text) }.forEach { annotation ->
        val center = worldToScreen(annotation.anchorX, annotation.anchorY)
        val isFlashing = annotation.id in gestureTargetAnnotationIds && gestureFlashOn()
        val isSelected = annotation.id == selectedMarkerId
        textPaint.textSize = drawingFontSize(dp(11f))
        textPaint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        val markerRadius = drawingScreenLength(dp(10f))
        // The half-width is never less than the radius, so a short label gives a circle, because
        // the corner radius equals the half-height. Longer text widens the badge into a pill.
        // Example: radius 10 and text width 30 give halfW = (30 + 10) / 2 = 20.
        val halfW = max(markerRadius, (textPaint.measureText(annotation.text) + drawingScreenLength(dp(10f))) / 2f)
        // A white fill is drawn before the outline, so grid and edge lines do not show through the
        // label.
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
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = if (isFlashing || isSelected) dp(2.4f) else dp(1.5f)
        paint.color = when {
            isFlashing -> Color.rgb(202, 48, 45)
            isSelected -> selectionColor
            else -> Color.BLACK
        }
        canvas.drawRoundRect(center.x - halfW, center.y - markerRadius, center.x + halfW, center.y + markerRadius, markerRadius, markerRadius, paint)
        // The text reuses the colour just chosen for the outline, so flashing and selection tint
        // the label as well.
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
    // A pending marker point, when set, is drawn as an open 5.5 dp ring.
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

/**
 * Draws saved business markers, then the drafts being assembled. The capture distance is converted
 * from screen to world units by dividing by worldScale. If assembly throws, runCatching yields
 * null and each draft is drawn separately, with the number label only on the first.
 */
internal fun PropertySurveyView.drawBusinessMarkers(canvas: Canvas) {
    val color = Color.rgb(65, 105, 132)
    draft.businessMarkers.forEach { marker ->
        drawBusinessMarkersGeometry(canvas, color, marker.points, marker.geometryType, marker.businessNumber)
    }
    if (businessMarkerDrafts.isNotEmpty()) {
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

/**
 * Draws the points as a dashed path, closing it for a polygon with at least three points; for a
 * "point" the path is not drawn. The dash is then cleared, and the paint is still STROKE, so the
 * end markers come out as solid rings.
 */
private fun PropertySurveyView.drawBusinessMarkersGeometry(
    canvas: Canvas,
    color: Int,
    points: List<PPoint>,
    geometryType: String,
    label: String,
) {
    if (points.isEmpty()) return
    val screenPoints = points.map { worldToScreen(it.x, it.y) }
    paint.style = Paint.Style.STROKE
    paint.color = color
    paint.strokeWidth = dp(1.8f)
    paint.pathEffect = DashPathEffect(floatArrayOf(dp(6f), dp(4f)), 0f)
    // Uses its own Path, so the shared path is left untouched.
    val path = Path().apply {
        moveTo(screenPoints.first().x, screenPoints.first().y)
        screenPoints.drop(1).forEach { point -> lineTo(point.x, point.y) }
        if (geometryType == "polygon" && screenPoints.size >= 3) {
            close()
        }
    }
    if (geometryType != "point") {
        canvas.drawPath(path, paint)
    }
    paint.pathEffect = null
    val first = screenPoints.first()
    // A "point" gets a 7 dp ring. A "line" gets rings at both ends, and distinct() draws one ring
    // when the two ends compare equal. A "polygon" gets a ring only at its first point.
    when (geometryType) {
        "point" -> canvas.drawCircle(first.x, first.y, dp(7f), paint)
        "line" -> listOf(first, screenPoints.last()).distinct().forEach { point ->
            canvas.drawCircle(point.x, point.y, dp(3.5f), paint)
        }
        "polygon" -> canvas.drawCircle(first.x, first.y, dp(3.5f), paint)
    }
    // The label sits 10 dp right of and 9 dp above the first point. Blank labels, such as those
    // passed for later drafts, are skipped.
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

/**
 * Returns the node at the other end of edge from node, or null when node is not one of the edge's
 * endpoints.
 */
private fun oppositeNode(node: DraftNode, v: PropertySurveyView, edge: DraftEdge) = if (node.id == edge.startNodeId) v.node(edge.endNodeId) else if (node.id == edge.endNodeId) v.node(edge.startNodeId) else null

/**
 * Draws the measurement labels that no solved result label already shows. Adjusted values are used
 * only when the solve record's status is "solved". Review flags are applied only while settlement
 * feedback is shown.
 */
fun PropertySurveyView.drawMeasurements(canvas: Canvas) {
    val solved = draft.solveRecord?.takeIf { it.status == "solved" }
    // Maps a measurement id to its adopted value. If an id repeats, associate keeps the last
    // entry.
    val adoptedBySolve = solved?.measurementAdjustments.orEmpty()
        .associate { it.measurementId to it.adoptedMeters }
    // Edge adjustments from all solved faces are keyed by edge id. When two faces adjust the same
    // edge, the later face wins.
    val edgeAdjustmentsBySolve = solved?.faces.orEmpty().flatMap { it.edgeAdjustments }.associateBy { it.edgeId }
    val settlementReviewIds = if (showSettlementFeedback) {
        SolveFeedbackPolicy.measurementIdsNeedingReview(draft.solveRecord?.diagnostics.orEmpty())
    } else emptySet()
    val resultDimensionLabels = solved?.let { solvedDimensionLabels(it) }.orEmpty()
    val resultDimensionEdgeIds = resultDimensionLabels.flatMap { it.edgeIds }.toSet()
    // Measurements already shown by a solved result label are not drawn again.
    val labeledMeasurementIds = draft.measurements.filter { measurement ->
        when {
            // A single-edge segment is hidden when any result label covers its edge. An arc length
            // needs an equal, ordered edge list. A chain needs the same edge count and the same
            // set of edges.
            measurement.kind == "segment" && measurement.edgeIds.size == 1 ->
                measurement.edgeIds.single() in resultDimensionEdgeIds
            measurement.kind == "arc_length" ->
                resultDimensionLabels.any { it.edgeIds == measurement.edgeIds }
            measurement.kind == "chain" ->
                resultDimensionLabels.any { label ->
                    label.edgeIds.size == measurement.edgeIds.size &&
                        label.edgeIds.toSet() == measurement.edgeIds.toSet()
                }
            else -> false
        }
    }.map { it.id }.toSet()
    // Control measurements are never drawn. Chains sort first, and sortedBy is stable, so
    // single-edge labels draw on top of chain labels.
    draft.measurements
        .filter { it.kind != "control" && it.id !in labeledMeasurementIds }
        .sortedBy { if (it.kind == "chain") 0 else 1 }
        .forEach { measurement ->
            val anchor = measurementAnchor(measurement)
            val screenAnchor = worldToScreen(anchor.x, anchor.y)
            // The edge and its end nodes are found only for single-edge measurements; they set the
            // text rotation.
            val edge = measurement.edgeIds.singleOrNull()?.let { id -> draft.edges.firstOrNull { it.id == id } }
            val start = edge?.let { node(it.startNodeId) }
            val end = edge?.let { node(it.endNodeId) }
            // chainEdges becomes null when any edge id is missing from the draft, so the rotation
            // then falls back to 0.
            val chainEdges = if (measurement.kind == "chain") {
                measurement.edgeIds.mapNotNull { id -> draft.edges.firstOrNull { it.id == id } }
                    .takeIf { it.size == measurement.edgeIds.size }
            } else null
            val parallelChainDirection = if (chainEdges == null) null else chainPathMidpoint(chainEdges)
            // Text follows a single edge's direction when both end nodes exist, otherwise the
            // chain's direction, and otherwise stays horizontal.
            val rotation = when {
                start != null && end != null -> ResultDimensionLayout.canvasTextRotationDegrees((end.x - start.x).toDouble(), (end.y - start.y).toDouble())
                parallelChainDirection != null -> ResultDimensionLayout.canvasTextRotationDegrees(parallelChainDirection.unitX.toDouble(), parallelChainDirection.unitY.toDouble())
                else -> 0f
            }
            val flashing = measurement.id in gestureTargetMeasurementIds && gestureFlashOn()
            val reviewRecommended = measurement.id in settlementReviewIds
            val linked = measurement.id == inputTargetMeasurementId ||
                measurement.edgeIds.any { it == inputTargetEdgeId || it in sketchSelectedEdgeIds }
            val adjustment = measurement.edgeIds.singleOrNull()?.let { edgeAdjustmentsBySolve[it] }
            // A confirmed measurement with a value shows its formatted value; any other shows its
            // raw text.
            val confirmedKey = measurement.valueMeters
                ?.takeIf { measurement.confirmed }
                ?.let { formatLength(it) }
                ?: measurement.rawText
            // Chains prefer the solve's adopted value. Arc length and sagitta always show their
            // own value with a prefix. Any other kind prefers its edge's adjusted value. A
            // measurement flagged for review gets a full-width "！" appended.
            val text = when (measurement.kind) {
                "arc_length" -> "弧长 $confirmedKey"
                "arc_sagitta" -> "弧高 $confirmedKey"
                "chain" -> {
                    val adoptedKey = adoptedBySolve[measurement.id]?.let { formatLength(it) } ?: confirmedKey
                    SketchDimensionLabelPolicy.value("chain", adoptedKey)
                }
                else -> adjustment?.let { formatLength(it.adoptedMeters) } ?: confirmedKey
            } + if (reviewRecommended) "！" else ""
            val emphasizedForeground = flashing || reviewRecommended
            // Linked labels are scaled by 1.2, which takes precedence over the 1.08 used for
            // flashing or review.
            val labelSize = dimensionLabelTextSize() * when {
                linked -> 1.2f
                emphasizedForeground -> 1.08f
                else -> 1f
            }
            textPaint.textSize = drawingFontSize(labelSize)
            textPaint.typeface = Typeface.create(
                "sans-serif",
                if (linked || emphasizedForeground) Typeface.BOLD else Typeface.NORMAL,
            )
            // The screen anchor of each drawn measurement is recorded under its id. Entries are
            // only overwritten here, never removed.
            measurementDisplayAnchors[measurement.id] = screenAnchor
            // Red for flashing or review takes precedence over the linked selection colour,
            // although the size follows the linked rule.
            val foregroundColor = if (emphasizedForeground) Color.rgb(190, 48, 45)
                else if (linked) selectionColor else Color.BLACK
            canvas.save()
            canvas.rotate(rotation, screenAnchor.x, screenAnchor.y)
            drawingText(canvas, text, screenAnchor.x, screenAnchor.y, foregroundColor, size = labelSize, bold = linked || emphasizedForeground, center = true)
            canvas.restore()
        }
}

// Sketch canvas helpers: draw the dimension labels of solved faces, build those
// labels, normalise formal lengths and draw the settlement markers on edges that
// need attention.
internal fun PropertySurveyView.drawSolvedFaceDimensions(canvas: Canvas) {
    // Draws the result dimension labels only when the solve record's status is "solved". Each
    // label is mapped from the solved frame into the sketch by matching vertices on node ids, and
    // a label is skipped if its face or any mapped point cannot be resolved.
    val record = draft.solveRecord?.takeIf { it.status == "solved" } ?: return
    val topologyFaces = Topology.faces(draft).associateBy { it.id }
    solvedDimensionLabels(record).forEach { label ->
        val solvedFace = record.faces.firstOrNull { it.faceId == label.faceId } ?: return@forEach
        val topologyFace = topologyFaces[label.faceId] ?: return@forEach
        // Solved vertices, in metres, are keyed by their source node id. Topology nodes, in world
        // units, are keyed by their own id. Both maps share the same keys.
        val solvedPoints = solvedFace.vertices.associate {
            it.sourceNodeId to ResultFramePoint(it.xMeters, it.yMeters)
        }
        val topologyPoints = topologyFace.nodes.associate {
            it.id to ResultFramePoint(it.x.toDouble(), it.y.toDouble())
        }
        // Maps a point from the label's frame into the drawn sketch frame.
        fun mapPoint(point: ResultFramePoint): ResultFramePoint? = ResultFaceGeometry.mapPointBetweenVertexSets(
            topologyFace.nodes.map(DraftNode::id),
            solvedPoints,
            topologyPoints,
            point.x,
            point.y,
            true,
        )
        // If mapping the start, end or interior point returns null, this label is skipped.
        val start = mapPoint(label.segment.start) ?: return@forEach
        val end = mapPoint(label.segment.end) ?: return@forEach
        val interior = mapPoint(label.interior) ?: return@forEach
        // The label point is moved from the mapped segment toward the interior point by
        // dimensionLabelWorldOffset.
        val facePoint = ResultFaceGeometry.inwardDimensionPoint(
            ResultFaceSegment(label.segment.edgeId, start, end, label.segment.bulge),
            interior,
            dimensionLabelWorldOffset().toDouble(),
        )
        val p = worldToScreen(facePoint.x.toFloat(), facePoint.y.toFloat())
        val rotation = ResultDimensionLayout.canvasTextRotationDegrees(end.x - start.x, end.y - start.y)
        val measuredEdgeIds = label.edgeIds.toSet()
        // Finds the last confirmed measurement with a value that matches the label. A single edge
        // needs an equal edge list and the segment or arc_length kind. Several edges need a chain
        // covering the same set of edges.
        val measurement = draft.measurements.lastOrNull {
            it.confirmed && it.valueMeters != null && if (label.edgeIds.size == 1) {
                it.edgeIds == label.edgeIds && it.kind in setOf("segment", "arc_length")
            } else {
                it.kind == "chain" &&
                    it.edgeIds.size == label.edgeIds.size &&
                    it.edgeIds.toSet() == measuredEdgeIds
            }
        }
        // The value shown is that measurement's adopted adjustment if present; otherwise the
        // label's own value is used, even when a measurement matched.
        val value = measurement?.let { measured ->
            record.measurementAdjustments.lastOrNull { it.measurementId == measured.id }?.adoptedMeters
        } ?: label.valueMeters
        // The style source compares the entered value with the value shown, and the text colour is
        // taken from it.
        val source = SketchMeasurementStyle.source(measurement?.valueMeters, value)
        val text = SketchDimensionLabelPolicy.value(
            if (label.edgeIds.size > 1) "chain" else "segment",
            formatLength(value),
        )
        val textSize = dimensionLabelTextSize()
        // These labels are the ones drawMeasurements skipped, so their anchors are recorded here.
        measurement?.id?.let { measurementDisplayAnchors[it] = p }
        canvas.save()
        canvas.rotate(rotation, p.x, p.y)
        drawingText(
            canvas,
            text,
            p.x,
            p.y,
            SketchMeasurementStyle.color(source),
            textSize,
            center = true,
        )
        canvas.restore()
    }
}

/**
 * Assembles the global vertices once and builds segments for each solved face. Faces whose segment
 * building throws are dropped, and the labels are laid out from the faces that remain.
 */
internal fun PropertySurveyView.solvedDimensionLabels(solved: SolveRecord): List<ResultDimensionLabel> {
    val globalVertices = ResultFrameLayoutEngine.assembleGlobalVertices(solved)
    val solvedFaces = solved.faces.mapNotNull { solvedFace ->
        val segments = runCatching {
            ResultFaceGeometry.segments(draft, solvedFace, globalVertices)
        }.getOrNull() ?: return@mapNotNull null
        ResultDimensionFace(
            solvedFace,
            segments,
            ResultFaceGeometry.boundaryPoints(segments),
        )
    }
    return ResultDimensionLayout.labels(draft, solvedFaces)
}

internal fun PropertySurveyView.formatLength(value: Double): String {
    // Uses the template's number of length digits.
    return MetricPrecision.format(value, template.lengthDigits)
}

/**
 * Returns the normalised text and value only when normalisation succeeds with a value above zero.
 * A zero, a negative or an unparsable input returns the raw text with a null value.
 */
internal fun PropertySurveyView.normalizeFormalLength(raw: String): Pair<String, Double?> {
    val normalized = MetricPrecision.normalize(raw, template.lengthDigits)?.takeIf { it.value > 0.0 }
    return (normalized?.text ?: raw) to normalized?.value
}

/**
 * Draws a mark beside each edge the diagnostics flag. Edges of segment measurements already
 * flagged for review are left out, because their labels carry "！" in drawMeasurements.
 */
internal fun PropertySurveyView.drawSettlementMarkers(canvas: Canvas) {
    if (!showSettlementFeedback) return
    val diagnostics = draft.solveRecord?.diagnostics.orEmpty()
    if (diagnostics.isEmpty()) return
    val reviewMeasurementIds = SolveFeedbackPolicy.measurementIdsNeedingReview(diagnostics)
    val reviewSegments = draft.measurements.filter {
        it.id in reviewMeasurementIds && it.kind == "segment"
    }
    val reviewEdgeIds = reviewSegments.flatMap { it.edgeIds }.toSet()
    // Collects the edges that carry a confirmed single-edge segment value; these are passed in
    // when the attention edges are chosen.
    val measuredSegmentIds = draft.measurements
        .asSequence()
        .filter {
            it.confirmed && it.valueMeters != null && it.kind == "segment" && it.edgeIds.size == 1
        }
        .map { it.edgeIds.single() }
        .toSet()
    val edgeIds = SolveFeedbackPolicy.edgeIdsNeedingAttention(diagnostics, measuredSegmentIds) - reviewEdgeIds
    // Edges referenced by a conflict diagnostic get "！" instead of "？".
    val conflictEdges = diagnostics.asSequence()
        .filter(SolveFeedbackPolicy::isConflict)
        .flatMap { it.edgeIds.asSequence() }
        .toSet()
    edgeIds.forEach { edgeId ->
        val edge = draft.edges.firstOrNull { it.id == edgeId } ?: return@forEach
        val start = node(edge.startNodeId) ?: return@forEach
        val end = node(edge.endNodeId) ?: return@forEach
        val a = worldToScreen(start.x, start.y)
        val b = worldToScreen(end.x, end.y)
        val dx = b.x - a.x
        val dy = b.y - a.y
        // The floor of 1 prevents division by zero when both ends map to the same screen point.
        val length = hypot(dx, dy).coerceAtLeast(1f)
        // Place the marker beside the edge midpoint, along the edge normal.
        val offset = dp(12f)
        // The marker is moved 12 dp along the normal (−dy, dx) / length. Example: a left-to-right
        // horizontal edge has dy = 0, so the marker lands 12 dp below its midpoint.
        val x = (a.x + b.x) / 2f - dy / length * offset
        val y = (a.y + b.y) / 2f + dx / length * offset
        val text = if (edge.id in conflictEdges) "！" else "？"
        // The baseline is moved 4.5 dp down so the glyph looks centred on the computed point.
        drawingText(canvas, text, x, y + drawingScreenLength(dp(4.5f)), Color.BLACK, dp(14f), center = true, bold = true)
    }
}
