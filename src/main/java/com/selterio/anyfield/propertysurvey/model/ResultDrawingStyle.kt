/*
 * Collects layer names, color numbers, sizes and leader ratios for drawing survey results; every
 * field has a default, so callers pass only what differs.
 */
package com.selterio.anyfield.propertysurvey.model

/**
 * dimensionColor defaults to the annotationColor passed in the same call, but copy() keeps the
 * existing dimensionColor instead of deriving it again.
 */
data class ResultDrawingStyle(
    val landLayer: String = "",
    val baseLayer: String = "",
    val structureLayer: String = "",
    val structureAnnotationLayer: String = "",
    val dimensionLayer: String = "",
    val landColor: Int = 1,
    val baseColor: Int = 7,
    val structureColor: Int = 7,
    val annotationColor: Int = 7,
    val geometryWidthAt100: Double = 0.03,
    val maximumGeometryWidth: Double = 0.2,
    val structureTextHeightAt100: Double = 0.3,
    val dimensionTextHeightAt100: Double = 0.15,
    val textWidthFactor: Double = 0.8,
    val dimensionDigits: Int = 2,
    val dimensionColor: Int = annotationColor,
    val floorOutlineLayer: String = "",
    val floorOutlineColor: Int = 7,
    val floorAttachmentLayer: String = "",
    val floorAttachmentColor: Int = 7,
    val frameLayer: String = "",
    val frameColor: Int = 7,
    val leaderPenetrationPaperMm: Double = 2.0,
    val leaderMaxInteriorSpanRatio: Double = 0.45,
    val leaderMinTextHeightRatio: Double = 0.8
)
