/*
 * Decides where a tool rail snaps and computes its rectangle, docked or floating. candidate
 * returns the nearest left, top or bottom edge within a threshold, and horizontal picks which size
 * pair applies. RIGHT is never a candidate and normalize maps it to LEFT, though dockBox still
 * lays it out. floatingBox keeps a dragged rail inside the content area.
 */
package com.selterio.anyfield.propertysurvey.ui

import kotlin.math.abs

/** 工具栏吸附到顶/底后横向放置；不支持吸附到右侧。 */
object ToolRailDockPolicy {
    enum class Dock { LEFT, RIGHT, TOP, BOTTOM }

    data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        val width: Float get() = right - left
        val height: Float get() = bottom - top
    }

    fun supported(dock: Dock): Boolean = dock != Dock.RIGHT

    fun normalize(dock: Dock): Dock = if (supported(dock)) dock else Dock.LEFT

    fun candidate(x: Float, y: Float, width: Float, height: Float, contentTop: Float, threshold: Float): Dock? {
        val distances = listOf(
            Dock.LEFT to x,
            Dock.TOP to abs(y - contentTop),
            Dock.BOTTOM to height - y,
        )
        // Ties keep the first listed dock. With distances 10, 40 and 300, threshold 24 gives LEFT
        // and threshold 8 gives null.
        return distances.minByOrNull { it.second }?.takeIf { it.second <= threshold }?.first
    }

    fun dockBox(
        dock: Dock,
        width: Float,
        height: Float,
        contentTop: Float,
        margin: Float,
        verticalWidth: Float,
        verticalHeight: Float,
        horizontalWidth: Float,
        horizontalHeight: Float,
    ): Box = when (dock) {
        // Vertical rails are centred in the band below contentTop. Height 1000, contentTop 100 and
        // verticalHeight 400 give top 350 and bottom 750.
        Dock.LEFT -> Box(margin, contentTop + (height - contentTop - verticalHeight) / 2f, margin + verticalWidth, contentTop + (height - contentTop + verticalHeight) / 2f)
        Dock.RIGHT -> Box(width - margin - verticalWidth, contentTop + (height - contentTop - verticalHeight) / 2f, width - margin, contentTop + (height - contentTop + verticalHeight) / 2f)
        Dock.TOP -> Box((width - horizontalWidth) / 2f, contentTop + margin, (width + horizontalWidth) / 2f, contentTop + margin + horizontalHeight)
        Dock.BOTTOM -> Box((width - horizontalWidth) / 2f, height - margin - horizontalHeight, (width + horizontalWidth) / 2f, height - margin)
    }

    fun floatingBox(
        x: Float,
        y: Float,
        horizontal: Boolean,
        width: Float,
        height: Float,
        contentTop: Float,
        margin: Float,
        verticalWidth: Float,
        verticalHeight: Float,
        horizontalWidth: Float,
        horizontalHeight: Float,
    ): Box {
        val boxWidth = if (horizontal) horizontalWidth else verticalWidth
        val boxHeight = if (horizontal) horizontalHeight else verticalHeight
        // Raising the upper bound to at least the margin keeps coerceIn from getting an inverted
        // range. An oversized rail pins to the margin.
        val left = (x - boxWidth / 2f).coerceIn(margin, (width - margin - boxWidth).coerceAtLeast(margin))
        val top = (y - boxHeight / 2f).coerceIn(contentTop + margin, (height - margin - boxHeight).coerceAtLeast(contentTop + margin))
        return Box(left, top, left + boxWidth, top + boxHeight)
    }

    fun horizontal(dock: Dock): Boolean = dock == Dock.TOP || dock == Dock.BOTTOM
}
