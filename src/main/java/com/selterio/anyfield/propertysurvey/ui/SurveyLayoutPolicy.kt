/*
 * Stateless layout helpers: scroll limits, width of two equal panes, grid placement of fields and
 * scrolling to reveal an item. The output of fieldPlacements feeds rowCount.
 */
package com.selterio.anyfield.propertysurvey.ui

object SurveyLayoutPolicy {
    data class FieldPlacement(val index: Int, val row: Int, val column: Int, val span: Int)

    fun maximumScroll(contentHeight: Float, visibleHeight: Float): Float =
        (contentHeight - visibleHeight).coerceAtLeast(0f)

    fun equalPaneWidth(contentWidth: Float, gap: Float): Float =
        ((contentWidth - gap.coerceAtLeast(0f)) / 2f).coerceAtLeast(0f)

    /** 最多两列：全宽字段占满一行，其余字段逐列填充，放不下时换行。 */
    fun fieldPlacements(widths: List<String>, requestedColumns: Int): List<FieldPlacement> {
        /**
         * The column count is clamped to 1..2, so a 3 from columnCount gives two columns here.
         */
        val safeColumns = requestedColumns.coerceIn(1, 2)
        var row = 0
        var column = 0
        return widths.mapIndexed { index, width ->
            val span = if (safeColumns == 1 || width == "full") safeColumns else 1
            if (column + span > safeColumns) {
                row += 1
                column = 0
            }
            FieldPlacement(index, row, column, span).also {
                column += span
                if (column >= safeColumns) {
                    row += 1
                    column = 0
                }
            }
        }
    }

    fun rowCount(placements: List<FieldPlacement>): Int = placements.maxOfOrNull { it.row + 1 } ?: 0

    fun revealScroll(
        current: Float,
        itemTop: Float,
        itemBottom: Float,
        visibleTop: Float,
        visibleBottom: Float,
        maximum: Float,
    ): Float {
        // The top edge is aligned first. If the bottom is still hidden, the bottom wins. The
        // result is clamped to [0, maximum], and a negative maximum counts as 0.
        val top = if (itemTop - current < visibleTop) itemTop - visibleTop else current
        return (
            if (itemBottom - top > visibleBottom) itemBottom - visibleBottom else top
        ).coerceIn(0f, maximum.coerceAtLeast(0f))
    }

    fun columnCount(widthDp: Float): Int = when {
        widthDp >= 1000f -> 3
        widthDp >= 520f -> 2
        else -> 1
    }
}
