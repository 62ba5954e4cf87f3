/*
 * Makes the Done action or an Enter key-down run submit, and reports the event as consumed only in
 * those cases.
 */
package com.selterio.anyfield

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/** 输入法完成键或回车键按下时提交，兼容外接键盘。 */
fun EditText.submitOnImeDone(submit: () -> Unit) {
    imeOptions = EditorInfo.IME_ACTION_DONE
    setOnEditorActionListener { _, actionId, event ->
        val handled = actionId == EditorInfo.IME_ACTION_DONE ||
            (event?.keyCode == KeyEvent.KEYCODE_ENTER && event?.action == KeyEvent.ACTION_DOWN)
        if (handled) submit()
        handled
    }
}
