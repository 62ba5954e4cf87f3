/*
 * Object naming and numbering settings plus the field references used for list summaries and
 * search.
 */
package com.selterio.anyfield.template

public data class ObjectDefinition(
  val term: String,
  val numberLabel: String,
  val numberField: FieldReference?,
  val prefix: String,
  val digits: Int,
  val autoIncrement: Boolean,
  val listSummaryFields: List<FieldReference>,
  val searchFields: List<FieldReference>,
)
