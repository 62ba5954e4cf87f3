/*
 * Describes one form field: type, label, layout width, choices and optional media settings, plus
 * defaults, conditional rules and input hints that callers may omit.
 */
package com.selterio.anyfield.template

data class FieldDefinition(
    val id: String,
    val label: String,
    val type: FieldType,
    val required: Boolean,
    val placeholder: String,
    val unit: String,
    val formWidth: FormWidth,
    val options: List<FieldOption>,
    val media: MediaConfiguration?,
    val defaultSource: String = "manual",
    val defaultValue: String = "",
    val requiredWhen: String = "",
    val visibleWhen: String = "",
    val readOnly: Boolean = false,
    val inputMode: String = "",
)
