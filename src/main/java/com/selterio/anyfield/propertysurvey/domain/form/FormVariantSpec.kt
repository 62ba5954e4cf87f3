package com.selterio.anyfield.propertysurvey.domain.form

/** Reusable variant branch contract. */
data class FormVariantSpec(
    val selectorFieldId: String,
    val commonFieldIds: List<String>,
    val variants: List<FormVariant>
)
