/*
 * Decides whether template fields and photo categories are shown or required, and gathers a form's
 * issue messages, by checking the template's survey conditions against the current answer values.
 * Field visibility, requirement and generic validation go to FormRuleEvaluator through
 * PropertySurveyFormAdapter, while photo and "measurement" rules are worked out here. Conditions
 * that share an id form one group, and a group counts as triggered when the rule with that id
 * matches.
 */
package com.selterio.anyfield.propertysurvey.domain

import com.selterio.anyfield.propertysurvey.domain.form.FormRuleEvaluator
import com.selterio.anyfield.propertysurvey.domain.form.PropertySurveyFormAdapter
import com.selterio.anyfield.propertysurvey.model.PhotoCategory
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SurveyCondition
import com.selterio.anyfield.propertysurvey.model.TemplateField
import java.math.BigDecimal

object SurveyConditionPolicy {
    fun matches(ruleId: String, rules: List<SurveyCondition>, values: Map<String, String>): Boolean =
        FormRuleEvaluator.matches(ruleId, rules.map(PropertySurveyFormAdapter::condition), values)

    /**
     * Groups one form's conditions of the given action aimed at itemId by id; groupBy never yields
     * an empty list, so callers may take first().
     */
    private fun targetGroups(
        template: ProjectTemplate,
        formId: String,
        action: String,
        itemId: String
    ) = template.conditions
        .filter { it.formId == formId && it.action == action && it.targetFieldId == itemId }
        .groupBy { it.id }
        .values

    /**
     * Evaluates the group under its shared id, with only the group's own conditions as the rule
     * set.
     */
    private fun triggered(group: List<SurveyCondition>, values: Map<String, String>) =
        matches(group.first().id, group, values)

    fun visible(
        field: TemplateField,
        template: ProjectTemplate,
        formId: String,
        values: Map<String, String>
    ): Boolean =
        FormRuleEvaluator.visible(
            PropertySurveyFormAdapter.field(field),
            PropertySurveyFormAdapter.spec(listOf(field), template, formId),
            values
        )

    fun required(
        field: TemplateField,
        template: ProjectTemplate,
        formId: String,
        values: Map<String, String>
    ): Boolean =
        FormRuleEvaluator.required(
            PropertySurveyFormAdapter.field(field),
            PropertySurveyFormAdapter.spec(listOf(field), template, formId),
            values
        )

    fun visible(photo: PhotoCategory, template: ProjectTemplate, values: Map<String, String>): Boolean {
        val presentedByRule = matches(
            photo.visibleWhen,
            template.conditions.filter { it.formId == photo.formId },
            values
        )
        // A failing visibleWhen hides the photo at once; when no "show" group targets it, all()
        // over nothing returns true.
        if (!presentedByRule) return false

        // Every "show" group targeting this photo must be triggered for it to appear.
        return targetGroups(template, photo.formId, "show", photo.id)
            .all { group -> triggered(group, values) }
    }

    fun minimumPhotos(photo: PhotoCategory, template: ProjectTemplate, values: Map<String, String>): Int {
        // A blank requiredWhen always applies requiredCount; otherwise the count applies only when
        // that rule matches among the photo form's conditions.
        val baseRequirement = if (photo.requiredWhen.isBlank() || matches(
                photo.requiredWhen,
                template.conditions.filter { it.formId == photo.formId },
                values
            )
        ) {
            photo.requiredCount
        } else {
            0
        }
        // A triggered requirePhoto group raises the minimum to at least one without lowering a
        // larger count: base 0 becomes 1, base 3 stays 3.
        if (targetGroups(template, photo.formId, "requirePhoto", photo.id).any { triggered(it, values) }) {
            return maxOf(1, baseRequirement)
        }
        return baseRequirement
    }

    fun fieldsIssues(
        fields: List<TemplateField>,
        template: ProjectTemplate,
        formId: String,
        values: Map<String, String>
    ): List<String> {
        // For the attachment section of a template with attachment types, only the fields visible
        // for the selected record variant are validated.
        val involvedFields = if (formId == template.attachmentSectionId && template.attachmentTypes.isNotEmpty()) {
            val selectedType = SurveyRecordVariantPolicy.selected(template, values)
            SurveyRecordVariantPolicy.visibleFields(
                fields,
                selectedType,
                values,
                template
            )
        } else {
            fields
        }
        val validationIssues = FormRuleEvaluator.issues(
            PropertySurveyFormAdapter.spec(involvedFields, template, formId),
            values
        ).map { it.message }
        val measurementIssues = template.conditions
            .filter { it.formId == formId && it.action == "measurement" }
            .groupBy { it.id }
            .values
            .mapNotNull { group ->
                if (!triggered(group, values)) {
                    return@mapNotNull null
                }
                val targetId = group.first().targetFieldId
                val adopted = SurveyDefaultsPolicy.adoptedQuantity(values)
                val expected = values[targetId]?.toBigDecimalOrNull()
                // compareTo ignores scale, so "2.50" equals an adopted 2.5; a missing or
                // non-numeric value on either side reports the issue.
                if (adopted != null && expected != null && expected.compareTo(BigDecimal(adopted)) == 0) {
                    return@mapNotNull null
                }
                // A blank message falls back to a fixed default prompt.
                group.first().message.ifBlank { "请补齐此计量方式需要的数值" }
            }
        return validationIssues + measurementIssues
    }
}
