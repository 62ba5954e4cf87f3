package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.selterio.anyfield.propertysurvey.geometry.SmartStrokeInterpreter
import com.selterio.anyfield.propertysurvey.geometry.Topology
import com.selterio.anyfield.propertysurvey.model.EdgeKind

// Drawing helpers for the sketch canvas: the pending stroke choice, the grid,
// and the closed room faces.
fun PropertySurveyView.drawPendingStrokeChoice(canvas: Canvas) {
    val choice = pendingStrokeChoice ?: return
    drawWorldStroke(canvas, choice.stroke)
    val anchor = choice.stroke.points.lastOrNull()?.let { worldToScreen(it.x, it.y) } ?: return
    val labels = choice.options.map { kind ->
        when (kind) {
            SmartStrokeInterpreter.StrokeKind.LINE -> "直线"
            SmartStrokeInterpreter.StrokeKind.ARC -> "弧线"
            SmartStrokeInterpreter.StrokeKind.POLYLINE -> "折线"
            SmartStrokeInterpreter.StrokeKind.CIRCLE -> "圆形"
            // A null option stands for cancelling the stroke.
            null -> "取消"
        }
    }
    val itemWidth = dp(54f)
    val itemHeight = dp(30f)
    val gap = dp(4f)
    // For three options this is 3 × 54 + 2 × 4 = 170 dp.
    val totalWidth = itemWidth * labels.size + gap * (labels.size - 1)
    // The menu is centred on the stroke end but kept 6 dp inside the canvas edges.
    val left = (anchor.x - totalWidth / 2f).coerceIn(canvasRect.left + dp(6f), canvasRect.right - totalWidth - dp(6f))
    val preferredTop = anchor.y + dp(12f)
    // Show the choices below the stroke end, or above it when they would not fit.
    val top = (if (preferredTop + itemHeight <= canvasRect.bottom - dp(6f)) {
        preferredTop
    } else {
        anchor.y - itemHeight - dp(12f)
    }).coerceAtLeast(canvasRect.top + dp(6f))
    labels.forEachIndexed { index, label ->
        val rect = RectF(left + index * (itemWidth + gap), top, left + index * (itemWidth + gap) + itemWidth, top + itemHeight)
        line(canvas, rect.left, rect.bottom, rect.right, rect.bottom, Color.BLACK, dp(1f))
        if (index > 0) {
            line(canvas, rect.left - gap / 2f, rect.top + dp(7f), rect.left - gap / 2f, rect.bottom - dp(7f), uiHairlineColor, dp(0.6f))
        }
        text(canvas, label, rect.centerX(), rect.centerY() + dp(4f), Color.BLACK, dp(11f), bold = true, center = true)
        // Each hit rect pairs with the option at the same index, because the labels were mapped
        // from the options in order.
        strokeChoiceHits += PropertySurveyView.StrokeChoiceHit(rect, choice.options[index])
    }
}

fun PropertySurveyView.drawGrid(canvas: Canvas) {
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = dp(0.55f)
    paint.color = Color.rgb(226, 230, 226)
    // Clamping the scale keeps grid lines between 16 and 64 dp apart at any zoom.
    val spacing = dp(32f) * worldScale.coerceIn(0.5f, 2f)
    // Kotlin's % keeps the sign of the dividend, so adding spacing and taking % again gives an
    // offset in [0, spacing). For example, -10 with spacing 32 gives 22.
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
        // Edge i joins node i to node i + 1. On the last pass the index wraps to the first node,
        // so the outline is closed.
        face.nodes.indices.forEach { nodeIndex ->
            val node = face.nodes[(nodeIndex + 1) % face.nodes.size]
            val screenNode = worldToScreen(node.x, node.y)
            val edge = face.edges.getOrNull(nodeIndex)
            val controlX = edge?.controlX
            val controlY = edge?.controlY
            // An arc needs both control coordinates. Otherwise, or when the edge is missing, the
            // segment is drawn straight.
            if (edge?.kind == EdgeKind.ARC && controlX != null && controlY != null) {
                val control = worldToScreen(controlX, controlY)
                path.quadTo(control.x, control.y, screenNode.x, screenNode.y)
            } else {
                path.lineTo(screenNode.x, screenNode.y)
            }
        }
        path.close()
        paint.style = Paint.Style.FILL
        val closeFlash = System.currentTimeMillis() < closeFlashUntil
        val inputTargetHighlight = face.id == inputTargetFaceId && System.currentTimeMillis() < inputTargetHighlightUntil
        val selectedFace = face.id == selectedSketchFaceId
        val gestureTargetFace = face.id in gestureTargetFaceIds && gestureFlashOn()
        val areaResult = faceResults[face.id]
        // Issues are matched by a text prefix holding the 1-based face position, so the match
        // depends on the order of the faces.
        val areaPrefix = "房屋面 ${index + 1}："
        val settlementFeedback = if (showSettlementFeedback) draft.solveRecord?.issues?.firstOrNull { it.startsWith(areaPrefix) } else null
        val areaConflict = settlementFeedback?.contains("冲突") == true || settlementFeedback?.contains("超过") == true
        // Order matters: a highlight beats a conflict, a conflict beats other feedback, and any
        // feedback beats a plain solved area.
        paint.color = when {
            gestureTargetFace || inputTargetHighlight || selectedFace || closeFlash -> Color.argb(48, 0, 112, 132)
            areaConflict -> Color.argb(26, 207, 68, 62)
            settlementFeedback != null -> Color.argb(22, 219, 145, 31)
            areaResult != null -> Color.argb(13, 29, 201, 129)
            else -> Color.TRANSPARENT
        }
        canvas.drawPath(path, paint)
        // The outline reuses the filled path and is drawn on top of the fill.
        if (inputTargetHighlight || selectedFace) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(4.2f)
            paint.color = selectionColor
            canvas.drawPath(path, paint)
        }
    }
}
