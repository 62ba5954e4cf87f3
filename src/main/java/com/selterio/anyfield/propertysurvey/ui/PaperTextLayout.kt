/*
 * Splits text into lines that fit a pixel width. Each newline starts a paragraph, and each
 * paragraph is cut by measured character count, not at word boundaries. An empty paragraph still
 * yields one empty line.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Paint

object PaperTextLayout {
    fun wrap(value: String, measure: Paint, availableWidth: Float): List<String> =
        value.split('\n').flatMap { source ->
            val lines = mutableListOf<String>()
            var index = 0
            while (index < source.length) {
                // Width is clamped to at least 1 px and the count to at least 1. A character wider
                // than the line still advances the index, so the loop always ends, and a width of
                // 0 puts each character on its own line.
                val count = measure.breakText(
                    source,
                    index,
                    source.length,
                    true,
                    availableWidth.coerceAtLeast(1f),
                    null,
                ).coerceAtLeast(1)
                lines += source.substring(index, index + count)
                index += count
            }
            lines.ifEmpty { listOf("") }
        }
}
