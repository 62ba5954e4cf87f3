/*
 * Holds a default panel width with minimum and maximum bounds in dp, plus three label strings.
 */
package com.selterio.anyfield.propertysurvey.model

data class SurveyLayout(
    val panelWidthDp: Float = 390f,
    val panelMinWidthDp: Float = 340f,
    val panelMaxWidthDp: Float = 460f,
    val houseLabel: String = "调查对象",
    val attachmentsLabel: String = "关联记录",
    val photosLabel: String = "照片"
)
