/*
 * Holds a result face's id, segments, boundary points, and land and base flags.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class ResultBoundaryFace(
    val id: String,
    val segments: List<ResultFaceSegment>,
    val boundary: List<ResultFramePoint>,
    val land: Boolean,
    val base: Boolean
)
