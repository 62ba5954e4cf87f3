package com.selterio.anyfield.propertysurvey.domain.form

/** 字段阻断项：字段 ID 与提示信息。 */
data class FormFieldIssue(
    val fieldId: String,
    val message: String,
)
