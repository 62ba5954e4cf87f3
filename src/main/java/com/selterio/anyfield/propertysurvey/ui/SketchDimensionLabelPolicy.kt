package com.selterio.anyfield.propertysurvey.ui

/**
 * Sketch labeling convention: only chain dimensions get the total prefix.
 */
internal object SketchDimensionLabelPolicy {
    const val TOTAL_PREFIX: String = "Σ "

    /**
     * Only the exact kind "chain" gets the prefix, e.g. "12.5" becomes "Σ 12.5".
     */
    fun value(kind: String, measured: String): String =
        if (kind == "chain") TOTAL_PREFIX + measured else measured
}
