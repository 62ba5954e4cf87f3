/*
 * Holds one rule's settings as immutable values; only filter, groupBy, groupSelection, floorRange,
 * digits and emptyPolicy have defaults.
 */
package com.selterio.anyfield.propertysurvey.model

data class ResultMetricRule(
    val id: String,
    val outputName: String,
    val valueType: String,
    val source: String,
    val filter: String = "",
    val groupBy: List<String> = emptyList(),
    val groupSelection: String = "",
    val aggregate: String,
    val valueField: String,
    val floorRange: String = "",
    val digits: Int? = null,
    val emptyPolicy: String = "blank"
)
