/*
 * Builds the subtitle and the search match for a survey record type choice, both reading field
 * defaults through shownDefault, which swaps a default value for its option label. description
 * shows the material and specification defaults; matches checks query terms against the type's
 * text.
 */
package com.selterio.anyfield.propertysurvey.ui

import com.selterio.anyfield.propertysurvey.model.SurveyInputField
import com.selterio.anyfield.propertysurvey.model.SurveyRecordType

/** 调查项选择文案：只展示能区分材料差异的默认属性，没有时退回单位。 */
object SurveyTypeChoicePolicy {
    /** 默认值对应的选项显示文本，没有匹配选项时用默认值本身。 */
    private fun shownDefault(field: SurveyInputField): String =
        field.defaultValue?.let { default ->
            field.options.firstOrNull { it.first == default }?.second ?: default
        }.orEmpty().trim()

    fun description(type: SurveyRecordType): String {
        val fields = type.inputFields
            .filter { it.fieldId in setOf("material", "specification") }
            .map { field -> shownDefault(field) }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" · ")
        // When neither field has a non-blank default, the subtitle is the unit alone.
        return fields.ifBlank { type.unit }
    }

    fun matches(type: SurveyRecordType, query: String): Boolean {
        val terms = query.trim().split(Regex("\\s+")).filter(String::isNotBlank)
        val searchable = buildList {
            add(type.name)
            add(type.group)
            add(type.unit)
            type.inputFields.forEach { field ->
                add(field.label)
                add(shownDefault(field))
                add(field.defaultValue.orEmpty())
            }
        }.joinToString(" ")
        // A blank query yields no terms, so all() is true and every type matches.
        return terms.all { searchable.contains(it, ignoreCase = true) }
    }
}
