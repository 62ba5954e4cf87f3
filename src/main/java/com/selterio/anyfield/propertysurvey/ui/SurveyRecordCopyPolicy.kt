/*
 * Picks which of a record's values carry into a copy.
 */
package com.selterio.anyfield.propertysurvey.ui

import com.selterio.anyfield.propertysurvey.model.TemplateField

internal object SurveyRecordCopyPolicy {
  /**
   * Keeps only editable, non-numeric fields without the record number or a houseId, measurement or
   * recordNumber default that have a source value.
   */
  fun retainedValues(
    source: Map<String, String>, fields: List<TemplateField>, numberFieldId: String
  ): Map<String, String> = fields.filter { field ->
    field.id != numberFieldId && !field.readOnly && field.inputMode !in setOf("integer", "decimal") &&
      field.defaultSource !in setOf("houseId", "measurement", "recordNumber")
  }.mapNotNull { field -> source[field.id]?.let { field.id to it } }.toMap()
}
