package com.selterio.anyfield.propertysurvey.ui

/**
 * Chain dimensions are not hit-tested through their geometry path.
 */
internal object SketchDimensionHitPolicy {
    /**
     * Every kind except exactly "chain", unknown kinds included, uses the geometry path.
     */
    fun usesGeometryPath(kind: String): Boolean = kind != "chain"
}
