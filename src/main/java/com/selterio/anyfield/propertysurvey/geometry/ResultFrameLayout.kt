/*
 * Stores a result-frame layout, with precomputed vertices, bounds and label positions, plus the
 * scale factor and center that transform uses to map raw [x, y] points into the frame.
 */
package com.selterio.anyfield.propertysurvey.geometry

import org.json.JSONArray

data class ResultFrameLayout(
    val scale: Int,
    val factor: Double,
    val centerX: Double,
    val centerY: Double,
    val globalVertices: Map<String, ResultFramePoint>,
    val bounds: ResultFrameBounds,

    /**
     * Result-frame screen positions for structure labels.
     */
    val annotations: Map<String, StructureAnnotationPosition> = emptyMap(),
) {
    /**
     * Scales the array's first two numbers by factor and offsets them by the center; with factor
     * 2, center (100, 50) and point [3, -1], the result is (106, 48).
     */
    fun transform(point: JSONArray): ResultFramePoint =
        ResultFramePoint(
            x = centerX + point.getDouble(0) * factor,
            y = centerY + point.getDouble(1) * factor,
        )
}
