/*
 * Checks that rule-generated values in an edited house draft still hold what the rules require,
 * and throws IllegalArgumentException through require on the first mismatch. validate sends house
 * fields through validateFields first. It then matches each attachment to the previous draft by id
 * and checks that attachment's fields. Last, for the selected record variant, it checks the unit,
 * the measure mode and the read-only input fields. When previous is null there is no baseline, so
 * only fixed defaults and variant-derived values are enforced.
 */
package com.selterio.anyfield.propertysurvey.domain

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.TemplateField

/**
 * Enforces rule-generated values on survey entities. A read-only value must
 * match the previously stored value when there is one, otherwise its fixed
 * default; record-type input fields are checked against the selected type.
 */
object SurveyReadOnlyPolicy {
    fun validate(
        template: ProjectTemplate,
        current: HouseDraft,
        previous: HouseDraft?,
    ) {
        validateFields(
            template = template,
            fields = template.houseFields,
            current = current.houseFields,
            baseline = previous?.houseFields,
        )
        // An attachment with no id match in the previous draft gets a null baseline, so only fixed
        // defaults apply to its fields.
        current.attachments.forEach { attachment ->
            val oldAttachment = previous?.attachments?.firstOrNull { it.id == attachment.id }
            validateFields(
                template = template,
                fields = template.attachmentFields,
                current = attachment.values,
                baseline = oldAttachment?.values,
            )
            // Attachments with no selected variant skip every variant check; return@forEach moves
            // on to the next attachment.
            val record = SurveyRecordVariantPolicy.selected(template, attachment.values) ?: return@forEach
            require(attachment.values[template.attachmentUnitFieldId] == record.unit) {
                "${record.name}的计量单位与配置不一致，请重新选择类型"
            }
            // Both sides pass through canonicalMode, so equivalent spellings are accepted; a
            // missing measureMode is checked as an empty string.
            require(
                SurveyDefaultsPolicy.canonicalMode(attachment.values["measureMode"].orEmpty()) ==
                    SurveyDefaultsPolicy.canonicalMode(record.measureMode),
            ) { "${record.name}的计量方式与配置不一致，请重新选择类型" }
            // Stored values from the old attachment are used only when the variant id is
            // unchanged; switching variant makes defaults the expected values instead.
            val sameVariant =
                oldAttachment != null &&
                    SurveyRecordVariantPolicy.selected(template, oldAttachment.values)?.id ==
                    record.id
            record.inputFields.filter {
                it.readOnly || it.fieldId == "measureMode"
            }.filterNot {
                it.fieldId in setOf("unit", "areaInputUnit")
            }.forEach { field ->
                val required = when {
                    // measureMode must equal the value derived from the record, whatever was
                    // stored before.
                    field.fieldId == "measureMode" ->
                        SurveyRecordVariantPolicy.measurementModeValue(record)
                    // Keys are scoped by record.id through field.key. containsKey means a stored
                    // empty value still counts as the baseline. sameVariant is true only when
                    // oldAttachment is non-null.
                    sameVariant && oldAttachment!!.values.containsKey(field.key(record.id)) ->
                        oldAttachment.values[field.key(record.id)].orEmpty()
                    else -> field.defaultValue ?: return@forEach
                }
                // An absent current key is compared as an empty string.
                require((attachment.values[field.key(record.id)] ?: "") == required) {
                    "${field.label}由规则自动生成，不能修改"
                }
            }
        }
    }

    private fun validateFields(
        template: ProjectTemplate,
        fields: List<TemplateField>,
        current: Map<String, String>,
        baseline: Map<String, String>?,
    ) {
        fields.filter {
            // Fields whose defaultSource is houseId or measurement, and the attachment unit field,
            // are not checked here.
            it.readOnly &&
                it.defaultSource !in setOf("houseId", "measurement") &&
                it.id != template.attachmentUnitFieldId
        }.forEach { field ->
            val stored = when {
                // A field introduced by the current configuration has no old
                // persisted value, so its rule is not backfilled onto old rows.
                baseline?.containsKey(field.id) == true -> baseline[field.id].orEmpty()
                field.defaultSource == "fixed" -> field.defaultValue
                else -> return@forEach
            }
            require((current[field.id] ?: "") == stored) {
                "${field.label}由规则自动生成，不能修改"
            }
        }
    }
}
