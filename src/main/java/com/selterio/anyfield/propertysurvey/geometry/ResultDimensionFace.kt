/*
 * Pairs a SolvedFace with its ResultFaceSegment list and the ResultFramePoint list that traces its
 * boundary.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.SolvedFace

data class ResultDimensionFace(
    val solved: SolvedFace,
    val segments: List<ResultFaceSegment>,
    val boundary: List<ResultFramePoint>
)
