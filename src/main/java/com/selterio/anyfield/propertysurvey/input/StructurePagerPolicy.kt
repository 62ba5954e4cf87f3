/*
 * Picks the page the structure pager settles on after a drag. A drag at least thresholdPx long
 * moves one page away from the start page, in a direction set by the drag's sign. A shorter drag
 * snaps to the page nearest the current scroll offset.
 */
package com.selterio.anyfield.propertysurvey.input

import kotlin.math.abs
import kotlin.math.roundToInt

/** 结构分页的滑动翻页规则：拖动距离达到阈值时翻一页，否则吸附到最近的页。 */
object StructurePagerPolicy {
    const val SWIPE_THRESHOLD_DP = 8

    fun targetPage(
        startPage: Int,
        dragDistancePx: Float,
        currentScrollX: Int,
        pageWidth: Int,
        pageCount: Int,
        thresholdPx: Float,
    ): Int {
        // A single page or an unmeasured width always resolves to page 0.
        if (pageCount <= 1 || pageWidth <= 0) return 0
        // Start 2 with distance -20 and threshold 16 gives page 3. A short drag with scroll 250
        // and width 100 rounds 2.5 up to page 3.
        return if (abs(dragDistancePx) >= thresholdPx) {
            (startPage + if (dragDistancePx < 0f) 1 else -1).coerceIn(0, pageCount - 1)
        } else {
            (currentScrollX.toFloat() / pageWidth).roundToInt().coerceIn(0, pageCount - 1)
        }
    }
}
