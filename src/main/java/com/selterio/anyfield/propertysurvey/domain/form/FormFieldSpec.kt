package com.selterio.anyfield.propertysurvey.domain.form

/** 字段规范：描述单个字段的输入方式、选项、条件与默认值，不绑定具体渲染组件。 */
data class FormFieldSpec(
    val id: String,
    val label: String,
    val inputMode: String = "text",
    val required: Boolean = false,
    val options: List<String> = emptyList(),
    val visibleWhen: String = "",
    val requiredWhen: String = "",
    val defaultSource: String = "manual",
    val defaultValue: String = "",
    val dependency: FormFieldDependency? = null,
)
