package com.selterio.anyfield.propertysurvey.media

/** Identifies the project, page, section, record and field a media item belongs to. */
data class GenericMediaOwner(
    val projectId: String,
    val pageId: String,
    val sectionId: String,
    val recordId: String,
    val fieldId: String,
    val categoryId: String? = null,
    val spatialFeatureId: String? = null,
)
