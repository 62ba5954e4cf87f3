/*
 * Connects template sections to the generic form rule engine. spec turns a section's field
 * definitions into a FormSpec, and visibleFields and issues run FormRuleEvaluator on that spec,
 * then map the results back to the section's definitions. Media fields are kept out of the spec's
 * required flag, so issues checks them separately by comparing capture counts with each field's
 * media settings. variantDefaults supplies a chosen variant's defaults without overwriting values
 * already entered.
 */
package com.selterio.anyfield.template

import com.selterio.anyfield.propertysurvey.domain.form.FormFieldIssue
import com.selterio.anyfield.propertysurvey.domain.form.FormFieldSpec
import com.selterio.anyfield.propertysurvey.domain.form.FormRuleEvaluator
import com.selterio.anyfield.propertysurvey.domain.form.FormSpec
import com.selterio.anyfield.propertysurvey.domain.form.FormVariant
import com.selterio.anyfield.propertysurvey.domain.form.FormVariantSpec

object GenericFormAdapter {
    private val mediaTypes = setOf(FieldType.PHOTO, FieldType.ATTACHMENT)
    /**
     * editable treats a field as read-only when its default comes from one of these sources.
     */
    private val systemSources = setOf("houseId", "recordNumber", "measurement")

    fun editable(field: FieldDefinition): Boolean =
        !field.readOnly && field.defaultSource !in systemSources

    fun spec(section: FormSection): FormSpec = FormSpec(
        fields = section.fields.map { field ->
            FormFieldSpec(
                id = field.id,
                label = field.label,
                inputMode = when (field.type) {
                    FieldType.NUMBER -> "decimal"
                    FieldType.SINGLE_CHOICE -> "select"
                    FieldType.MULTILINE -> "multiline"
                    FieldType.PHOTO, FieldType.ATTACHMENT -> "media"
                    // Only plain text fields use the definition's own inputMode, and a blank one
                    // falls back to text.
                    FieldType.TEXT -> field.inputMode.ifBlank { "text" }
                },
                required = field.required && field.type !in mediaTypes,
                options = field.options.map { it.value },
                visibleWhen = field.visibleWhen,
                requiredWhen = field.requiredWhen,
                defaultSource = field.defaultSource,
                defaultValue = field.defaultValue
            )
        },
        variant = section.record?.variantSelector?.let { selector ->
            FormVariantSpec(
                selectorFieldId = selector.fieldId,
                commonFieldIds = selector.commonFieldIds,
                variants = selector.variants.map { FormVariant(it.value, it.fieldIds) }
            )
        }
    )

    fun visibleFields(section: FormSection, values: Map<String, String>): List<FieldDefinition> {
        // The evaluator returns field specs, so their ids are mapped back to definitions; every
        // spec id comes from a section field.
        val byId = section.fields.associateBy { it.id }
        return FormRuleEvaluator.visibleFields(spec(section), values)
            .map { byId.getValue(it.id) }
    }

    /**
     * A field is required if it is flagged, or if its media settings demand a capture or a
     * positive minimum count.
     */
    fun required(field: FieldDefinition): Boolean =
        field.required || field.media?.let { it.requiredCapture || it.minCount > 0 } == true

    fun issues(
        section: FormSection,
        values: Map<String, String>,
        mediaCount: (FieldDefinition) -> Int = { 0 }
    ): List<FormFieldIssue> {
        val base = FormRuleEvaluator.issues(spec(section), values)
        val mediaIssues = visibleFields(section, values)
            .filter { it.type in mediaTypes }
            .mapNotNull { field ->
                val config = field.media
                    ?: return@mapNotNull FormFieldIssue(field.id, "${field.label}缺少媒体配置")
                val count = mediaCount(field)
                // Example: a required field with minCount 0 gives a minimum of 1, and minCount 3
                // gives 3 either way. With the default counter of 0, every required media field
                // reports an issue.
                val minimum = maxOf(config.minCount, if (required(field)) 1 else 0)
                when {
                    count < minimum -> FormFieldIssue(field.id, "${field.label}至少需要${minimum}份")
                    count > config.maxCount -> FormFieldIssue(field.id, "${field.label}最多允许${config.maxCount}份")
                    else -> null
                }
            }
        // Rule issues come first, followed by media issues in visible-field order.
        return base + mediaIssues
    }

    fun variantDefaults(
        section: FormSection,
        variantValue: String,
        values: Map<String, String>
    ): Map<String, String> {
        // singleOrNull gives null when no variant has the value or several variants share it, so
        // no defaults apply in either case.
        val variant = section.record?.variantSelector?.variants
            ?.singleOrNull { it.value == variantValue }
        val defaults = variant?.defaults ?: emptyMap()
        // Example: defaults {a=1, b=2} with a already in values returns only b=2.
        return defaults.filterKeys { it !in values }
    }
}
