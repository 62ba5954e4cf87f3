/*
 * Formats join codes as they are typed and maps join-specific server errors. beforeTextChanged
 * records a pending backspace over a space separator. afterTextChanged applies that deletion,
 * reformats the text through CollectionRules, and restores the cursor. The formatting flag stops
 * the watcher from reacting to its own delete and replace edits. collectionJoinBusinessError gives
 * HTTP 410 its own message and passes every other error to collectionBusinessError.
 */
package com.selterio.anyfield.mapgocollection

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.selterio.anyfield.AnyWebHttpException

/** Formats join codes while typing, keeping the logical cursor and letting backspace on a separator remove the character before it. */
object CollectionJoinCodeEditor {
    fun bind(editor: EditText, changed: () -> Unit) {
        editor.addTextChangedListener(object : TextWatcher {
            // Set while this watcher edits the text, because delete and replace trigger the
            // watcher again.
            private var formatting = false
            private var backspaceAt = -1

            override fun beforeTextChanged(
                value: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
                if (formatting) return
                backspaceAt = when {
                    // A single-character deletion of a space with the cursor just after it is a
                    // backspace on a separator. In that case the index of the character before the
                    // space is stored.
                    after == 0 && count == 1 && start > 0 && value?.get(start) == ' ' &&
                        editor.selectionStart == start + 1 -> start - 1
                    else -> -1
                }
            }

            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(value: Editable?) {
                if (formatting || value == null) return
                formatting = true
                try {
                    // Ignores a stale index that no longer falls inside the text.
                    val before = backspaceAt.takeIf { it in value.indices }
                    if (before != null) {
                        value.delete(before, before + 1)
                        editor.setSelection(before)
                    }
                    backspaceAt = -1
                    val current = value.toString()
                    // Counts normalized characters before the cursor, so its position does not
                    // depend on separators.
                    val logicalCursor = CollectionRules.normalizeJoinCode(
                        current.take(editor.selectionStart.coerceIn(0, current.length)),
                    ).length
                    val formatted = CollectionRules.formatJoinCode(current)
                    if (current != formatted) {
                        value.replace(0, value.length, formatted)
                        // The cursor is placed as if there were one separator after every four
                        // logical characters. For logical position 5, (5-1)/4 = 1, so the cursor
                        // goes to 6. Position 4 gives 0 and stays before the separator.
                        val separators = if (logicalCursor <= 0) 0 else (logicalCursor - 1) / 4
                        editor.setSelection((logicalCursor + separators).coerceAtMost(formatted.length))
                    }
                    // Runs after every edit not made by the watcher itself, even when nothing was
                    // reformatted.
                    changed()
                } finally {
                    // Reset in finally so an exception cannot leave the watcher permanently
                    // disabled.
                    formatting = false
                }
            }
        })
    }
}

fun collectionJoinBusinessError(error: Throwable) = when {
    error is AnyWebHttpException && error.status == 410 ->
        "加入码已失效，请向项目负责人索取新码"
    else -> collectionBusinessError(error)
}
