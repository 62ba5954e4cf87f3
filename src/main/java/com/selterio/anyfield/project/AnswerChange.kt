/*
 * Holds one field's new value, addressed by page, section, record and field ids.
 */
package com.selterio.anyfield.project

data class AnswerChange(
    val pageId: String,
    val sectionId: String,
    val recordId: String,
    val fieldId: String,
    val value: String,
    val editingIdentity: String? = null
)
