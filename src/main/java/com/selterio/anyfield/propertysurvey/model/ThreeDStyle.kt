/*
 * Immutable settings for a 3D view: floor height and two colour ints.
 */
package com.selterio.anyfield.propertysurvey.model

data class ThreeDStyle(
    val floorHeightMeters: Double = 3.0,
    val backgroundColor: Int = 0xFFF7F7F2.toInt(),
    val groundColor: Int = 0xFFE5E7E2.toInt()
)
