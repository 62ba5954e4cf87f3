/*
 * Draws the survey sketch's tool rail, marker action row, edges, relation links, auxiliary ("辅")
 * measurements and corner angle marks onto a Canvas, all as extensions of PropertySurveyView that
 * share its paint, path and textPaint objects and its world/screen conversions. Several painters
 * also append tappable rectangles to the view's hit lists (buttonHits, markerActionHits,
 * rightAngleCandidateHits), so the drawn geometry doubles as touch geometry. Because the Paint is
 * shared, each painter sets style, width, colour and path effect itself and resets pathEffect
 * after dashed strokes so later draws come out solid.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import com.selterio.anyfield.propertysurvey.geometry.ResultFaceGeometry
import com.selterio.anyfield.propertysurvey.geometry.ResultFramePoint
import com.selterio.anyfield.propertysurvey.geometry.RightAngleConstraintPolicy
import com.selterio.anyfield.propertysurvey.geometry.SolveFeedbackPolicy
import com.selterio.anyfield.propertysurvey.geometry.StructureAnnotationLayout
import com.selterio.anyfield.propertysurvey.geometry.Topology
import com.selterio.anyfield.propertysurvey.geometry.TopologyFace
import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.StructureAssignment
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.ButtonHit
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.Tool
import kotlin.math.max

/**
 * Delegates to the compact toolbar, which is the only rail layout drawn here.
 */
fun PropertySurveyView.drawToolRail(canvas: Canvas) {
    drawCompactSketchToolbar(canvas)
}

fun PropertySurveyView.drawToolRailDockFeedback(canvas: Canvas) {
    // Nothing is drawn unless a rail drag is in progress and a candidate dock exists.
    if (!toolRailDragging || toolRailDragCandidate == null) return
    val dock = toolRailDisplayedDock
    // Alternates every 150 ms so the dock marker blinks while the rail is dragged.
    val pulse = (System.currentTimeMillis() / 150L) % 2L == 0L
    // Alpha alternates between 155 and 82 with the pulse, so the same teal marker reads as
    // blinking.
    val fill = Color.argb(if (pulse) 155 else 82, 0, 142, 164)
    val thickness = dp(if (pulse) 7f else 5f)
    // The marker is confined to the sketch area, below the top bar (topHeight) and down to the
    // view's bottom.
    val sketchTop = topHeight.toFloat()
    val sketchBottom = height.toFloat()
    // A strip of the pulsing thickness (7 or 5 dp) lies along the edge the rail would dock to; TOP
    // and BOTTOM span the full width, LEFT and RIGHT the full sketch height.
    val marker = when (dock) {
        ToolRailDockPolicy.Dock.LEFT -> RectF(0f, sketchTop, thickness, sketchBottom)
        ToolRailDockPolicy.Dock.RIGHT -> RectF(width - thickness, sketchTop, width.toFloat(), sketchBottom)
        ToolRailDockPolicy.Dock.TOP -> RectF(0f, sketchTop, width.toFloat(), sketchTop + thickness)
        ToolRailDockPolicy.Dock.BOTTOM -> RectF(0f, sketchBottom - thickness, width.toFloat(), sketchBottom)
    }
    fill(canvas, marker, fill)
    strokeRound(canvas, toolRailViewport, dp(7f), selectionColor, dp(if (pulse) 2.5f else 1.7f))
    // Requests another frame after 90 ms, shorter than the 150 ms pulse phase, so each phase is
    // shown; the drawing keeps animating only while the early return above is not taken.
    postInvalidateDelayed(90L)
}

fun PropertySurveyView.drawCompactSketchToolbar(canvas: Canvas) {
    val b = toolRailViewport
    if (b.isEmpty) return
    fillRound(canvas, b, dp(7f), toolbarBg)
    strokeRound(canvas, b, dp(7f), uiHairlineColor, dp(0.8f))
    // Each entry is (action id, label, disabled); undo and redo are disabled when their stacks are
    // empty, and the id is what gets registered as the button hit.
    val tools = listOf(
        Triple("tool_marker", "标记", false),
        Triple("tool_auxiliary", "辅尺", false),
        Triple("tool_eraser", "擦除", false),
        Triple("undo", "撤销", undo.isEmpty()),
        Triple("redo", "重做", redo.isEmpty()),
        Triple("fit_canvas", "全图", false),
        Triple("settle", "校正", false)
    )
    val horizontal = toolRailPhoneBottom
    // Horizontal layout caps content at 360 dp and centres it; e.g. a 400 dp wide rail gives
    // contentW = min(392, 360) = 360 dp and a slot of 360 / 7 ≈ 51.4 dp per tool.
    val contentW = if (horizontal) minOf(b.width() - dp(8f), dp(360f)) else b.width() - dp(8f)
    val left = if (horizontal) b.centerX() - contentW / 2f else b.left + dp(4f)
    val slot = if (horizontal) contentW / tools.size.toFloat() else contentW
    // In vertical layout each tool gets an equal row of (height − 8 dp) / 7, and the slot is the
    // full content width.
    val vertical = if (horizontal) b.height() - dp(6f) else ((b.height() - dp(8f)) / tools.size.toFloat())
    tools.forEachIndexed { index, item ->
        val cell = if (horizontal) {
            RectF(left + index * slot + dp(2f), b.top + dp(3f), left + (index + 1) * slot - dp(2f), b.bottom - dp(3f))
        } else {
            val top = b.top + dp(4f) + index * vertical
            RectF(left + dp(2f), top + dp(2f), left + slot - dp(2f), top + vertical - dp(2f))
        }
        // Only the three brush tools can appear active; undo, redo, fit and settle never get an
        // active background.
        val activeBrush = (item.first == "tool_marker" && tool == Tool.MARKER) ||
            (item.first == "tool_auxiliary" && tool == Tool.AUXILIARY) ||
            (item.first == "tool_eraser" && tool == Tool.ERASER)
        val activeEraser = item.first == "tool_eraser" && tool == Tool.ERASER
        // The active eraser gets a dark fill plus a small white badge with a cross, unlike other
        // active tools, which get a light grey fill.
        if (activeEraser) {
            fillRound(canvas, cell, minOf(dp(9f), cell.height() * 0.18f), Color.rgb(38, 44, 42))
            val badge = RectF(cell.right - dp(15f), cell.top + dp(4f), cell.right - dp(3f), cell.top + dp(16f))
            fillRound(canvas, badge, dp(6f), Color.WHITE)
            text(canvas, "×", badge.centerX(), badge.centerY() + dp(3.2f), Color.rgb(38, 44, 42), dp(9f), true, false, true)
        } else if (activeBrush) {
            fillRound(canvas, cell, minOf(dp(9f), cell.height() * 0.18f), Color.rgb(225, 225, 225))
        }
        // Disabled gray takes precedence over active styling, then the eraser's white, then the
        // dark active colour, else the theme colour; the icon follows the same order but with the
        // icon colour as default.
        val itemColor = if (item.third) Color.rgb(120, 120, 116)
            else if (activeEraser) Color.WHITE
            else if (activeBrush) Color.rgb(31, 31, 31) else uiTextColor
        val iconColor = if (item.third) Color.rgb(120, 120, 116)
            else if (activeEraser) Color.WHITE
            else if (activeBrush) Color.rgb(31, 31, 31) else toolIconColor
        val iconY = cell.top + minOf(dp(18f), cell.height() * 0.38f)
        // The icon is shrunk to 78 % about its own centre, and save/restore keeps that scale from
        // leaking into the label or the next cell.
        canvas.save()
        canvas.scale(0.78f, 0.78f, cell.centerX(), iconY)
        drawToolIcon(canvas, item.first, cell.centerX(), iconY, iconColor)
        canvas.restore()
        text(canvas, item.second, cell.centerX(), cell.bottom - minOf(dp(7f), cell.height() * 0.14f), itemColor, if (horizontal) dp(9.5f) else dp(9f), activeBrush, false, true)
        // Hit rectangles are not registered during a rail drag, so the buttons cannot be triggered
        // while the rail is being moved.
        if (!toolRailDragging) buttonHits += ButtonHit(cell, item.first)
    }
}

fun PropertySurveyView.drawMarkerActions(canvas: Canvas) {
    // Draws only when the selected annotation exists and its text passes isMarkerLabel, and only
    // if the template supplies a survey link.
    val marker = draft.annotations.firstOrNull { it.id == selectedMarkerId && isMarkerLabel(it.text) } ?: return
    val anchor = worldToScreen(marker.anchorX, marker.anchorY)
    val link = template.markerSurveyLink ?: return
    val actions = listOf("survey" to link.actionLabel)
    // The text size is set before measuring so each item width reflects the label at the 12 dp UI
    // size; each item is at least 54 dp wide, or its label plus 22 dp.
    textPaint.textSize = uiTextSize(dp(12f))
    val gap = dp(4f)
    val itemWidths = actions.map { (_, label) -> max(dp(54f), textPaint.measureText(label) + dp(22f)) }
    val totalWidth = itemWidths.sum() + gap * (actions.size - 1)
    // Centres the row on the marker and clamps it inside the canvas with 6 dp margins;
    // coerceAtLeast keeps the upper bound no lower than the lower one, since coerceIn throws on an
    // empty range when the row is wider than the canvas.
    var left = (anchor.x - totalWidth / 2f).coerceIn(canvasRect.left + dp(6f), (canvasRect.right - totalWidth - dp(6f)).coerceAtLeast(canvasRect.left + dp(6f)))
    val height = dp(31f)
    // Place the action row below the marker, or above it when it would run past the canvas bottom.
    val top = (anchor.y + dp(20f)).let { preferred ->
        if (preferred + height <= canvasRect.bottom - dp(6f)) preferred else anchor.y - height - dp(20f)
    }
    // Each action is drawn as a label with a thin underline and registered as a MarkerActionHit;
    // left then advances by the item width plus the 4 dp gap.
    actions.forEachIndexed { index, (action, label) ->
        val rect = RectF(left, top, left + itemWidths[index], top + height)
        text(canvas, label, rect.centerX(), rect.centerY() + dp(4f), Color.BLACK, dp(11f), true, center = true)
        line(canvas, rect.left + dp(5f), rect.bottom, rect.right - dp(5f), rect.bottom, Color.BLACK, dp(1f))
        markerActionHits += PropertySurveyView.MarkerActionHit(rect, action)
        left = rect.right + gap
    }
}

fun PropertySurveyView.structureDisplayAnchors(): Map<String, PointF> {
    // Keys are kept as returned by the layout; only each anchor point is converted from world to
    // screen coordinates.
    return StructureAnnotationLayout.canvasAnchors(draft).mapValues { (_, point) ->
        worldToScreen(point.x.toFloat(), point.y.toFloat())
    }
}

fun PropertySurveyView.structureLabel(structure: StructureAssignment): String {
    // Raw text wins whenever it is non-blank; otherwise the label is the standard code followed by
    // the floor text, with floor "1" dropped, e.g. code "A" and floor "3" give "A3", floor "1"
    // gives "A".
    val rawLabel = structure.rawText.ifBlank {
        val floorSuffix = structure.floorText.takeUnless { it == "1" }.orEmpty()
        "${structure.standardCode}${floorSuffix}"
    }
    return rawLabel
}

/**
 * x and y are passed to the boundary polygon unconverted, so they must already be in the polygon's
 * frame; faces with fewer than three boundary points never contain anything.
 */
fun PropertySurveyView.faceContains(face: TopologyFace, x: Float, y: Float): Boolean {
    val polygon = ResultFaceGeometry.canvasBoundaryPoints(face)
    return polygon.size >= 3 && ResultFaceGeometry.contains(polygon, ResultFramePoint(x.toDouble(), y.toDouble()))
}

/**
 * Takes a screen point, converts it to world coordinates for the boundary search and converts the
 * result back; an empty boundary returns the input point unchanged.
 */
fun PropertySurveyView.nearestPointOnFaceBoundary(face: TopologyFace, source: PointF): PointF {
    val polygon = ResultFaceGeometry.canvasBoundaryPoints(face)
    if (polygon.isEmpty()) return source
    val worldSource = screenToWorld(source.x, source.y)
    val limit = ResultFaceGeometry.nearestBoundaryPoint(polygon, ResultFramePoint(worldSource.x.toDouble(), worldSource.y.toDouble()))
    return worldToScreen(limit.x.toFloat(), limit.y.toFloat())
}

fun PropertySurveyView.drawEdge(canvas: Canvas, edge: DraftEdge) {
    // An edge whose start or end node cannot be found is silently skipped.
    val start = node(edge.startNodeId) ?: return
    val end = node(edge.endNodeId) ?: return
    val startPoint = worldToScreen(start.x, start.y)
    val endPoint = worldToScreen(end.x, end.y)
    paint.style = Paint.Style.STROKE
    // The input highlight is time-limited: it shows only until inputTargetHighlightUntil passes,
    // so it fades on the next redraw after that time.
    val inputHighlighted = edge.id == inputTargetEdgeId && System.currentTimeMillis() < inputTargetHighlightUntil
    val dimensionHighlighted = edge.id in dimensionPreviewEdgeIds
    val sketchSelected = tool == PropertySurveyView.Tool.SKETCH && edge.id in sketchSelectedEdgeIds
    val previewSelected = edge.id == previewTargetEdgeId
    val gestureTarget = edge.id in gestureTargetEdgeIds && gestureFlashOn()
    // Any emphasis state gives the thick 4.2 dp stroke; a preview target alone gets 3.25 dp; plain
    // edges 2.35 dp.
    paint.strokeWidth = dp(
        when {
            inputHighlighted || dimensionHighlighted || sketchSelected || gestureTarget -> 4.2f
            previewSelected -> 3.25f
            else -> 2.35f
        }
    )
    // The red gesture flash overrides the selection colour when both apply.
    paint.color = when {
        gestureTarget -> Color.rgb(202, 48, 45)
        inputHighlighted || dimensionHighlighted || sketchSelected || previewSelected -> selectionColor
        else -> lineColor
    }
    // Dashes apply only to unemphasised dashed edges; any highlight or selection draws the edge
    // solid.
    paint.pathEffect = if (edge.lineStyle == "dashed" && !inputHighlighted && !dimensionHighlighted && !sketchSelected && !gestureTarget && !previewSelected) {
        DashPathEffect(floatArrayOf(dp(8f), dp(5f)), 0f)
    } else {
        null
    }
    // An arc needs both control coordinates and is drawn as a quadratic curve through them; an ARC
    // edge missing either falls back to a straight line.
    if (edge.kind == EdgeKind.ARC && edge.controlX != null && edge.controlY != null) {
        val control = worldToScreen(edge.controlX!!, edge.controlY!!)
        path.reset()
        path.moveTo(startPoint.x, startPoint.y)
        path.quadTo(control.x, control.y, endPoint.x, endPoint.y)
        canvas.drawPath(path, paint)
    } else {
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint)
    }
    // Cleared because the Paint is shared and later draws would otherwise inherit the dash.
    paint.pathEffect = null
}

fun PropertySurveyView.drawRelations(canvas: Canvas) {
    // Every relation is drawn as a dashed link between its from and to points; resolved ones are
    // thinner and muted green, unresolved ones thicker in the warning colour.
    draft.relations.forEach { relation ->
        val start = worldToScreen(relation.fromX, relation.fromY)
        val end = worldToScreen(relation.toX, relation.toY)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(if (relation.resolved) 1.4f else 1.8f)
        paint.color = if (relation.resolved) Color.argb(190, 55, 115, 96) else warning
        paint.pathEffect = DashPathEffect(floatArrayOf(dp(5f), dp(4f)), 0f)
        canvas.drawLine(start.x, start.y, end.x, end.y, paint)
        paint.pathEffect = null
        // While the flash window is open, faint filled circles mark both ends of every relation.
        if (System.currentTimeMillis() < relationFlashUntil) {
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(24, 0, 0, 0)
            canvas.drawCircle(start.x, start.y, dp(10f), paint)
            canvas.drawCircle(end.x, end.y, dp(10f), paint)
        }
    }
}

fun PropertySurveyView.drawAuxiliaryMeasurements(canvas: Canvas) {
    // With settlement feedback off, diagnostics, adopted lengths and review sets are all empty, so
    // every control line draws in its plain style.
    val suppressedDiagnostics = if (showSettlementFeedback) draft.solveRecord?.diagnostics.orEmpty() else emptyList()
    val adoptedLengths = if (showSettlementFeedback) {
        draft.solveRecord?.measurementAdjustments.orEmpty()
            .associate { it.measurementId to it.adoptedMeters }
    } else {
        emptyMap()
    }
    val suppressedMeasurements = if (showSettlementFeedback) {
        SolveFeedbackPolicy.measurementIdsNeedingReview(suppressedDiagnostics)
    } else {
        emptySet()
    }
    // Measurements named by a positioning_control_required diagnostic are flagged as needing one
    // more control line.
    val asymmetricMeasurements = suppressedDiagnostics.asSequence()
        .filter { it.kind == "positioning_control_required" }
        .flatMap { it.measurementIds.asSequence() }
        .toSet()
    // Only measurements of kind "control" are drawn; one whose endpoints cannot be resolved is
    // skipped.
    draft.measurements.filter { it.kind == "control" }.forEach { control ->
        val endpoints = auxiliaryEndpoints(control) ?: return@forEach
        val first = worldToScreen(endpoints.first.x, endpoints.first.y)
        val second = worldToScreen(endpoints.second.x, endpoints.second.y)
        val suppressed = control.id in suppressedMeasurements
        val asymmetricPositioning = control.id in asymmetricMeasurements
        val highlighted = control.id == inputTargetMeasurementId && System.currentTimeMillis() < inputTargetHighlightUntil
        paint.style = Paint.Style.STROKE
        // The input highlight gets the widest stroke, while colour priority differs: needing
        // review (red) beats the positioning hint (orange), which beats the highlight.
        paint.strokeWidth = dp(
            when {
                highlighted -> 2.6f
                suppressed || asymmetricPositioning -> 2.0f
                else -> 1.35f
            },
        )
        val lineColor = when {
            suppressed -> Color.rgb(190, 62, 58)
            asymmetricPositioning -> Color.rgb(181, 91, 0)
            highlighted -> selectionColor
            else -> Color.BLACK
        }
        paint.color = lineColor
        paint.pathEffect = DashPathEffect(floatArrayOf(dp(7f), dp(5f)), 0f)
        canvas.drawLine(first.x, first.y, second.x, second.y, paint)
        paint.pathEffect = null
        paint.style = Paint.Style.FILL
        canvas.drawCircle(first.x, first.y, dp(2.4f), paint)
        canvas.drawCircle(second.x, second.y, dp(2.4f), paint)

        // 标签画在辅助线的测量锚点处，颜色与线一致。
        val lineAnchor = measurementAnchor(control)
        val mid = worldToScreen(lineAnchor.x, lineAnchor.y)
        // A stored value is shown only once confirmed; otherwise the raw text is shown as entered.
        val value = control.valueMeters?.toDouble()?.takeIf { control.confirmed }
            ?.let { formatLength(it) } ?: control.rawText
        // Blank raw text shows a placeholder; otherwise an adopted length from the solve record
        // replaces the entered value, and the suffix is "！" when review is needed or the
        // one-more-line hint when positioning is asymmetric.
        val label = if (control.rawText.isBlank()) {
            "辅 ？"
        } else {
            val adopted = adoptedLengths[control.id]
                ?.let { formatLength(it) } ?: value
            val asymmetricHint = if (asymmetricPositioning) " · 再加1条" else ""
            "辅 $adopted${if (suppressed) "！" else asymmetricHint}"
        }
        textPaint.textSize = drawingFontSize(dp(11.5f))
        // The label is drawn in bold sans, sized through drawingFontSize so it follows the drawing
        // scale.
        textPaint.typeface = Typeface.create("sans", Typeface.BOLD)
        drawingText(
            canvas, label, mid.x, mid.y + drawingScreenLength(dp(1f)), lineColor, dp(11.5f), true,
            minimumDrawingSize = true,
        )
    }

    // 建议补测的辅助线
    suggestedAuxiliaryNodes()?.let { (firstId, secondId) ->
        val startNode = node(firstId) ?: return@let
        // If either suggested node is missing, no suggestion is drawn.
        val endNode = node(secondId) ?: return@let
        val first = worldToScreen(startNode.x, startNode.y)
        val second = worldToScreen(endNode.x, endNode.y)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2f)
        paint.color = auxiliaryColor
        paint.pathEffect = DashPathEffect(floatArrayOf(dp(8f), dp(5f)), 0f)
        canvas.drawLine(first.x, first.y, second.x, second.y, paint)
        paint.pathEffect = null
        paint.style = Paint.Style.FILL
        canvas.drawCircle(first.x, first.y, dp(4f), paint)
        canvas.drawCircle(second.x, second.y, dp(4f), paint)
        // The prompt sits at the midpoint of the suggested line, lifted by a drawing-scaled 9 dp
        // so it clears the stroke.
        drawingText(
            canvas, "点击录入辅尺", (first.x + second.x) / 2f, (first.y + second.y) / 2f - drawingScreenLength(dp(9f)),
            auxiliaryColor, dp(10.5f), true, minimumDrawingSize = true,
        )
    }
}

/** 转角标记：已确认直角约束的转角画直角符号，其余转角画角弧，并登记可点击区域。 */
fun PropertySurveyView.drawCornerAngleMarks(canvas: Canvas) {
    // Holds corner keys already drawn, so a corner shared by two faces gets a single mark and a
    // single hit area.
    val checked = mutableSetOf<String>()
    Topology.faces(draft).forEach { face ->
        face.nodes.indices.forEach { index ->
            val node = face.nodes[index]
            // Pairs node i with the incoming edge i−1 (wrapping) and the outgoing edge i; e.g.
            // with four edges, index 0 uses edges[3] and edges[0].
            val prev = face.edges[(index - 1 + face.edges.size) % face.edges.size]
            val next = face.edges[index]
            // Corners touching an arc are never marked.
            if (prev.kind != EdgeKind.LINE || next.kind != EdgeKind.LINE) return@forEach
            // 共线的连续直线不画转角标记。
            if (RightAngleConstraintPolicy.isStraightContinuation(draft, node.id, prev.id, next.id)) return@forEach
            // Sorting the edge ids makes the key independent of which face traverses the corner in
            // which direction.
            val key = node.id + ":" + listOf(prev.id, next.id).sorted().joinToString(":")
            if (!checked.add(key)) return@forEach
            // 该转角是否已有确认的直角约束。
            val constrainedRight = draft.rightAngleConstraints.any {
                it.confirmed && it.nodeId == node.id &&
                    setOf(it.edgeAId, it.edgeBId) == setOf(prev.id, next.id)
            }

            // 沿该边离开顶点的另一端节点。
            fun outer(edge: DraftEdge): DraftNode? {
                if (edge.startNodeId == node.id) return this@drawCornerAngleMarks.node(edge.endNodeId)
                if (edge.endNodeId == node.id) return this@drawCornerAngleMarks.node(edge.startNodeId)
                return null
            }

            // If either edge does not actually touch the vertex, the corner is skipped.
            val nodeA = outer(prev) ?: return@forEach
            val nodeB = outer(next) ?: return@forEach
            val vNode = worldToScreen(node.x, node.y)
            val vA = worldToScreen(nodeA.x, nodeA.y)
            val vB = worldToScreen(nodeB.x, nodeB.y)
            val lenA = Math.hypot((vA.x - vNode.x).toDouble(), (vA.y - vNode.y).toDouble()).toFloat()
            val lenB = Math.hypot((vB.x - vNode.x).toDouble(), (vB.y - vNode.y).toDouble()).toFloat()
            // Legs shorter than 4 dp on screen are skipped, which also keeps the unit-vector
            // divisions away from near-zero lengths.
            if (lenA < dp(4f) || lenB < dp(4f)) return@forEach
            val unitAx = (vA.x - vNode.x) / lenA; val unitAy = (vA.y - vNode.y) / lenA
            val unitBx = (vB.x - vNode.x) / lenB; val unitBy = (vB.y - vNode.y) / lenB
            val arcRadius = dp(9f)
            // The probe lies along the summed unit vectors; for a right angle the sum has length
            // √2, so the probe sits about 9 × 0.72 × 1.414 ≈ 9.2 dp from the vertex.
            val amplifiedMidX = vNode.x + (unitAx + unitBx) * arcRadius * 0.72f
            val amplifiedMidY = vNode.y + (unitAy + unitBy) * arcRadius * 0.72f
            val midWorld = screenToWorld(amplifiedMidX, amplifiedMidY)
            // 角平分线方向的试探点落在面内时标记朝内，否则朝反方向。
            val sign = if (Topology.contains(face, midWorld.x, midWorld.y)) 1f else -1f
            // With sign −1 both directions are negated, so the mark is mirrored through the vertex
            // into the opposite angle.
            val midX = (unitAx + unitBx) * sign * arcRadius
            val midY = (unitAy + unitBy) * sign * arcRadius
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(1.6f)
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.MITER
            paint.color = if (constrainedRight) Color.rgb(28, 139, 99) else Color.rgb(32, 103, 178)
            path.reset()
            // The right-angle symbol runs from 9 dp along the first leg to the vertex plus the
            // summed vectors and on to 9 dp along the second leg; for perpendicular legs these are
            // three corners of a 9 dp square.
            path.moveTo(vNode.x + sign * unitAx * arcRadius, vNode.y + sign * unitAy * arcRadius)
            if (constrainedRight) {
                path.lineTo(vNode.x + midX, vNode.y + midY)
                path.lineTo(vNode.x + sign * unitBx * arcRadius, vNode.y + sign * unitBy * arcRadius)
                canvas.drawPath(path, paint)
            } else {
                // Start and end headings come from atan2 in screen coordinates, as drawArc
                // expects; e.g. first leg at 0° and second at 270° give a sweep of 270°, folded to
                // −90°.
                val startAngle = Math.toDegrees(
                    Math.atan2((sign * unitAy).toDouble(), (sign * unitAx).toDouble()),
                ).toFloat()
                var sweep = Math.toDegrees(
                    Math.atan2((sign * unitBy).toDouble(), (sign * unitBx).toDouble()),
                ).toFloat() - startAngle
                // Folding the sweep into [−180°, 180°] makes the arc take the shorter way between
                // the two legs.
                while (sweep > 180f) sweep -= 360f
                while (sweep < -180f) sweep += 360f
                canvas.drawArc(
                    RectF(vNode.x - arcRadius, vNode.y - arcRadius, vNode.x + arcRadius, vNode.y + arcRadius),
                    startAngle,
                    sweep,
                    false,
                    paint,
                )
            }
            // Restored because the Paint is shared; the round cap was only for this mark.
            paint.strokeCap = Paint.Cap.BUTT
            // The tap target is centred at 72 % of the symbol's bisector offset, so it sits on the
            // drawn mark.
            val targetCenterX = vNode.x + midX * 0.72f
            val targetCenterY = vNode.y + 0.72f * midY
            // Every drawn corner, constrained or not, registers a 24 dp square hit carrying the
            // vertex and both edge ids.
            rightAngleCandidateHits += PropertySurveyView.RightAngleCandidateHit(
                RectF(
                    targetCenterX - dp(12f),
                    targetCenterY - dp(12f),
                    targetCenterX + dp(12f),
                    targetCenterY + dp(12f),
                ),
                node.id,
                prev.id,
                next.id,
            )
        }
    }
}
