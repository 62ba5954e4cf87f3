/*
 * Activity extensions that give the window a white status bar with dark icons, pad a root view by
 * the system-bar and keyboard insets, and lock narrow screens to portrait while leaving wide ones
 * free to rotate. Each inset and appearance step picks the API 30 call or its deprecated
 * equivalent by SDK level.
 */
package com.selterio.anyfield

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.selterio.anyfield.propertysurvey.application.WindowLayoutPolicy
import kotlin.math.max

internal fun Activity.applyAnyFieldSystemBars(root: View) {
    window.statusBarColor = Color.WHITE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.insetsController?.setSystemBarsAppearance(
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        )
    } else {
        @Suppress("DEPRECATION")
        run {
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
    // The listener returns the insets unconsumed, so child views still receive them.
    root.setOnApplyWindowInsetsListener { view, insets ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
            val keyboard = insets.getInsets(WindowInsets.Type.ime())
            // The bottom padding takes the larger of the navigation bar and the keyboard. For
            // example, 48 and 800 give 800, which keeps the content above the keyboard.
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                max(systemBars.bottom, keyboard.bottom),
            )
        } else {
            @Suppress("DEPRECATION")
            view.setPadding(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom,
            )
        }
        insets
    }
    // Requesting a pass makes the listener run now instead of waiting for the next inset change.
    root.requestApplyInsets()
}

/** 手机（最小宽度不足 600 dp）固定竖屏，平板随设备方向。 */
fun Activity.applyAnyFieldOrientation() {
    val orientation = if (WindowLayoutPolicy.isWide(resources.configuration.smallestScreenWidthDp.toFloat())) {
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    } else {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    // The orientation is assigned only when it differs from the current request.
    if (requestedOrientation != orientation) requestedOrientation = orientation
}
