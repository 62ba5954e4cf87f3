package com.selterio.anyfield.propertysurvey.domain.form

/** 条件关系模型：字段满足条件时对目标字段执行动作。 */
data class FormCondition(
    val id: String,
    val fieldId: String,
    val operator: String,
    val value: String = "",
    val combine: String = "all",
    val action: String = "show",
    val targetFieldId: String = "",
)
