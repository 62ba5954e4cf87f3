package com.selterio.anyfield.mapgocollection

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

/** Re-renders the project rows whenever the search text changes. */
class CollectionHomeActivityShowSwitch21 internal constructor(
    private val rows: LinearLayout,
    private val all: List<CollectionProject>,
    private val activity: CollectionHomeActivity,
) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) = Unit
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
    /**
     * Runs on every edit, including deletions, and always filters the full project list; a null
     * sequence becomes an empty query.
     */
    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        CollectionHomeActivity.showSwitchLambda364Render(rows, all, activity, sequence?.toString().orEmpty())
    }
}
