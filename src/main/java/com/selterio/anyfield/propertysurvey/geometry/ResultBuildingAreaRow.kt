/*
 * Carries one row of building-area values for a structure and floor; buildingArea is stored as
 * given, not computed here.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class ResultBuildingAreaRow(
    val structureCode: String,
    val structureName: String,
    val floor: Int,
    val area: Double,
    val buildingFactor: Double,
    val buildingArea: Double
)
