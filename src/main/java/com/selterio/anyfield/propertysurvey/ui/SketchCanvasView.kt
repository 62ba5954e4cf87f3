package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.ButtonHit
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.Tool

fun PropertySurveyView.drawToolRail(canvas: Canvas) {
    drawCompactSketchToolbar(canvas)
}

fun PropertySurveyView.drawToolRailDockFeedback(canvas: Canvas) {
    if (!toolRailDragging || toolRailDragCandidate == null) return
    val dock = toolRailDisplayedDock
    // Alternates every 150 ms so the dock marker blinks while the rail is dragged.
    val pulse = (System.currentTimeMillis() / 150L) % 2L == 0L
    val fill = Color.argb(if (pulse) 155 else 82, 0, 142, 164)
    val thickness = dp(if (pulse) 7f else 5f)
    val sketchTop = topHeight.toFloat()
    val sketchBottom = height.toFloat()
    val marker = when (dock) {
        ToolRailDockPolicy.Dock.LEFT -> RectF(0f, sketchTop, thickness, sketchBottom)
        ToolRailDockPolicy.Dock.RIGHT -> RectF(width - thickness, sketchTop, width.toFloat(), sketchBottom)
        ToolRailDockPolicy.Dock.TOP -> RectF(0f, sketchTop, width.toFloat(), sketchTop + thickness)
        ToolRailDockPolicy.Dock.BOTTOM -> RectF(0f, sketchBottom - thickness, width.toFloat(), sketchBottom)
    }
    fill(canvas, marker, fill)
    strokeRound(canvas, toolRailViewport, dp(7f), selectionColor, dp(if (pulse) 2.5f else 1.7f))
    // Keeps redrawing every 90 ms so the pulse animates; this stops by itself once dragging ends
    // because of the early return above.
    postInvalidateDelayed(90L)
}

fun PropertySurveyView.drawCompactSketchToolbar(canvas: Canvas) {
    val b = toolRailViewport
    // An empty viewport draws nothing and registers no hit regions.
    if (b.isEmpty) return
    fillRound(canvas, b, dp(7f), toolbarBg)
    strokeRound(canvas, b, dp(7f), uiHairlineColor, dp(0.8f))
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
    // A horizontal rail caps its content at 360 dp and centres it. On a 400 dp wide rail, contentW
    // is 360 dp and each of the 7 slots is about 51.4 dp.
    val contentW = if (horizontal) minOf(b.width() - dp(8f), dp(360f)) else b.width() - dp(8f)
    val left = if (horizontal) b.centerX() - contentW / 2f else b.left + dp(4f)
    val slot = if (horizontal) contentW / tools.size.toFloat() else contentW
    val vertical = if (horizontal) b.height() - dp(6f) else ((b.height() - dp(8f)) / tools.size.toFloat())
    tools.forEachIndexed { index, item ->
        val cell = if (horizontal) {
            RectF(left + index * slot + dp(2f), b.top + dp(3f), left + (index + 1) * slot - dp(2f), b.bottom - dp(3f))
        } else {
            val top = b.top + dp(4f) + index * vertical
            RectF(left + dp(2f), top + dp(2f), left + slot - dp(2f), top + vertical - dp(2f))
        }
        val activeBrush = (item.first == "tool_marker" && tool == Tool.MARKER) ||
            (item.first == "tool_auxiliary" && tool == Tool.AUXILIARY) ||
            (item.first == "tool_eraser" && tool == Tool.ERASER)
        val activeEraser = item.first == "tool_eraser" && tool == Tool.ERASER
        // The eraser is also an active brush, so it must be checked first to get the dark fill and
        // white × badge instead of the light highlight.
        if (activeEraser) {
            fillRound(canvas, cell, minOf(dp(9f), cell.height() * 0.18f), Color.rgb(38, 44, 42))
            val badge = RectF(cell.right - dp(15f), cell.top + dp(4f), cell.right - dp(3f), cell.top + dp(16f))
            fillRound(canvas, badge, dp(6f), Color.WHITE)
            text(canvas, "×", badge.centerX(), badge.centerY() + dp(3.2f), Color.rgb(38, 44, 42), dp(9f), true, false, true)
        } else if (activeBrush) {
            fillRound(canvas, cell, minOf(dp(9f), cell.height() * 0.18f), Color.rgb(225, 225, 225))
        }
        // A disabled item (undo or redo with an empty stack) stays grey even if it would otherwise
        // be highlighted.
        val itemColor = if (item.third) Color.rgb(120, 120, 116)
            else if (activeEraser) Color.WHITE
            else if (activeBrush) Color.rgb(31, 31, 31) else uiTextColor
        val iconColor = if (item.third) Color.rgb(120, 120, 116)
            else if (activeEraser) Color.WHITE
            else if (activeBrush) Color.rgb(31, 31, 31) else toolIconColor
        val iconY = cell.top + minOf(dp(18f), cell.height() * 0.38f)
        // Save and restore keep the 0.78 icon scale from affecting the label drawn afterwards.
        canvas.save()
        canvas.scale(0.78f, 0.78f, cell.centerX(), iconY)
        drawToolIcon(canvas, item.first, cell.centerX(), iconY, iconColor)
        canvas.restore()
        text(canvas, item.second, cell.centerX(), cell.bottom - minOf(dp(7f), cell.height() * 0.14f), itemColor, if (horizontal) dp(9.5f) else dp(9f), activeBrush, false, true)
        // Hit regions are registered only when the rail is not being dragged, so a drag can't
        // trigger a tool button.
        if (!toolRailDragging) buttonHits += ButtonHit(cell, item.first)
    }
}
