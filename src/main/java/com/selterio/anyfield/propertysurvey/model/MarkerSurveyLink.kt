/*
 * Names the survey section and field ids a marker opens; focusFieldId is optional.
 */
package com.selterio.anyfield.propertysurvey.model

data class MarkerSurveyLink(
    val surveySection: String,
    val idFieldId: String,
    val focusFieldId: String? = null,
    val actionLabel: String = "打开调查表"
)
