package com.selterio.anyfield.propertysurvey.ui

/**
 * Relates world scale to screen density.
 *
 * A ratio of one shows exact scale; invalid input falls back to one.
 */
internal object SketchDrawingScalePolicy {
    fun factor(worldScale: Float, density: Float): Float {
        // NaN, infinite, zero or negative inputs give 1, so lengths stay unscaled.
        if (!worldScale.isFinite() || !density.isFinite() || worldScale <= 0f || density <= 0f) return 1f
        // For example, worldScale 3 at density 2 gives 1.5.
        return worldScale / density
    }

    fun screenLength(basePixels: Float, worldScale: Float, density: Float): Float =
        basePixels * factor(worldScale, density)
}
