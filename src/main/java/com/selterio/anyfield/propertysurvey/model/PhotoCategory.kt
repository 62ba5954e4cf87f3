/*
 * Immutable value with an id, label, required and optional maximum counts, two condition strings
 * and form and field references; it has no logic.
 */
package com.selterio.anyfield.propertysurvey.model

data class PhotoCategory(
    val id: String,
    val label: String,
    val requiredCount: Int = 0,
    val formId: String = "",
    val fieldId: String = "",
    val maxCount: Int? = null,
    val requiredWhen: String = "",
    val visibleWhen: String = "",
    val relatedFieldId: String = ""
)
