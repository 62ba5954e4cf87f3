package com.selterio.anyfield.propertysurvey.domain.form

/** 依赖模型只负责表达“父字段满足什么条件时子字段生效”，不包含渲染细节。 */
data class FormFieldDependency(
    val fieldId: String,
    val operator: String,
    val value: String,
)
