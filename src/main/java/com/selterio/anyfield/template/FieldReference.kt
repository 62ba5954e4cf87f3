/*
 * Identifies a field by its page, section and field ids together.
 */
package com.selterio.anyfield.template

data class FieldReference(val pageId: String, val sectionId: String, val fieldId: String)
