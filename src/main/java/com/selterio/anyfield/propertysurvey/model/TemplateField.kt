/*
 * Describes one form field of a template as an immutable value; every property except id and label
 * has a default, so callers can build a field naming only the settings that differ.
 */
package com.selterio.anyfield.propertysurvey.model

data class TemplateField(
    val id: String,
    val label: String,
    val hint: String = "",
    val required: Boolean = false,
    val inputMode: String = "text",
    val listVisible: Boolean = false,
    val listWidthWeight: Float = 1f,
    val formWidth: String = "auto",
    val defaultSource: String = "manual",
    val defaultValue: String = "",
    val options: List<String> = emptyList(),
    val requiredWhen: String = "",
    val visibleWhen: String = "",
    val group: String = "",
    val unit: String = "",
    val readOnly: Boolean = false,
    val optionLabels: Map<String, String> = emptyMap()
)
