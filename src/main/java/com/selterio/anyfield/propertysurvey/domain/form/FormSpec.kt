package com.selterio.anyfield.propertysurvey.domain.form

/** Pure form schema model. */
data class FormSpec(
    val fields: List<FormFieldSpec>,
    val conditions: List<FormCondition> = emptyList(),
    val variant: FormVariantSpec? = null,
)
