/*
 * Extension functions on PropertySurveyView handle attachment records: adding one, choosing its
 * type, copying, deleting, and jumping to the first unfilled required field. Most begin by finding
 * the row by id and return quietly if it is gone, then close the host editor and pass the user's
 * choice through host callbacks. Draft changes go through mutateSurvey, after which selection and
 * panel scroll are reset and openFirstMissingSurveyField moves editing to the next required input.
 * SurveyRecordCopyPolicy decides which values a copy keeps.
 */
package com.selterio.anyfield.propertysurvey.ui

import com.selterio.anyfield.propertysurvey.domain.SurveyConditionPolicy
import com.selterio.anyfield.propertysurvey.domain.SurveyDefaultsPolicy
import com.selterio.anyfield.propertysurvey.domain.SurveyRecordVariantPolicy
import com.selterio.anyfield.propertysurvey.model.AttachmentRow

internal fun PropertySurveyView.openFirstMissingSurveyField(rowId: String) {
  val row = draft.attachments.firstOrNull { it.id == rowId } ?: return
  val fields = visibleSurveyFields(rowId)
  // A field qualifies only when it is editable, its value is missing or blank, and the condition
  // policy makes it required for the row's current values.
  val index = fields.indexOfFirst { field ->
    !field.readOnly && row.values[field.id].isNullOrBlank() &&
      SurveyConditionPolicy.required(field, template, template.attachmentSectionId, row.values)
  }
  // If no field qualifies, nothing opens; otherwise a hit with an empty RectF is built and paired
  // with the field's index in the visible list.
  if (index >= 0) openSurveyFieldAtIndex(PropertySurveyView.FieldHit(android.graphics.RectF(), fields[index].id, fields[index].label, fields[index].inputMode, rowId), index)
}

internal fun PropertySurveyView.chooseSurveyRecordType(rowId: String, onCancel: () -> Unit = {}) {
  val row = draft.attachments.firstOrNull { it.id == rowId } ?: return
  host.closeSurveyEditor(); activeSurveyField = null
  val selected = SurveyRecordVariantPolicy.selected(template, row.values)
  // The subtitle is the 1-based position, so the third row shows "第 3 项"; with no selected variant
  // the current id is passed as "".
  host.editSurveyRecordType(
    template.surveyLayout.attachmentsLabel + "类型", selected?.id ?: "",
    template.attachmentTypes, "第 " + (draft.attachments.indexOf(row) + 1) + " 项", onCancel
  ) { type ->
    if (draft.attachments.any { it.id == row.id }) {
      mutateSurvey {
        // The type is applied first so derived values are computed from the new type's values.
        SurveyRecordVariantPolicy.apply(type, row.values, template)
        SurveyDefaultsPolicy.updateDerived(template.attachmentFields, row.values, draft.houseId)
      }
      panelScroll = 0f; finishSurveyFieldEditing()
      openFirstMissingSurveyField(row.id)
    }
  }
}

internal fun PropertySurveyView.addSurveyRecord() {
  host.closeSurveyEditor(); activeSurveyField = null
  // On the HOUSE panel nothing is remembered, so a cancel falls back to "house".
  val previousSelection = if (panel != PropertySurveyView.Panel.HOUSE) selectedAttachmentId else null
  val row = AttachmentRow(); host.initializeAttachment(draft, row)
  mutateSurvey { draft.attachments += row }
  // Taken right after the add so the cancel path can drop that undo entry.
  val createCommand = undo.lastOrNull(); selectSurveyObject(row.id); panelScroll = 0f
  // Without record types there is no type step; the editable name field opens instead.
  if (template.attachmentTypes.isEmpty()) {
    val fields = visibleSurveyFields(row.id)
    val index = fields.indexOfFirst { it.id == template.attachmentNameFieldId && !it.readOnly }
    if (index >= 0) openSurveyFieldAtIndex(PropertySurveyView.FieldHit(android.graphics.RectF(), fields[index].id, fields[index].label, fields[index].inputMode, row.id), index)
    return
  }
  chooseSurveyRecordType(row.id) {
    // Cancelling the type choice discards the new record and its undo entry unless it is already in use.
    if (draft.attachments.any { it.id == row.id } &&
      !SurveyPhotoPolicy.activeAttachment(draft, template, row)) {
      draft.attachments.removeAll { it.id == row.id }
      createCommand?.let { undo.remove(it) }
      dirty(true, false); selectSurveyObject(previousSelection ?: "house")
    }
  }
}

internal fun PropertySurveyView.showSurveyRecordMenu(rowId: String, anchor: android.graphics.RectF) {
  val row = draft.attachments.firstOrNull { it.id == rowId } ?: return
  host.closeSurveyEditor(); activeSurveyField = null
  val item = surveyObjectItems().firstOrNull { it.id == rowId } ?: return
  val changeableType = template.attachmentTypes.isNotEmpty()
  // The delete entry's index moves with the menu: with types it is 2, without types it is 1, which
  // the else branch catches.
  val actions = listOfNotNull("复制为新项", if (changeableType) "更换类型" else null, "删除 ${item.number} ${item.name}…")
  host.showSurveyObjectMenu(anchor, actions) { command ->
    if (!draft.attachments.any { it.id == row.id }) return@showSurveyObjectMenu
    when {
      command == 0 -> {
        val template = this.template
        val fields = visibleSurveyFields(row.id)
        // Computed from the source before the copy gets any values.
        val retained = SurveyRecordCopyPolicy.retainedValues(
          row.values, fields, template.attachmentNumberFieldId
        )
        val copy = AttachmentRow(); host.initializeAttachment(draft, copy)
        SurveyRecordVariantPolicy.selected(template, row.values)?.let {
          SurveyRecordVariantPolicy.apply(it, copy.values, template)
        }
        // Numeric values other than the record number start empty in the copy.
        fields.forEach { field ->
          if (field.id != template.attachmentNumberFieldId && field.inputMode in setOf("integer", "decimal")) {
            copy.values.remove(field.id)
          }
        }
        // Runs after the variant defaults and numeric clearing, so kept source values override
        // defaults while numeric fields stay empty.
        copy.values.putAll(retained)
        // Derived fields are recomputed from the merged values.
        SurveyDefaultsPolicy.updateDerived(template.attachmentFields, copy.values, draft.houseId)
        // The copy is inserted directly after its source, e.g. a source at index 2 puts the copy
        // at 3.
        mutateSurvey { draft.attachments.add(draft.attachments.indexOf(row) + 1, copy) }
        selectSurveyObject(copy.id); panelScroll = 0f; openFirstMissingSurveyField(copy.id)
      }
      changeableType && command == 1 -> {
        selectSurveyObject(row.id); chooseSurveyRecordType(row.id)
      }
      else -> host.confirmAction(
        "删除“${item.number} ${item.name}”整条${template.surveyLayout.attachmentsLabel}记录及其照片关联？照片文件保留，可通过撤销恢复。",
        "删除"
      ) { ok ->
        if (ok && deleteAttachmentRecords(setOf(row.id))) {
          // Only shown when the user confirmed and deleteAttachmentRecords reported success.
          host.notify("已删除，可撤销")
        }
      }
    }
  }
}
