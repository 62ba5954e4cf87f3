/*
 * Holds one boundary piece of a face, with a bulge for arcs.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class ResultFaceSegment(
    val edgeId: String,
    val start: ResultFramePoint,
    val end: ResultFramePoint,
    val bulge: Double = 0.0,
)
