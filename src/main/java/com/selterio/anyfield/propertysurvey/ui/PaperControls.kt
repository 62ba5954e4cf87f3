/*
 * Builds and adjusts views with a shared flat look. It provides rounded fill surfaces, 48 dp
 * buttons whose text and background follow enabled and pressed states, and padding that grows by
 * system-bar and cutout insets. It also keeps text fields scrolled into view when they gain focus
 * or when the visible window area changes, as when a soft keyboard opens. All sizes pass through
 * dp, which scales by display density.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.EditText
import android.widget.TextView

object PaperControls {
    /**
     * Installs two triggers that both end in reveal: a layout listener that fires when the visible
     * frame's bottom edge moves, and a focus listener. Returns the same editor so calls can be
     * chained.
     */
    fun revealOnFocus(editor: EditText): EditText {
        // The listener captures this value. Starting at -1 makes the first layout pass count as a
        // change.
        var lastDisplayBottom = -1
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val visible = Rect().also { editor.rootView.getWindowVisibleDisplayFrame(it) }
            if (visible.bottom != lastDisplayBottom) {
                lastDisplayBottom = visible.bottom
                reveal(editor)
            }
        }
        // The layout listener is registered only while the editor is attached. isAlive is checked
        // because a dead ViewTreeObserver throws when used.
        editor.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                editor.viewTreeObserver.addOnGlobalLayoutListener(listener)
            }

            override fun onViewDetachedFromWindow(view: View) {
                if (editor.viewTreeObserver.isAlive) {
                    editor.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                }
            }
        })

        // Chains the existing focus listener instead of dropping it. A listener set after this
        // call replaces this wrapper.
        val original = editor.onFocusChangeListener
        editor.setOnFocusChangeListener { view, hasFocus ->
            original?.onFocusChange(view, hasFocus)
            // Posted so the scroll runs after the focus change has been handled, not in the middle
            // of it.
            if (hasFocus) editor.post { reveal(editor) }
        }
        return editor
    }

    private fun reveal(editor: EditText) {
        // A posted or layout-triggered reveal can run late, so it skips editors that lost focus or
        // were detached meanwhile.
        if (!editor.hasFocus() || !editor.isAttachedToWindow) return
        // Scroll so the field and a margin above and below it stay visible.
        val top = -dp(editor.context, 36)
        editor.requestRectangleOnScreen(
            Rect(0, top, editor.width, editor.height + dp(editor.context, 28)),
            false,
        )
    }

    /**
     * Truncates toward zero: 12 dp at density 1.5 gives 18 px, and 1 dp at density 0.75 gives 0.
     */
    fun dp(context: Context, value: Int): Int =
        (context.resources.displayMetrics.density * value).toInt()

    /**
     * Each call creates a new drawable, so no two views or states share one mutable background.
     */
    fun surface(
        context: Context,
        fill: Int = Color.rgb(247, 247, 247),
    ): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(context, 12).toFloat()
    }

    fun button(
        context: Context,
        label: String,
        primary: Boolean = false,
        click: () -> Unit,
    ): TextView = TextView(context).apply {
        text = label
        textSize = 15f
        gravity = Gravity.CENTER
        minHeight = dp(context, 48)
        minWidth = dp(context, 48)
        setPadding(dp(context, 6), 0, dp(context, 6), 0)
        // ColorStateList uses the first matching state set. Disabled text is gray, and otherwise
        // it is white on primary buttons and near-black on others.
        setTextColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(),
                ),
                intArrayOf(
                    Color.rgb(122, 122, 122),
                    if (primary) Color.WHITE else Color.rgb(31, 31, 31),
                ),
            ),
        )
        // StateListDrawable also takes the first match, so the empty catch-all state must stay
        // last. Because disabled is listed before pressed, a pressed disabled button keeps the
        // disabled surface.
        background = StateListDrawable().apply {
            addState(
                intArrayOf(-android.R.attr.state_enabled),
                surface(context, Color.rgb(238, 238, 238)),
            )
            val pressed = if (primary) Color.rgb(58, 58, 58) else Color.rgb(225, 225, 225)
            addState(intArrayOf(android.R.attr.state_pressed), surface(context, pressed))
            addState(
                intArrayOf(),
                surface(context, if (primary) Color.rgb(31, 31, 31) else Color.rgb(238, 238, 238)),
            )
        }
        isFocusable = true
        setOnClickListener { click() }
    }

    /**
     * Inset padding is added to the padding captured at call time. Each dispatch therefore
     * recomputes from that base instead of stacking onto earlier insets.
     */
    fun safeInsets(view: View) {
        val start = view.paddingLeft
        val top = view.paddingTop
        val end = view.paddingRight
        val bottom = view.paddingBottom
        view.setOnApplyWindowInsetsListener { target, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val systemBars = insets.getInsets(
                    WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout(),
                )
                target.setPadding(
                    start + systemBars.left,
                    top + systemBars.top,
                    end + systemBars.right,
                    bottom + systemBars.bottom,
                )
            } else {
                @Suppress("DEPRECATION")
                target.setPadding(
                    start + insets.systemWindowInsetLeft,
                    top + insets.systemWindowInsetTop,
                    end + insets.systemWindowInsetRight,
                    bottom + insets.systemWindowInsetBottom,
                )
            }
            // Returns the insets unchanged so they are passed on rather than consumed here.
            insets
        }
        // Requests a fresh dispatch so the padding applies even if insets were already delivered
        // before the listener was set.
        view.requestApplyInsets()
    }
}
