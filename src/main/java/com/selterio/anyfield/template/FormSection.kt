/*
 * Holds one template section: its fields, record settings, cardinality and an optional number
 * field.
 */
package com.selterio.anyfield.template

data class FormSection(
    val id: String,
    val title: String,
    val relationId: String,
    val cardinality: SectionCardinality,
    val record: RecordConfiguration?,
    val fields: List<FieldDefinition>,
    val numberFieldId: String? = null
)
