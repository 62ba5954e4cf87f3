/*
 * Holds one link between a map page layer and a survey section record, with its geometry.
 */
package com.selterio.anyfield.project

data class SpatialFeatureLink(
    val id: String,
    val mapPageId: String,
    val layerId: String,
    val surveyPageId: String,
    val sectionId: String,
    val recordRelationId: String?,
    val recordId: String,
    val geometryType: String,
    val geometryJson: String
)
