/*
 * Resolves which survey record type a form's saved values point to, and derives from that type
 * which inputs are shown, what values a chosen type writes and how a measured quantity is adopted.
 * visibleInputs is the shared core: it turns a type's input fields into form specs with their
 * conditions and lets FormRuleEvaluator decide visibility, with the measure-mode input pinned to
 * the type's own mode. apply writes a chosen type into a mutable value map. effectiveValues
 * rebuilds a separate map keyed by template field ids, and measurementIssues and listSummaries
 * read from it. The object keeps no state between calls.
 */
package com.selterio.anyfield.propertysurvey.domain

import com.selterio.anyfield.propertysurvey.domain.form.FormFieldDependency
import com.selterio.anyfield.propertysurvey.domain.form.FormFieldSpec
import com.selterio.anyfield.propertysurvey.domain.form.FormRuleEvaluator
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SurveyInputField
import com.selterio.anyfield.propertysurvey.model.SurveyRecordType
import com.selterio.anyfield.propertysurvey.model.TemplateField
import java.math.BigDecimal

object SurveyRecordVariantPolicy {

    /**
     * Returns the option string that stands for the type's canonical mode, so a select field shows
     * one of its own options. It tries the field default if it canonicalizes to the mode, then an
     * exact option, then the one option that canonicalizes to it. If two options canonicalize
     * alike, singleOrNull gives null and the bare canonical mode is returned.
     */
    fun measurementModeValue(type: SurveyRecordType): String {
        val mode = SurveyDefaultsPolicy.canonicalMode(type.measureMode)
        val modeField = type.inputFields.firstOrNull { it.fieldId == "measureMode" } ?: return mode
        modeField.defaultValue
            ?.takeIf { SurveyDefaultsPolicy.canonicalMode(it) == mode }
            ?.let { return it }
        return modeField.options.map { it.first }.firstOrNull { it == mode }
            ?: modeField.options.map { it.first }.singleOrNull { SurveyDefaultsPolicy.canonicalMode(it) == mode }
            ?: mode
    }

    /**
     * The first fallback text covers a saved type value that matches no type, or matches more than
     * one; the second covers nothing saved.
     */
    fun displayName(template: ProjectTemplate, values: Map<String, String>): String =
        selected(template, values)?.name
            ?: if (values[template.attachmentTypeFieldId].orEmpty().isNotBlank()) "请重新选择" else "选择调查对象"

    /**
     * A saved value matches a type by id, or by name only when the type field lists that exact
     * name as an option. Because of singleOrNull, two matching types give null, the same as no
     * match.
     */
    fun selected(template: ProjectTemplate, values: Map<String, String>): SurveyRecordType? {
        val saved = values[template.attachmentTypeFieldId].orEmpty()
        val optionRefs = template.attachmentFields.singleOrNull { it.id == template.attachmentTypeFieldId }?.options.orEmpty()
        return template.attachmentTypes.singleOrNull { it.id == saved || (it.name == saved && optionRefs.any { value -> value == saved }) }
    }

    fun visibleFields(
        fields: List<TemplateField>,
        type: SurveyRecordType?,
        values: Map<String, String> = emptyMap(),
        template: ProjectTemplate
    ): List<TemplateField> {
        // With no type chosen, only the number and type fields are shown.
        if (type == null) return fields.filter { it.id in setOf(template.attachmentNumberFieldId, template.attachmentTypeFieldId) }
        return fields.filter { it.id in setOf(template.attachmentNumberFieldId, template.attachmentTypeFieldId) } +
            visibleInputs(type, values).map {
                // The measure-mode field is always forced into list view, whatever its template
                // setting.
                it.templateField(type.id).let { field ->
                    if (it.fieldId == "measureMode") field.copy(listVisible = true) else field
                }
            }
    }

    /**
     * Stores the type name when the type field offers it as an option, otherwise the id, which is
     * what selected accepts when it reads the value back.
     */
    fun apply(type: SurveyRecordType, values: MutableMap<String, String>, template: ProjectTemplate) {
        val typeOptions = template.attachmentFields.singleOrNull { it.id == template.attachmentTypeFieldId }?.options.orEmpty()
        values[template.attachmentTypeFieldId] = if (type.name in typeOptions) type.name else type.id
        if (template.attachmentNameFieldId.isNotBlank() && template.attachmentNameFieldId != template.attachmentTypeFieldId) {
            values[template.attachmentNameFieldId] = type.name
        }
        // The plain "measureMode" key gets the raw type mode, while the per-type input key gets
        // the matching option string.
        values["measureMode"] = type.measureMode
        type.inputFields.firstOrNull { it.fieldId == "measureMode" }?.let { field ->
            values[field.key(type.id)] = measurementModeValue(type)
        }
        values[template.attachmentUnitFieldId] = type.unit
        // putIfAbsent keeps values already entered for this type; unit inputs are skipped here as
        // in visibleInputs.
        type.inputFields
            .filterNot { it.fieldId in setOf("unit", "areaInputUnit") }
            .forEach { field ->
                field.defaultValue?.let { values.putIfAbsent(field.key(type.id), it) }
            }
    }

    /**
     * Hidden inputs are dropped and the rest keep their declared order, since the final filter
     * runs over inputs and not over the evaluator's result.
     */
    fun visibleInputs(type: SurveyRecordType, values: Map<String, String>): List<SurveyInputField> {
        val inputs = type.inputFields.filterNot { it.fieldId in setOf("unit", "areaInputUnit") }
        val formFields = inputs.map { input ->
            FormFieldSpec(
                id = input.key(type.id),
                label = input.label,
                inputMode = input.type,
                dependency = input.conditionField?.let {
                    // The condition refers to another input of the same type by this prefixed id,
                    // and it is looked up in the same values map as the input keys.
                    FormFieldDependency("attachmentInput:${type.id}:$it", input.conditionOperator, input.conditionValue)
                }
            )
        }
        // Overriding the measure-mode entry makes conditions on the mode see the type's own mode,
        // not a stale saved choice.
        val effectiveValues = values + type.inputFields
            .filter { it.fieldId == "measureMode" }
            .associate { it.key(type.id) to measurementModeValue(type) }
        val visible = FormRuleEvaluator.orderedVisibleFields(formFields, effectiveValues).map { it.id }.toSet()
        return inputs.filter { it.key(type.id) in visible }
    }

    /**
     * Calculated-area modes fix square metres; direct-area modes take the unit of the visible area
     * input; any other mode gives null.
     */
    fun fixedAreaInputUnit(type: SurveyRecordType, values: Map<String, String>, mode: String?): String? =
        when {
            SurveyDefaultsPolicy.calculatedAreaMode(mode) -> "平方米"
            mode in setOf("直接面积", "面积", "area") -> SurveyDefaultsPolicy.areaUnitName(
                visibleInputs(type, values).firstOrNull { it.fieldId == "area" }?.unit
            )
            else -> null
        }

    /**
     * Blank values are dropped before take(3), so up to three filled inputs appear; an option
     * value is shown by its label when one exists.
     */
    fun summary(type: SurveyRecordType?, values: Map<String, String>): String {
        if (type == null) return ""
        return visibleInputs(type, values)
            .mapNotNull { input ->
                val raw = if (input.fieldId == "measureMode") measurementModeValue(type) else values[input.key(type.id)]
                raw?.takeIf(String::isNotBlank)?.let {
                    "${input.label} ${input.options.toMap()[it] ?: it}${input.unit}"
                }
            }
            .take(3)
            .joinToString(" · ")
    }

    /**
     * Every template field starts blank, so a value from a hidden input or from an earlier type
     * never leaks through.
     */
    fun effectiveValues(
        fields: List<TemplateField>,
        type: SurveyRecordType,
        values: Map<String, String>,
        template: ProjectTemplate
    ): Map<String, String> {
        val configurable = fields.map { it.id }.toSet()
        val cleared = fields.associate { it.id to "" }.toMutableMap()
        cleared[template.attachmentNumberFieldId] = values[template.attachmentNumberFieldId].orEmpty()
        cleared[template.attachmentTypeFieldId] = values[template.attachmentTypeFieldId].orEmpty()
        cleared[template.attachmentUnitFieldId] = type.unit
        cleared["unit"] = type.unit
        // A type with no inputs gets a blank mode, so no mode-specific branch below applies.
        cleared["measureMode"] = if (type.inputFields.isEmpty()) "" else type.measureMode
        visibleInputs(type, values).forEach { input ->
            if (input.fieldId in configurable && input.fieldId != "measureMode") {
                // Visible inputs are copied from their per-type keys to the plain field ids, but
                // only for ids the template declares.
                cleared[input.fieldId] = values[input.key(type.id)].orEmpty()
            }
        }
        // No quantity is adopted while the area units are inconsistent
        val fixedAreaUnit = if (areaUnitIssue(type, cleared, values) == null) {
            SurveyDefaultsPolicy.adoptedQuantity(cleared)
        } else {
            null
        }
        val fixedUnit = fixedAreaInputUnit(type, values, cleared["measureMode"])
        // When the area input has a fixed unit, the quantity is converted from that unit to the
        // type unit; if conversion fails, adoptedArea is null and the quantity field stays blank.
        val adoptedArea = if (fixedAreaUnit != null && fixedUnit != null) {
            SurveyDefaultsPolicy
                .convertAreaQuantity(BigDecimal(fixedAreaUnit), fixedUnit, cleared["unit"].orEmpty())
                ?.stripTrailingZeros()
                ?.toPlainString()
        } else {
            fixedAreaUnit
        }
        cleared[template.attachmentQuantityFieldId] = adoptedArea.orEmpty()
        if (adoptedArea != null) {
            // Dimension modes store the unconverted product as area, while volume and length modes
            // store the converted quantity.
            when (cleared["measureMode"]) {
                "lengthWidth", "长×宽", "长*宽",
                "quantityLengthWidth", "数量×长×宽", "数量*长*宽", "lengthHeight", "长×高", "长*高" ->
                    cleared["area"] = fixedAreaUnit.orEmpty()
                "体积", "直接体积", "volume", "lengthWidthHeight", "长*宽*高", "长×宽×高",
                "quantityLengthWidthHeight", "数量*长*宽*高", "数量×长×宽×高",
                "areaHeight", "面积*高", "面积×高" -> cleared["volume"] = adoptedArea
                "长度", "直接长度", "length", "quantityLength", "数量*长度", "数量×长度" ->
                    cleared["quantity"] = adoptedArea
            }
        }
        return cleared
    }

    /**
     * Returns at most one message: a unit mismatch comes first, and the blank-quantity check
     * applies only to types that have a measure-mode input.
     */
    fun measurementIssues(
        fields: List<TemplateField>,
        type: SurveyRecordType?,
        values: Map<String, String>,
        template: ProjectTemplate
    ): List<String> {
        if (type == null) return listOf("请选择调查对象类型")
        val effective = effectiveValues(fields, type, values, template)
        areaUnitIssue(type, effective, values)?.let { return listOf("${type.name}：$it") }
        if (type.inputFields.none { it.fieldId == "measureMode" }) return emptyList()

        val quantity = effective[template.attachmentQuantityFieldId].orEmpty()
        return if (quantity.isBlank()) {
            listOf("${type.name}的计量数值不完整或无效，请核对当前计量方式及对应数值")
        } else {
            emptyList()
        }
    }

    /**
     * Checks the result unit against the mode, then the length input units, then the area input
     * unit, and returns the first issue found. The mode and unit come from current, but visibility
     * is judged from the raw values.
     */
    private fun areaUnitIssue(
        type: SurveyRecordType,
        current: Map<String, String>,
        values: Map<String, String>
    ): String? {
        val mode = current["measureMode"]
        SurveyDefaultsPolicy.areaMeasurementUnitIssue(mode, current["unit"])?.let { return it }
        val inputs = visibleInputs(type, values)
        val lengthUnits = inputs.associate { it.fieldId to it.unit }
        SurveyDefaultsPolicy.areaLengthUnitIssue(mode, lengthUnits)?.let { return it }
        return SurveyDefaultsPolicy.areaInputUnitIssue(
            mode,
            current["unit"],
            inputs.firstOrNull { it.fieldId == "area" }?.unit
        )
    }

    /**
     * The first element is always the type summary, even when it is an empty string.
     */
    fun listSummaries(
        fields: List<TemplateField>,
        type: SurveyRecordType?,
        values: Map<String, String>,
        template: ProjectTemplate
    ): List<String> {
        val summary = summary(type, values)
        val effective = type?.let { effectiveValues(fields, it, values, template) }.orEmpty()
        // Fields already shown elsewhere are excluded; distinct runs before take(3), so repeated
        // chips do not use up the three slots.
        val dataChips = fields.asSequence()
            .filter { it.listVisible }
            .filterNot { it.id in setOf(template.attachmentNumberFieldId, template.attachmentTypeFieldId, template.attachmentUnitFieldId, template.attachmentQuantityFieldId) }
            .mapNotNull { field ->
                val value = effective[field.id]
                    ?.trim()
                    ?.takeIf(String::isNotBlank)
                    ?: return@mapNotNull null
                "${field.label} ${SurveyDatePresentation.display(field.inputMode, value)}${field.unit}"
            }
            .distinct()
            .take(3)
            .toList()
        return listOf(summary) + dataChips
    }
}
