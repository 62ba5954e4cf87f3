/*
 * Ties a layer id to a page and section, with a nullable record relation id.
 */
package com.selterio.anyfield.template

data class SpatialRecordLink(
    val layerId: String,
    val pageId: String,
    val sectionId: String,
    val recordRelationId: String?,
)
