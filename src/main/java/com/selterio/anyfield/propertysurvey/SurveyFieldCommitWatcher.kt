/*
 * Watches an EditText and pushes its current text to onCommit after every change while the shared
 * finished flag stays false.
 */
package com.selterio.anyfield.propertysurvey

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.jvm.internal.Ref

class SurveyFieldCommitWatcher(
    val finished: Ref.BooleanRef,
    val editor: EditText,
    val onCommit: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Commits live edits until the editor has been closed
        if (!finished.element) {
            // The helper receives the editor and onCommit rather than s. Setting finished.element
            // to true elsewhere stops further commits without detaching the watcher.
            PropertySurveyWorkspaceController.`editSurveyField$commitCurrent`(editor, onCommit)
        }
    }
}
