/*
 * Rerenders rows on every text change by passing the new text, or an empty string when it is null,
 * to the function held in renderRows.
 */
package com.selterio.anyfield.propertysurvey

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class SurveyRecordTypeWatcher(
    val renderRows: Ref.ObjectRef<(String) -> Unit>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // renderRows is read at each change, so it may be assigned after the watcher is attached;
        // a change that comes before assignment throws UninitializedPropertyAccessException.
        val render = renderRows.element
            ?: throw UninitializedPropertyAccessException("lateinit property renderRows has not been initialized")
        render.invoke(s?.toString() ?: "")
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
