/*
 * Decides which canvas input source to restore when an input opens.
 */
package com.selterio.anyfield.propertysurvey.ui

object CanvasInputSourcePolicy {
    /**
     * The match is exact and case-sensitive, so "Numeric" is not treated as numeric.
     */
    fun numeric(inputMode: String): Boolean = inputMode in setOf(
        "decimal",
        "integer",
        "number",
        "numeric",
    )

    /**
     * The remembered source is kept only for numeric modes outside structure and marker input.
     * Every other case resets to the numeric pad.
     */
    fun restored(
        inputMode: String,
        structureInput: Boolean,
        markerInput: Boolean,
        remembered: CanvasInputSource,
    ): CanvasInputSource = if (numeric(inputMode) && !structureInput && !markerInput) {
        remembered
    } else {
        CanvasInputSource.NUMERIC_PAD
    }
}
