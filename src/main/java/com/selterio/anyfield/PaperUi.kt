/*
 * Builds the app's shared screen pieces in code: short status messages pinned to the bottom of an
 * activity's content frame, rounded state-aware backgrounds for buttons and fields, and header,
 * divider, footer and width-limited column views. Every message carries the tag "paper.feedback",
 * so a new one first removes the old, and at most one added here is on screen at a time. Two
 * helpers manage keyboard behaviour for an EditText. They register view-tree listeners when the
 * editor attaches and remove them when it detaches. One scrolls the focused field and its label
 * into view, and the other opens the keyboard once the field is laid out and its window has focus.
 */
package com.selterio.anyfield

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar

internal object PaperUi {
    /**
     * Converts dp to pixels by truncating, not rounding: 11dp at density 1.75 is 19.25, which
     * gives 19 px.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Shows a message that removes itself after 6.5 s for errors or 3.2 s otherwise.
     */
    fun feedback(activity: Activity, message: String, error: Boolean = false, bottomClearanceDp: Int = 24) {
        showFeedback(
            activity = activity,
            message = message,
            error = error,
            bottomClearanceDp = bottomClearanceDp,
            durationMillis = if (error) 6500L else 3200L,
        )
    }

    /**
     * Unlike feedback, the message never times out. It stays until the caller removes the returned
     * view or the next message replaces it by tag. Returns null when nothing could be shown.
     */
    fun progress(activity: Activity, message: String, bottomClearanceDp: Int = 24): View? =
        showFeedback(
            activity = activity,
            message = message,
            error = false,
            bottomClearanceDp = bottomClearanceDp,
            durationMillis = null,
        )

    private fun showFeedback(
        activity: Activity,
        message: String,
        error: Boolean,
        bottomClearanceDp: Int,
        durationMillis: Long?,
    ): View? {
        // A finishing or destroyed activity gets no message, and the caller receives null.
        if (activity.isFinishing || activity.isDestroyed) return null
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return null
        // Removes the current message first, including a pending progress view, so messages never
        // stack.
        content.findViewWithTag<View>("paper.feedback")?.let(content::removeView)
        val feedback = TextView(activity).apply {
            tag = "paper.feedback"
            text = message
            textSize = 14f
            setTextColor(if (error) PaperPalette.error else PaperPalette.ink)
            setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12))
            background = rounded(Color.argb(238, 245, 245, 245), dp(activity, 14).toFloat())
            elevation = dp(activity, 8).toFloat()
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        // From API 30 on, the bottom inset covers both the keyboard and the system bars, so the
        // message sits above whichever is taller. On older versions, or while the frame has no
        // insets yet, it uses 0 and the message may sit behind the keyboard.
        val keyboardBottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            content.rootWindowInsets?.getInsets(
                WindowInsets.Type.ime() or WindowInsets.Type.systemBars(),
            )?.bottom ?: 0
        } else {
            0
        }
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        ).apply {
            // The bottom margin is the inset plus the clearance. For example, an 800 px keyboard
            // and the default 24dp at density 2 give 800 + 48 = 848 px.
            setMargins(
                dp(activity, 16),
                dp(activity, 16),
                dp(activity, 16),
                keyboardBottom + dp(activity, bottomClearanceDp),
            )
        }
        content.addView(feedback, params)
        // A null duration, used by progress, schedules no removal.
        durationMillis?.let {
            feedback.postDelayed({
                // The view is removed only if it is still attached to this frame, so a message
                // already replaced by a newer one is left alone.
                if (feedback.parent === content) content.removeView(feedback)
            }, it)
        }
        return feedback
    }

    /**
     * The radius and stroke width are used as pixel values as given. Callers here pass dp()
     * results for the radius.
     */
    private fun rounded(fill: Int, radiusDp: Float, stroke: Int? = null, strokeDp: Int = 1): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            cornerRadius = radiusDp
            if (stroke != null) setStroke(strokeDp, stroke)
        }

    private fun buttonBackground(context: Context, strong: Boolean): Drawable {
        val cornerDp = 11
        val radius = dp(context, cornerDp).toFloat()
        // A StateListDrawable uses the first entry whose states match. The disabled look therefore
        // wins over pressed or focused, and the empty default array must come last because it
        // matches every state.
        return StateListDrawable().apply {
            val fill = if (strong) PaperPalette.accent else PaperPalette.control
            val pressed = if (strong) Color.rgb(129, 31, 40) else PaperPalette.controlPressed
            addState(intArrayOf(-android.R.attr.state_enabled), rounded(PaperPalette.control, radius))
            addState(intArrayOf(android.R.attr.state_pressed), rounded(pressed, radius))
            // Focus shows the same colour as a press, so keyboard or D-pad focus looks like a
            // press.
            addState(intArrayOf(android.R.attr.state_focused), rounded(pressed, radius))
            addState(intArrayOf(), rounded(fill, radius))
        }
    }

    /**
     * Draws a 1dp hairline that fills the parent's width. The inset is given in dp and applied to
     * both ends.
     */
    fun divider(context: Context, horizontalInset: Int = 0): View =
        View(context).apply {
            setBackgroundColor(PaperPalette.hairline)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 1),
            ).apply {
                marginStart = dp(context, horizontalInset)
                marginEnd = dp(context, horizontalInset)
            }
        }

    /**
     * Builds a tappable label with at least 48dp of height. A strong action gets the accent fill,
     * white bold text and a higher elevation. A plain one gets the control fill and ink text.
     * Either kind turns to muted text when disabled.
     */
    fun action(context: Context, label: String, strong: Boolean = false, click: () -> Unit): TextView =
        TextView(context).apply {
            text = label
            textSize = 15f
            gravity = Gravity.CENTER
            minHeight = dp(context, 48)
            setPadding(dp(context, 10), 0, dp(context, 10), 0)
            setTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(
                        PaperPalette.muted,
                        if (strong) Color.WHITE else PaperPalette.ink,
                    ),
                ),
            )
            // Passing the current typeface keeps its family and changes only the weight.
            setTypeface(typeface, if (strong) Typeface.BOLD else Typeface.NORMAL)
            background = buttonBackground(context, strong)
            elevation = dp(context, if (strong) 2 else 1).toFloat()
            isClickable = true
            isFocusable = true
            setOnClickListener { click() }
        }

    /**
     * Starts from a plain action and then swaps in a flat ripple. With no content layer the
     * resting state draws nothing, and the white rounded mask only limits where the ripple
     * appears.
     */
    fun textAction(context: Context, label: String, click: () -> Unit): TextView =
        action(context, label, click = click).apply {
            elevation = 0f
            background = RippleDrawable(
                ColorStateList.valueOf(PaperPalette.controlPressed),
                null,
                GradientDrawable().apply {
                    setColor(Color.WHITE)
                    cornerRadius = dp(context, 8).toFloat()
                },
            )
        }

    /**
     * Gives an existing TextView the same background and elevation as a plain action.
     */
    fun markInteractive(view: TextView, insetDp: Float = 5f): TextView =
        view.apply {
            background = buttonBackground(context, false)
            elevation = dp(context, 1).toFloat()
        }

    /**
     * Field background: the control colour while focused, otherwise the field colour.
     */
    fun inputLine(context: Context): Drawable {
        val radius = dp(context, 11).toFloat()
        return StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_focused),
                rounded(PaperPalette.control, radius),
            )
            addState(intArrayOf(), rounded(PaperPalette.field, radius))
        }
    }

    fun revealOnFocus(editor: EditText, label: View? = null): EditText {
        // The existing focus listener is kept and still runs before the reveal logic.
        val previous = editor.onFocusChangeListener
        // Starts at -1 so the first layout pass after attaching always tries a reveal. After that,
        // it reacts only when the visible bottom edge moves.
        var lastVisibleBottom = -1
        // Re-reveals the editor whenever the visible window area changes, e.g. when the keyboard opens.
        val keyboardListener = ViewTreeObserver.OnGlobalLayoutListener {
            val visible = Rect()
            editor.rootView.getWindowVisibleDisplayFrame(visible)
            if (visible.bottom != lastVisibleBottom) {
                lastVisibleBottom = visible.bottom
                reveal(editor, label)
            }
        }
        editor.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                editor.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
            }

            override fun onViewDetachedFromWindow(view: View) {
                // A dead observer cannot have listeners removed, so removal is skipped once it is
                // no longer alive.
                if (editor.viewTreeObserver.isAlive) {
                    editor.viewTreeObserver.removeOnGlobalLayoutListener(keyboardListener)
                }
            }
        })
        editor.setOnFocusChangeListener { view, hasFocus ->
            previous?.onFocusChange(view, hasFocus)
            // The reveal is posted so it runs after the focus change has been handled, when the
            // editor is focused.
            if (hasFocus) view.post { reveal(editor, label) }
        }
        return editor
    }

    // Scrolls the focused editor into view, keeping its label visible when one is shown.
    private fun reveal(editor: EditText, label: View?) {
        // Only a focused, attached editor scrolls, so layout callbacks for unfocused fields do
        // nothing.
        if (!editor.hasFocus() || !editor.isAttachedToWindow) return
        val top = if (label != null) {
            val pinnedLabel = label.takeIf { it.isAttachedToWindow && it.isShown }
            if (pinnedLabel != null) {
                val labelLocation = IntArray(2).also(pinnedLabel::getLocationInWindow)
                val editorLocation = IntArray(2).also(editor::getLocationInWindow)
                // Gives the label's top edge relative to the editor, capped at 0. A label 40 px
                // above gives -40, so the requested rectangle stretches up to include it. A label
                // below gives 0.
                minOf(0, labelLocation[1] - editorLocation[1])
            } else 0
        } else {
            -dp(editor.context, 36)
        }
        // The rectangle is in the editor's own coordinates and adds 28dp below it. Passing false
        // allows an animated scroll.
        editor.requestRectangleOnScreen(
            Rect(0, top, editor.width, editor.height + dp(editor.context, 28)),
            false,
        )
    }

    /**
     * Opens the keyboard for the editor at most once per call, as soon as it is attached, shown,
     * laid out and in a focused window. The allowed callback is checked both before posting and
     * when the post runs.
     */
    fun requestInitialInput(editor: EditText, allowed: () -> Boolean = { true }) {
        // Set only after the keyboard has been requested, so later layouts or focus changes do
        // nothing.
        var requested = false
        // Stops layout passes that come close together from posting more than one request before
        // the first runs.
        var pending = false
        fun showWhenReady() {
            // A width of 0 means the editor has not been laid out yet.
            if (requested || pending || !allowed() || !editor.isAttachedToWindow || !editor.isShown ||
                editor.width == 0 || !editor.hasWindowFocus()
            ) {
                return
            }
            pending = true
            editor.post {
                pending = false
                // The conditions are checked again because the view may have detached, hidden or
                // lost focus between posting and running.
                if (requested || !allowed() || !editor.isAttachedToWindow || !editor.isShown ||
                    !editor.hasWindowFocus()
                ) {
                    return@post
                }
                editor.requestFocus()
                val input = editor.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
                input.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
                requested = true
            }
        }
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener(::showWhenReady)
        val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (hasFocus) showWhenReady()
        }
        editor.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                editor.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                editor.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
                showWhenReady()
            }

            override fun onViewDetachedFromWindow(view: View) {
                if (editor.viewTreeObserver.isAlive) {
                    editor.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                    editor.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
                }
            }
        })
        // If the editor is already attached, the attach callback will not fire for this
        // attachment, so the listeners are added and the check runs right away.
        if (editor.isAttachedToWindow) {
            editor.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            editor.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
            showWhenReady()
        }
    }

    fun panelSurface(context: Context): Drawable =
        rounded(PaperPalette.panel, dp(context, 16).toFloat())

    fun formColumn(context: Context, content: View, maxWidthDp: Int = 680): FrameLayout {
        // Before each measure, the child width is set to the available width capped at maxWidthDp.
        // At density 2, a 1600 px screen gives min(1600, 1360) = 1360, and the child is centred.
        // The cast relies on the params added below.
        return object : FrameLayout(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val width = View.MeasureSpec.getSize(widthMeasureSpec)
                (content.layoutParams as FrameLayout.LayoutParams).width = minOf(width, dp(context, maxWidthDp))
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }.apply {
            addView(
                content,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                ),
            )
        }
    }

    fun fieldSurface(context: Context): Drawable =
        rounded(PaperPalette.field, dp(context, 11).toFloat())

    fun companyFooter(context: Context): TextView =
        TextView(context).apply {
            // The year is read once when the view is created.
            text = "© ${Calendar.getInstance().get(Calendar.YEAR)} 示例软件工作室"
            textSize = 11f
            gravity = Gravity.CENTER
            setTextColor(PaperPalette.muted)
            setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 12))
        }

    /**
     * Stacks a 56dp row and a divider on the sheet colour. The row holds a back action that calls
     * onBack, a bold title that takes the remaining width, and the trailing text only when it is
     * not blank.
     */
    fun header(activity: Activity, title: String, onBack: () -> Unit, trailing: String = ""): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(PaperPalette.sheet)
            addView(
                LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(activity, 10), dp(activity, 6), dp(activity, 18), dp(activity, 6))
                    addView(action(activity, "返回", click = onBack))
                    addView(
                        TextView(activity).apply {
                            text = title
                            textSize = 21f
                            setTypeface(typeface, Typeface.BOLD)
                            setTextColor(PaperPalette.ink)
                            setPadding(dp(activity, 8), 0, 0, 0)
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    if (!trailing.isNullOrBlank()) {
                        addView(
                            TextView(activity).apply {
                                text = trailing
                                textSize = 13f
                                setTextColor(PaperPalette.accent)
                            },
                        )
                    }
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 56)),
            )
            addView(divider(activity))
        }
}
