/*
 * Stacks the survey page vertically by advancing a running y offset: an optional title, an
 * optional status line, an optional photo strip, then, for each field, a section header whenever
 * the group changes and a row with label, input and optional error. The result is a Layout whose
 * helpers look up a row by id or find the next text-editable row. Label, input and error heights
 * scale with fontScale; the gaps between blocks are fixed.
 */
package com.selterio.anyfield.propertysurvey.ui

/** Pure geometry for the property survey page. */
object SurveyPageLayoutPolicy {
    data class Block(val top: Float, val height: Float) {
        val bottom: Float get() = top + height
    }

    enum class PhotoMode { NONE, SINGLE, CATEGORIES }

    data class Field(
        val id: String,
        val group: String = "",
        val inlineChoice: Boolean = false,
        val multiline: Boolean = false,
        val hasError: Boolean = false,
        val lineCount: Int = 1,
        val textEditable: Boolean = true,
        val labelLineCount: Int = 1,
    )

    data class Section(val name: String, val block: Block, val fieldIds: List<String>)
    data class FieldRow(
        val id: String,
        val block: Block,
        val textEditable: Boolean,
        val label: Block,
        val value: Block,
        val error: Block?,
    )

    data class Layout(
        val title: Block?,
        val status: Block?,
        val photos: Block?,
        val photoMode: PhotoMode,
        val photoTileSize: Float,
        val sections: List<Section>,
        val fields: List<FieldRow>,
        val totalHeight: Float,
    ) {
        fun field(id: String): FieldRow? = fields.find { it.id == id }
        /**
         * Drops rows up to and including id, then returns the first later text-editable row;
         * returns null if id is absent or no such row follows.
         */
        fun nextTextField(id: String): FieldRow? = fields.dropWhile { it.id != id }
            .drop(1).firstOrNull { it.textEditable }
    }

    fun layout(
        contentWidth: Float,
        showTitle: Boolean,
        showStatus: Boolean,
        photoCategoryCount: Int,
        fields: List<Field>,
        defaultSection: String,
        fontScale: Float = 1f,
    ): Layout {
        require(contentWidth > 0f && !contentWidth.isInfinite() && !contentWidth.isNaN())
        require(photoCategoryCount >= 0)
        require(fontScale > 0f && !fontScale.isInfinite() && !fontScale.isNaN())

        var y = 0f
        // The title sits at a fixed top of 20, so y becomes 50; the status goes 8 below whatever y
        // is.
        val title = if (showTitle) Block(20f, 30f).also { y = it.bottom } else null
        val status = if (showStatus) Block(y + 8f, 22f).also { y = it.bottom } else null
        val mode = when (photoCategoryCount) {
            0 -> PhotoMode.NONE
            1 -> PhotoMode.SINGLE
            else -> PhotoMode.CATEGORIES
        }
        val tileSize = if (mode == PhotoMode.SINGLE) 84f else 85f
        val photos = if (mode != PhotoMode.NONE) {
            // With categories and y = 50, the strip starts at 76 with height 28 + 85 + 42 = 155.
            Block(y + 26f, 28f + tileSize + if (mode == PhotoMode.CATEGORIES) 42f else 0f)
                .also { y = it.bottom }
        } else null

        val sections = mutableListOf<Section>()
        val rows = mutableListOf<FieldRow>()
        var previous: String? = null
        fields.forEachIndexed { index, field ->
            val section = field.group.ifBlank { defaultSection }
            if (section != previous) {
                // A new section header covers the run of consecutive fields sharing this group.
                val header = Block(y + 26f, 18f)
                // Looks ahead only while the group matches, so a group that reappears after
                // another group gets a second Section with the same name.
                val ids = fields.drop(index).takeWhile {
                    (it.group.ifBlank { defaultSection }) == section
                }.map { it.id }
                sections += Section(section, header, ids)
                y = header.bottom + 10f
                previous = section
            }
            val rowTop = y
            val label = Block(y + 8f, 20f * fontScale * field.labelLineCount.coerceAtLeast(1))
            // Multiline height is capped at three lines: lineCount 5 at fontScale 1 gives 24 * 3 +
            // 8 = 80, while a single line gives 32 and is raised to 44 below.
            val inputHeight = (24f * fontScale * if (field.multiline) {
                field.lineCount.coerceIn(1, 3)
            } else 1) + 8f
            val value = Block(label.bottom + 2f, inputHeight.coerceAtLeast(44f))
            val error = if (field.hasError) Block(value.bottom + 2f, 16f * fontScale) else null
            rows += FieldRow(
                field.id,
                Block(rowTop, (error?.bottom ?: value.bottom) - rowTop + 10f),
                field.textEditable && !field.inlineChoice,
                label,
                value,
                error,
            )
            y = rows.last().block.bottom
        }
        // Adds a 40 bottom margin below the last block.
        return Layout(title, status, photos, mode, tileSize, sections, rows, y + 40f)
    }
}
