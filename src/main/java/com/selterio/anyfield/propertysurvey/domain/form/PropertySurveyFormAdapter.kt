/*
 * Maps the survey template DTOs onto the neutral form contracts, copying every property one to
 * one. spec combines the other two: each given field goes through field, and each template
 * condition whose formId matches the requested id goes through condition.
 */
package com.selterio.anyfield.propertysurvey.domain.form

import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SurveyCondition
import com.selterio.anyfield.propertysurvey.model.TemplateField

/**
 * Converts the PropertySurvey DTOs into the neutral contracts
 * FormFieldSpec / FormCondition / FormSpec.
 */
object PropertySurveyFormAdapter {
    fun field(field: TemplateField): FormFieldSpec = FormFieldSpec(
        id = field.id,
        label = field.label,
        inputMode = field.inputMode,
        required = field.required,
        options = field.options,
        visibleWhen = field.visibleWhen,
        requiredWhen = field.requiredWhen,
        defaultSource = field.defaultSource,
        defaultValue = field.defaultValue
    )

    fun condition(rule: SurveyCondition): FormCondition = FormCondition(
        id = rule.id,
        fieldId = rule.fieldId,
        operator = rule.operator,
        value = rule.value,
        combine = rule.combine,
        action = rule.action,
        targetFieldId = rule.targetFieldId
    )

    /**
     * Fields keep their given order and get no formId check; only conditions are filtered, so an
     * unmatched formId yields an empty condition list.
     */
    fun spec(fields: List<TemplateField>, template: ProjectTemplate, formId: String): FormSpec = FormSpec(
        fields = fields.map(::field),
        conditions = template.conditions.filter { it.formId == formId }.map(::condition)
    )
}
