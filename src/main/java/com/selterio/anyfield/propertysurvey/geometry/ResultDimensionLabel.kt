/*
 * Ties one measured value in meters to a face id, its edge ids, a segment, an interior point and
 * an owner area.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class ResultDimensionLabel(
    val faceId: String,
    val edgeIds: List<String>,
    val segment: ResultFaceSegment,
    val interior: ResultFramePoint,
    val valueMeters: Double,
    val ownerAreaSquareMeters: Double
)
