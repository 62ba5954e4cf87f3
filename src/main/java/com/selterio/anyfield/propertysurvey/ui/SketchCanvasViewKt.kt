package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint

/**
 * The shared paint is reset first so stroke style, colour, width or dash from earlier drawing
 * never carries into an icon. An unknown id draws nothing.
 */
fun PropertySurveyView.drawToolIcon(canvas: Canvas, id: String, cx: Float, cy: Float, color: Int) {
    paint.style = Paint.Style.STROKE
    paint.color = color
    paint.strokeWidth = dp(1.7f)
    paint.pathEffect = null
    when (id) {
        "tool_auxiliary" -> {
            paint.pathEffect = DashPathEffect(floatArrayOf(dp(4f), dp(3f)), 0f)
            canvas.drawLine(cx - dp(11f), cy + dp(6f), cx + dp(11f), cy - dp(6f), paint)
            // The dash is cleared before the filled end dots so later shapes are not dashed.
            paint.pathEffect = null
            paint.style = Paint.Style.FILL
            canvas.drawCircle(cx - dp(11f), cy + dp(6f), dp(1.7f), paint)
            canvas.drawCircle(cx + dp(11f), cy - dp(6f), dp(1.7f), paint)
        }
        "tool_dimension" -> {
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
            path.reset()
            path.moveTo(cx, cy - dp(9f)); path.lineTo(cx + dp(10f), cy + dp(7f)); path.lineTo(cx - dp(10f), cy + dp(7f)); path.close()
            canvas.drawPath(path, paint)
        }
        "fit", "fit_canvas" -> {
            // Four corner brackets around the icon centre
            val m = dp(9f); val l = dp(7f); val c = dp(5f)
            path.reset()
            // Each moveTo starts a separate L-shaped bracket. With m=9, l=7 and c=5, the corners
            // frame an 18×14 dp box with 5 dp arms.
            path.moveTo(cx - m + c, cy - l); path.lineTo(cx - m, cy - l); path.lineTo(cx - m, cy - l + c)
            path.moveTo(cx + m - c, cy - l); path.lineTo(cx + m, cy - l); path.lineTo(cx + m, cy - l + c)
            path.moveTo(cx - m, cy + l - c); path.lineTo(cx - m, cy + l); path.lineTo(cx - m + c, cy + l)
            path.moveTo(cx + m, cy + l - c); path.lineTo(cx + m, cy + l); path.lineTo(cx + m - c, cy + l)
            canvas.drawPath(path, paint)
        }
        "undo" -> {
            path.reset(); path.moveTo(cx - dp(10f), cy - dp(1f)); path.lineTo(cx - dp(4f), cy - dp(7f))
            path.moveTo(cx - dp(10f), cy - dp(1f)); path.lineTo(cx - dp(3f), cy + dp(4f))
            path.moveTo(cx - dp(9f), cy - dp(1f)); path.cubicTo(cx + dp(8f), cy - dp(8f), cx + dp(10f), cy + dp(3f), cx + dp(6f), cy + dp(7f))
            canvas.drawPath(path, paint)
        }
        "redo" -> {
            // Mirror of undo: the arrowhead sits on the right and the curve bends left.
            path.reset(); path.moveTo(cx + dp(10f), cy - dp(1f)); path.lineTo(cx + dp(4f), cy - dp(7f))
            path.moveTo(cx + dp(10f), cy - dp(1f)); path.lineTo(cx + dp(3f), cy + dp(4f))
            path.moveTo(cx + dp(9f), cy - dp(1f)); path.cubicTo(cx - dp(8f), cy - dp(8f), cx - dp(10f), cy + dp(3f), cx - dp(6f), cy + dp(7f))
            canvas.drawPath(path, paint)
        }
        "tool_eraser" -> {
            // The rotation applies only inside save/restore; without restore every later drawing
            // on this canvas would be tilted.
            canvas.save()
            canvas.rotate(-34f, cx, cy)
            canvas.drawRoundRect(cx - dp(8f), cy - dp(6f), cx + dp(8f), cy + dp(6f), dp(2f), dp(2f), paint)
            canvas.drawLine(cx + dp(2f), cy - dp(6f), cx + dp(2f), cy + dp(6f), paint)
            canvas.restore()
        }
        "settle" -> {
            canvas.drawCircle(cx, cy, dp(10f), paint)
            path.reset(); path.moveTo(cx - dp(5f), cy); path.lineTo(cx - dp(1f), cy + dp(4f)); path.lineTo(cx + dp(6f), cy - dp(5f))
            canvas.drawPath(path, paint)
        }
        "tool_marker" -> {
            canvas.drawCircle(cx, cy, dp(10f), paint)
            text(canvas, "1", cx, cy + dp(4f), color, dp(10f), bold = true, center = true)
        }
        "tool_structure" -> {
            canvas.drawRect(cx - dp(10f), cy - dp(8f), cx + dp(10f), cy + dp(8f), paint)
            text(canvas, "C", cx, cy + dp(4f), color, dp(9f), bold = true, center = true)
        }
        "paper_more" -> {
            paint.style = Paint.Style.FILL
            // Three dots at -8, 0 and 8 dp from the centre.
            listOf(-8f, 0f, 8f).forEach { offset -> canvas.drawCircle(cx + dp(offset), cy, dp(1.8f), paint) }
        }
    }
}

fun PropertySurveyView.drawDrawingPaper(canvas: Canvas) {
    canvas.save()
    // The clip is undone by the restore at the end, so only the paper area is limited.
    canvas.clipRect(canvasRect)
    // Layers are painted back to front: paper and grid first, node handles and the pending stroke
    // choice last, so they stay on top.
    fill(canvas, canvasRect, paper)
    drawGrid(canvas)
    drawClosedFaces(canvas)
    drawAuxiliaryMeasurements(canvas)
    draft.edges.forEach { edge -> drawEdge(canvas, edge) }
    drawCornerAngleMarks(canvas)
    drawRelations(canvas)
    draft.inks.filter { it.region == "drawing" }.forEach { drawWorldStroke(canvas, it) }
    // The stroke being drawn goes after the stored inks so it shows above them.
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
