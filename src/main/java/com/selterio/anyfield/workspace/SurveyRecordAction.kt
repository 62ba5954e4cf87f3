package com.selterio.anyfield.workspace

import android.app.Dialog
import com.selterio.anyfield.ProjectActivity
import com.selterio.anyfield.template.FieldDefinition
import com.selterio.anyfield.template.FormSection
import com.selterio.anyfield.template.RecordVariant

/**
 * Captures everything runSurveyRecordAction needs, so the action can be passed anywhere a plain ()
 * -> Unit callback is expected.
 */
private class SurveyRecordAction(
    private val activity: ProjectActivity,
    private val identifier: String,
    private val section: FormSection,
    private val sectionKey: String,
    private val definition: FieldDefinition,
    private val variant: RecordVariant,
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() {
        runSurveyRecordAction(
            activity, identifier, section, sectionKey, definition, variant, dialog
        )
    }
}
