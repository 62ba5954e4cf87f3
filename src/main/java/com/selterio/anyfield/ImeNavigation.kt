/*
 * Hides the soft keyboard only when it is showing. On Android R and later this is read from window
 * insets. Earlier versions treat a visible frame more than 15% shorter than the root view as an
 * open keyboard.
 */
package com.selterio.anyfield

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager

/** 软键盘可见时将其收起并返回 true，否则返回 false。 */
fun Activity.dismissVisibleIme(): Boolean {
    val content = findViewById<View>(android.R.id.content) ?: return false
    val visible = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        content.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
    } else {
        val visibleFrame = Rect()
        content.getWindowVisibleDisplayFrame(visibleFrame)
        // Example: with a 2000 px root, the keyboard counts as shown when the visible frame ends
        // above 1700 px.
        content.rootView.height - visibleFrame.bottom > content.rootView.height * 0.15f
    }
    if (!visible) return false

    currentFocus?.let { focused ->
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(focused.windowToken, 0)
        focused.clearFocus()
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // This also hides the keyboard when no view holds focus.
        window.insetsController?.hide(WindowInsets.Type.ime())
    }
    return true
}
