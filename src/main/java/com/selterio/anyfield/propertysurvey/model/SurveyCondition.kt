/*
 * Holds one field rule as strings; combine defaults to "all" and action to "show".
 */
package com.selterio.anyfield.propertysurvey.model

data class SurveyCondition(
    val id: String,
    val formId: String,
    val fieldId: String,
    val operator: String,
    val value: String = "",
    val combine: String = "all",
    val action: String = "show",
    val targetFieldId: String = "",
    val message: String = ""
)
