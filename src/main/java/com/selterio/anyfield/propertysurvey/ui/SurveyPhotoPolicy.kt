/*
 * Works out the photo-field rules for a house survey draft. It finds the photo category for a form
 * field and checks that the record belongs to the draft. It then reports that field's photos,
 * required minimum and visibility, using SurveyConditionPolicy on the record's field values.
 * issues walks the house record and each active attachment row, collecting user-facing messages.
 * remove and remapUris change the draft's photo list in place, so later queries see those changes.
 */
package com.selterio.anyfield.propertysurvey.ui

import com.selterio.anyfield.propertysurvey.domain.SurveyConditionPolicy
import com.selterio.anyfield.propertysurvey.model.AttachmentRow
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.PhotoCategory
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SurveyPhoto

/**
 * 拍照字段规则：负责所有权校验、可见性和数量统计。
 */
object SurveyPhotoPolicy {
    data class FieldState(
        val category: PhotoCategory,
        val photos: List<SurveyPhoto>,
        val minimumCount: Int,
        val visible: Boolean,
    )

    fun fieldState(
        draft: HouseDraft,
        template: ProjectTemplate,
        formId: String,
        recordId: String,
        fieldId: String,
    ): FieldState? {
        val category = template.photoCategories.firstOrNull { it.formId == formId && it.fieldId == fieldId } ?: return null
        /**
         * Ownership is checked before values are read, which makes sure the attachment lookup
         * below finds at least one row.
         */
        if (!owns(draft, formId, recordId, template)) return null
        val values = if (formId == template.objectSectionId) {
            draft.houseFields
        } else {
            // single throws if two attachment rows share this id.
            draft.attachments.single { it.id == recordId }.values
        }
        return FieldState(
            category = category,
            photos = forItem(draft, formId, recordId, category.id),
            minimumCount = SurveyConditionPolicy.minimumPhotos(category, template, values),
            visible = SurveyConditionPolicy.visible(category, template, values),
        )
    }

    fun activeAttachment(draft: HouseDraft, template: ProjectTemplate, row: AttachmentRow): Boolean {
        // A non-blank value counts as user input unless its field's default source is
        // recordNumber, houseId or fixed; a field id missing from the template also counts,
        // because null is not in the set.
        val userInput = row.values.any { (fieldId, value) ->
            value.isNotBlank() && template.attachmentFields.firstOrNull { it.id == fieldId }?.defaultSource !in setOf("recordNumber", "houseId", "fixed")
        }
        // A row with no user input is still active once any photo is attached to it.
        return userInput || draft.photos.any {
            it.formId == template.attachmentSectionId && it.recordId == row.id
        }
    }

    /**
     * Any other form id is never owned, so fieldState returns null for it.
     */
    fun owns(draft: HouseDraft, formId: String, recordId: String, template: ProjectTemplate): Boolean = when (formId) {
        template.objectSectionId -> recordId == draft.surveyRecordId
        template.attachmentSectionId -> draft.attachments.any { it.id == recordId }
        else -> false
    }

    fun forItem(draft: HouseDraft, formId: String, recordId: String, itemId: String): List<SurveyPhoto> =
        draft.photos.filter { it.formId == formId && it.recordId == recordId && it.itemId == itemId }

    fun remove(draft: HouseDraft, photoIds: Set<String>) {
        draft.photos.removeAll { it.id in photoIds }
    }

    fun issues(draft: HouseDraft, template: ProjectTemplate): List<String> {
        val result = mutableListOf<String>()

        fun inspect(formId: String, recordId: String, values: Map<String, String>, prefix: String) {
            val categories = template.photoCategories
                .filter { it.formId == formId && SurveyConditionPolicy.visible(it, template, values) }
            categories.forEach { category ->
                val itemPhotos = forItem(draft, formId, recordId, category.id)
                // 以该前缀标记的照片记录缺少实际文件
                val missing = itemPhotos.count { it.uri.startsWith("property-survey-missing:") }
                // Placeholders are left out of the count: 3 photos with 1 placeholder and a
                // minimum of 3 give real = 2, so both the missing-file and the shortfall messages
                // are added.
                val real = itemPhotos.size - missing
                if (missing > 0) result.add("$prefix ${category.label}有 $missing 张缺少文件，请补拍或移除记录")
                val minimum = SurveyConditionPolicy.minimumPhotos(category, template, values)
                if (real < minimum) result.add("$prefix 请补拍${category.label}（至少 $minimum 张）")
                val maximum = category.maxCount
                // A null maxCount means no upper limit.
                if (maximum != null && real > maximum) result.add("$prefix ${category.label}最多 $maximum 张")
            }
        }

        inspect(template.objectSectionId, draft.surveyRecordId, draft.houseFields, template.surveyLayout.houseLabel)
        // Inactive rows are skipped, so their required photos raise no issues; the label still
        // numbers each row by its position among all rows, starting at 1.
        draft.attachments.forEachIndexed { index, row ->
            if (activeAttachment(draft, template, row)) inspect(
                template.attachmentSectionId,
                row.id,
                row.values,
                template.surveyLayout.attachmentsLabel + "第 ${index + 1} 项",
            )
        }
        return result
    }

    /**
     * Only photos whose current uri is a key are replaced, with a copy at the same index, so the
     * list size stays the same during the loop.
     */
    fun remapUris(draft: HouseDraft, replacements: Map<String, String>) {
        draft.photos.forEachIndexed { index, photo ->
            replacements[photo.uri]?.let { draft.photos[index] = photo.copy(uri = it) }
        }
    }
}
