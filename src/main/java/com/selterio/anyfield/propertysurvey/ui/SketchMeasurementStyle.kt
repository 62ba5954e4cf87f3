/*
 * Classifies a sketch value by comparing its original and adopted numbers, then maps each class to
 * an opaque ARGB color.
 */
package com.selterio.anyfield.propertysurvey.ui

import kotlin.math.abs

/** Black marks measured values, blue inferred, amber adjusted and red an issue. */
internal object SketchMeasurementStyle {
    fun source(original: Double?, adopted: Double?, issue: Boolean = false): Source = when {
        issue -> Source.ISSUE
        original == null && adopted != null -> Source.INFERRED
        // Differences up to 0.000001 count as unchanged, so original 2.5 and adopted 2.5000004
        // stay MEASURED; a null adopted value also falls through to MEASURED.
        original != null && adopted != null && abs(original - adopted) > .000_001 -> Source.ADJUSTED
        else -> Source.MEASURED
    }

    fun color(source: Source): Int = when (source) {
        Source.MEASURED -> 0xFF000000.toInt()
        Source.INFERRED -> 0xFF155FBA.toInt()
        Source.ADJUSTED -> 0xFF9B5700.toInt()
        Source.ISSUE -> 0xFFBE3E3A.toInt()
    }

    enum class Source { MEASURED, INFERRED, ADJUSTED, ISSUE }
}
