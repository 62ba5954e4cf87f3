package com.selterio.anyfield.template

/**
 * One choice of a single-choice field: the stored value and the label shown for it.
 */
data class FieldOption(
    val value: String,
    val label: String,
)
