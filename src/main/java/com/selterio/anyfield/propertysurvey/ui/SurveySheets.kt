/*
 * Builds bottom-sheet dialogs and a popup menu in code, for choosing a survey record type or one
 * or more text options. `sheet` shows a full-window Dialog whose root frame holds a tap-to-cancel
 * backdrop and a white content column. Callers add their views to `Sheet.body`, then call
 * `limitScroll` so one ScrollView shrinks to fit. `recordType` and `selection` fill that body and
 * rebuild their lists through a local `render` closure each time the search text or tab changes.
 * `objectMenu` shows a PopupWindow under an anchor rectangle and dims the activity through the
 * decor view's overlay until it is dismissed.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.selterio.anyfield.propertysurvey.model.SurveyRecordType
import kotlin.math.roundToInt

object SurveySheets {

    /**
     * Holds the views callers need after `sheet` returns: `body` is the content column that items
     * are added to, and `root` is the full-window frame whose padding follows the system bars.
     */
    class Sheet(
        val dialog: Dialog,
        val body: LinearLayout,
        val header: LinearLayout,
        val subtitle: TextView,
        val root: FrameLayout
    ) {

        fun limitScroll(scroll: ScrollView, preferredHeight: Int) {
            // Runs on every layout of root, for example when the soft keyboard resizes the window
            // under SOFT_INPUT_ADJUST_RESIZE or when inset padding changes.
            root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                resize(preferredHeight, scroll)
            }
            // Posting gives one pass after the first layout, when root's height and the children's
            // measured heights are known.
            root.post { resize(preferredHeight, scroll) }
        }

        // Shrinks the scroll view so the whole sheet fits inside the root's padded height.
        private fun resize(preferredHeight: Int, scroll: ScrollView) {
            // Uses each child's measured height from the last layout pass plus its vertical
            // margins. The cast holds because body is a LinearLayout, so its children carry
            // LinearLayout.LayoutParams.
            val fixedHeight = (0 until body.childCount)
                .filter { body.getChildAt(it) !== scroll }
                .sumOf { (body.getChildAt(it).layoutParams as LinearLayout.LayoutParams).let { params ->
                    body.getChildAt(it).measuredHeight + params.topMargin + params.bottomMargin
                } }
            // Example: root height 2000 px, padding 100 top and 50 bottom, other children 300 px,
            // gives 1550 px available. A 1000 px preference stays 1000, and if the keyboard
            // shrinks root to 900 px, then 450 is used.
            val available = root.height - root.paddingTop - root.paddingBottom - fixedHeight
            // When the other children already fill the root, the scroll view keeps its current
            // height.
            if (available <= 0) return
            val height = preferredHeight.coerceAtMost(available)
            val params = scroll.layoutParams as LinearLayout.LayoutParams
            // The write happens only on a change, because setting layoutParams requests a new
            // layout. That layout fires the listener again, and without this check it would loop.
            if (params.height != height) {
                params.height = height
                scroll.layoutParams = params
            }
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, 18 dp at density 2.75 is
     * 49.5, which rounds to 50 px.
     */
    fun dp(activity: Activity, value: Float): Int = (value * activity.resources.displayMetrics.density).roundToInt()

    /**
     * Radius is given in dp. A non-null stroke colour adds a fixed 1.5 dp border, and null leaves
     * the shape without one.
     */
    fun surface(activity: Activity, color: Int = Color.WHITE, radius: Float = 0f, stroke: Int? = null): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(activity, radius).toFloat()
            stroke?.let { setStroke(dp(activity, 1.5f), it) }
        }
    }

    /**
     * The size is in sp through TextView.textSize. Font padding is turned off so that the heights
     * set by callers' layout params decide the row heights.
     */
    fun label(
        activity: Activity,
        value: String,
        size: Float,
        color: Int = SurveyPageTokens.ink,
        bold: Boolean = false
    ): TextView {
        return TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(color)
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * A primary button is an ink fill with white text. Any other button is white with ink text and
     * a grey border. Both are rounded with a 25 dp radius.
     */
    fun button(activity: Activity, value: String, primary: Boolean = false, onClick: () -> Unit): TextView {
        return label(activity, value, 15.5f, if (primary) Color.WHITE else SurveyPageTokens.ink, true).apply {
            gravity = Gravity.CENTER
            // The pill's round ends take the height's half on each side: the words stand inside them.
            setPadding(dp(activity, 18f), 0, dp(activity, 18f), 0)
            background = surface(
                activity,
                color = if (primary) SurveyPageTokens.ink else Color.WHITE,
                radius = 25f,
                stroke = if (primary) null else Color.rgb(210, 210, 215)
            )
            setOnClickListener { onClick() }
        }
    }

    /**
     * The dialog is already showing when this returns. The close label is the header's last child,
     * which `selection` relies on. onCancel runs on every cancel path: the close label, a backdrop
     * tap, a drag-down or back. Choosing an item calls dismiss instead, and that does not invoke
     * the cancel listener.
     */
    fun sheet(
        activity: Activity,
        title: String,
        meta: String,
        close: String = "",
        onCancel: () -> Unit = {}
    ): Sheet {
        val dialog = Dialog(
            activity,
            android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar
        )
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Only the top two corners are rounded. The last four values of cornerRadii are for
            // the bottom-right and bottom-left corners.
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadii = floatArrayOf(
                    dp(activity, 22f).toFloat(), dp(activity, 22f).toFloat(),
                    dp(activity, 22f).toFloat(), dp(activity, 22f).toFloat(),
                    0f, 0f, 0f, 0f
                )
            }
            // Clips the children to the rounded background so they do not draw over the top
            // corners.
            clipToOutline = true
        }

        // A 38 × 5 dp grey grab bar centred at the top of the sheet.
        content.addView(View(activity).apply {
            background = surface(activity, Color.rgb(213, 213, 218), 3f)
        }, LinearLayout.LayoutParams(dp(activity, 38f), dp(activity, 5f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(activity, 9f)
            bottomMargin = dp(activity, 4f)
        })

        // Kept in Sheet so callers can change the meta text after the sheet is built.
        val subtitle = label(activity, meta, 13.5f, SurveyPageTokens.ink2)
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(activity, 20f), dp(activity, 10f), dp(activity, 20f), dp(activity, 6f))
            addView(label(activity, title, 18f, SurveyPageTokens.ink, true), LinearLayout.LayoutParams(-2, -2))
            // Zero width with weight 1 gives the subtitle all the leftover width, which pushes the
            // close label to the end of the row.
            addView(subtitle, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(activity, 10f) })
            addView(label(activity, close, 15f, color = SurveyPageTokens.ink2).apply {
                setOnClickListener { dialog.cancel() }
            }, LinearLayout.LayoutParams(-2, dp(activity, 22f)))
        }
        content.addView(header)

        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.argb(97, 20, 20, 22))
            // A full-size backdrop sits beneath the content, so taps outside the sheet cancel it.
            addView(View(activity).apply {
                setOnClickListener { dialog.cancel() }
            }, FrameLayout.LayoutParams(-1, -1))
            addView(content, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            // Content consumes its own taps. Otherwise, touches on empty parts of the sheet would
            // fall through to the backdrop and cancel it.
            content.isClickable = true
        }
        // Dragging the header down far enough dismisses the sheet.
        var start = 0f
        // Returning true keeps the header as the touch target through ACTION_UP. The distance uses
        // screen rawY, so only a downward drag of more than 60 dp counts.
        header.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> start = event.rawY
                MotionEvent.ACTION_UP -> if (event.rawY - start > dp(activity, 60f)) dialog.cancel()
            }
            true
        }
        dialog.setContentView(root)
        dialog.setOnCancelListener { onCancel() }
        dialog.show()
        // The window is set to fill the screen, with a transparent background and the platform dim
        // cleared, because root paints its own translucent dim colour.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setLayout(-1, -1)
            setGravity(Gravity.BOTTOM)
            // Lets the window shrink for the keyboard, which triggers the layout listener in
            // limitScroll.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            statusBarColor = Color.WHITE
            navigationBarColor = Color.WHITE
        }
        // Pads root by the status and navigation bar insets so the sheet stays clear of both bars.
        // API 30 and above read systemBars() insets, and older versions fall back to the system
        // window insets. The insets are passed on unconsumed.
        root.setOnApplyWindowInsetsListener { _, insets ->
            val bars = if (Build.VERSION.SDK_INT >= 30)
                insets.getInsets(WindowInsets.Type.systemBars()) else null
            root.setPadding(
                0,
                bars?.top ?: insets.systemWindowInsetTop,
                0,
                bars?.bottom ?: insets.systemWindowInsetBottom
            )
            insets
        }
        // Asks for an inset dispatch so the padding is applied now that the listener is in place.
        root.requestApplyInsets()
        return Sheet(dialog, content, header, subtitle, root)
    }

    private fun search(activity: Activity, hint: String): EditText {
        return EditText(activity).apply {
            this.hint = hint
            // Compound drawables need explicit bounds when set with setCompoundDrawables, so the
            // icon is given 18 dp here.
            setCompoundDrawables(SurveyIcon("search", SurveyPageTokens.ink3).apply {
                setBounds(0, 0, dp(activity, 18f), dp(activity, 18f))
            }, null, null, null)
            compoundDrawablePadding = dp(activity, 8f)
            textSize = 15f
            setSingleLine(true)
            includeFontPadding = false
            setTextColor(SurveyPageTokens.ink)
            setHintTextColor(SurveyPageTokens.ink3)
            setPadding(dp(activity, 14f), 0, dp(activity, 14f), 0)
            background = surface(activity, SurveyPageTokens.surface, 14f)
        }
    }

    /**
     * Only onTextChanged forwards, and it passes the whole current text, with null turned into an
     * empty string.
     */
    private fun changed(input: EditText, block: (String) -> Unit) {
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) =
                block(s?.toString().orEmpty())
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    /**
     * A tap on a recent chip or a list row dismisses the sheet before calling onChoose, so
     * onCancel does not also fire.
     */
    fun recordType(
        activity: Activity,
        title: String,
        meta: String,
        current: String,
        types: List<SurveyRecordType>,
        recent: List<String>,
        onCancel: () -> Unit,
        onChoose: (SurveyRecordType) -> Unit
    ) {
        val sheet = sheet(activity, title, meta, onCancel = onCancel)
        val search = search(activity, "")
        sheet.body.addView(search, LinearLayout.LayoutParams(-1, dp(activity, 44f)).apply {
            setMargins(dp(activity, 20f), dp(activity, 10f), dp(activity, 20f), dp(activity, 4f))
        })

        // Recent ids are resolved in their given order. Ids with no matching type are dropped, and
        // at most 6 chips are shown.
        val recentTypes = recent.mapNotNull { id -> types.find { it.id == id } }.take(6)
        if (recentTypes.isNotEmpty()) {
            sheet.body.addView(label(activity, "", 13f, SurveyPageTokens.ink2, true).apply {
                letterSpacing = 0.07692308f
                setPadding(dp(activity, 20f), dp(activity, 16f), 0, dp(activity, 8f))
            })
            val row = LinearLayout(activity).apply { setPadding(dp(activity, 20f), dp(activity, 6f), dp(activity, 20f), dp(activity, 4f)) }
            recentTypes.forEach { type ->
                row.addView(label(activity, type.name, 14.5f, SurveyPageTokens.ink, false).apply {
                    setPadding(dp(activity, 14f), 0, dp(activity, 14f), 0)
                    background = surface(activity, SurveyPageTokens.surface, 18f)
                    setOnClickListener { sheet.dialog.dismiss(); onChoose(type) }
                }, LinearLayout.LayoutParams(-2, dp(activity, 36f)).apply { marginEnd = dp(activity, 8f) })
            }
            sheet.body.addView(HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                addView(row)
            })
        }

        // Tab names keep their order of first appearance in types, with duplicates removed.
        val groups = types.map { it.group.ifBlank { "" } }.distinct()
        // The starting tab is the group of the current type. If no type has that id, the first
        // group is used.
        var selected = types.find { it.id == current }?.group?.ifBlank { "" } ?: groups.first()
        // Declared before it is assigned, so tab clicks inside renderTabs can call it. It is
        // assigned below, before the sheet can receive any click.
        lateinit var render: () -> Unit
        // Rebuilds every tab on each call so that only the selected one gets ink text, bold weight
        // and a visible underline. The others get muted text and a transparent underline.
        fun renderTabs(tabs: LinearLayout, groups: List<String>) {
            tabs.removeAllViews()
            groups.forEach { group ->
                tabs.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(label(
                        activity,
                        group,
                        14.5f,
                        if (group == selected) SurveyPageTokens.ink else SurveyPageTokens.ink2,
                        group == selected
                    ).apply { gravity = Gravity.CENTER; setPadding(dp(activity, 10f), 0, dp(activity, 10f), 0) },
                        LinearLayout.LayoutParams(-2, dp(activity, 41.5f)))
                    addView(View(activity).apply {
                        background = surface(activity, if (group == selected) SurveyPageTokens.ink else Color.TRANSPARENT, 2f)
                    }, LinearLayout.LayoutParams(-1, dp(activity, 2.5f)).apply {
                        marginStart = dp(activity, 10f); marginEnd = dp(activity, 10f)
                    })
                    // The order is: update the selection, redraw the tabs, then refill the list
                    // for the new group.
                    setOnClickListener { selected = group; renderTabs(tabs, groups); render() }
                }, LinearLayout.LayoutParams(-2, -1).apply { marginEnd = dp(activity, 4f) })
            }
        }
        val tabsRow = LinearLayout(activity).apply { setPadding(dp(activity, 12f), 0, dp(activity, 12f), 0) }
        sheet.body.addView(HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false; addView(tabsRow)
        }, LinearLayout.LayoutParams(-1, dp(activity, 44f)).apply { topMargin = dp(activity, if (recentTypes.isEmpty()) 6f else 14f) })
        sheet.body.addView(View(activity).apply { setBackgroundColor(SurveyPageTokens.line) },
            LinearLayout.LayoutParams(-1, dp(activity, 1f)))

        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(activity).apply { addView(list); isFillViewport = false }
        // 372 dp is the preferred list height. limitScroll lowers it when the window is shorter.
        sheet.body.addView(scroll, LinearLayout.LayoutParams(-1, dp(activity, 372f)))
        sheet.limitScroll(scroll, dp(activity, 372f))

        // Clears the list and refills it on each call, sorting by each type's sort value. Each row
        // is 61 dp plus a 1 dp divider. When nothing matches, a single centred 62 dp message is
        // added instead.
        render = {
            list.removeAllViews()
            val query = search.text.toString().trim()
            // A non-blank query searches across all groups; otherwise only the selected tab is shown.
            types
                .filter { type -> (query.isNotBlank() || type.group.ifBlank { "" } == selected) &&
                    SurveyTypeChoicePolicy.matches(type, query) }
                .sortedBy { it.sort }
                .forEach { type ->
                    list.addView(LinearLayout(activity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(dp(activity, 20f), 0, dp(activity, 20f), 0)
                        addView(LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(label(activity, type.name, 16.5f).apply {
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            })
                            addView(label(activity, SurveyTypeChoicePolicy.description(type), 12.5f, SurveyPageTokens.ink2).apply {
                                setPadding(0, dp(activity, 2f), 0, 0)
                            })
                        }, LinearLayout.LayoutParams(0, -2, 1f))
                        addView(label(activity, type.unit, 13f, SurveyPageTokens.ink3))
                        setOnClickListener { sheet.dialog.dismiss(); onChoose(type) }
                    }, LinearLayout.LayoutParams(-1, dp(activity, 61f)))
                    list.addView(View(activity).apply { setBackgroundColor(SurveyPageTokens.line) },
                        LinearLayout.LayoutParams(-1, dp(activity, 1f)))
                }
            if (list.childCount == 0) list.addView(
                label(activity, "没有匹配的调查对象", 13.5f, SurveyPageTokens.ink2).apply { gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(-1, dp(activity, 62f))
            )
        }
        // Every edit reruns render, which reads the query straight from the search field.
        changed(search, { render() })
        // Builds the tabs and the list once before any input arrives.
        renderTabs(tabsRow, groups)
        render()
    }

    /**
     * The current value is a list of options joined by the '；' separator. In multiple mode the
     * result is returned in the same format.
     */
    fun selection(
        activity: Activity,
        title: String,
        current: String,
        options: List<String>,
        multiple: Boolean,
        onCommit: (String) -> Unit
    ) {
        val sheet = sheet(activity, title, "", if (multiple) "" else "")
        val selected = current.split('；').toMutableSet()
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(activity).apply { addView(list) }
        // A search field is added only when there are more than 8 options.
        val search = if (options.size > 8) {
            search(activity, "$title").also {
                sheet.body.addView(it, LinearLayout.LayoutParams(-1, dp(activity, 44f)).apply {
                    setMargins(dp(activity, 20f), dp(activity, 10f), dp(activity, 20f), dp(activity, 4f))
                })
            }
        } else null
        // Each option takes 62 dp (a 61 dp row plus a 1 dp divider), with room for at most 6. For
        // example, 10 options give 372 dp and 3 options give 186 dp.
        val height = dp(activity, options.size.coerceAtMost(6) * 62f)
        sheet.body.addView(scroll, LinearLayout.LayoutParams(-1, height))
        sheet.limitScroll(scroll, height)
        lateinit var render: (String) -> Unit
        // Matches options by case-insensitive substring on the trimmed query, keeping the order of
        // options.
        render = { query ->
            list.removeAllViews()
            val q = query.trim()
            options.filter { it.contains(q, true) }.forEach { option ->
                list.addView(label(activity, option, 16.5f).apply {
                    setPadding(dp(activity, 20f), 0, dp(activity, 20f), 0)
                    if (option in selected) text = option + ""
                    setOnClickListener {
                        // In multiple mode, add returns false for an option that is already
                        // chosen, so a tap toggles it. The list is then redrawn with the current
                        // search text so the filter stays. In single mode, the tap dismisses and
                        // commits that option at once.
                        if (multiple) { if (!selected.add(option)) selected.remove(option); render(search?.text?.toString().orEmpty()) }
                        else { sheet.dialog.dismiss(); onCommit(option) }
                    }
                }, LinearLayout.LayoutParams(-1, dp(activity, 61f)))
                list.addView(View(activity).apply { setBackgroundColor(SurveyPageTokens.line) },
                    LinearLayout.LayoutParams(-1, dp(activity, 1f)))
            }
        }
        if (multiple) {
            // In multiple mode the header's close label commits the current selection.
            sheet.header.getChildAt(sheet.header.childCount - 1).setOnClickListener {
                sheet.dialog.dismiss(); onCommit(options.filter { it in selected }.joinToString("；"))
            }
        }
        // render already takes the text, so it is passed as the change block directly.
        search?.let { changed(it, render) }
        render("")
    }

    /**
     * The index passed to onSelect is the item's position in items. The popup closes before
     * onSelect runs.
     */
    fun objectMenu(
        activity: Activity,
        anchor: RectF,
        items: List<String>,
        onSelect: (Int) -> Unit
    ) {
        val menu = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(activity, 6f), 0, dp(activity, 6f))
            background = surface(activity, Color.WHITE, 16f)
        }
        // The popup is 196 dp wide and focusable, so back and outside touches dismiss it.
        val popup = PopupWindow(menu, dp(activity, 196f), -2, true).apply {
            setBackgroundDrawable(surface(activity, Color.WHITE, 16f))
            elevation = dp(activity, 12f).toFloat()
            isOutsideTouchable = true
        }
        // The last item gets a divider above it, red colour and the trash icon. The first gets
        // copy, and the rest get type. With a single item, index 0 is also the last, so it is red
        // with the copy icon.
        items.forEachIndexed { index, value ->
            if (index == items.lastIndex) {
                menu.addView(View(activity).apply { setBackgroundColor(SurveyPageTokens.line) },
                    LinearLayout.LayoutParams(-1, dp(activity, 1f)).apply {
                        topMargin = dp(activity, 4f); bottomMargin = dp(activity, 4f)
                    })
            }
            val color = if (index == items.lastIndex) SurveyPageTokens.red else SurveyPageTokens.ink
            menu.addView(label(activity, value, 15.5f, color).apply {
                setPadding(dp(activity, 16f), 0, dp(activity, 16f), 0)
                setOnClickListener { popup.dismiss(); onSelect(index) }
                setCompoundDrawables(
                    SurveyIcon(
                        if (index == 0) "copy" else if (index == items.lastIndex) "trash" else "type",
                        if (index == items.lastIndex) SurveyPageTokens.red else SurveyPageTokens.ink
                    ).apply { setBounds(0, 0, dp(activity, 20f), dp(activity, 20f)) },
                    null,
                    null,
                    null
                )
                compoundDrawablePadding = dp(activity, 10f)
            }, LinearLayout.LayoutParams(-1, dp(activity, 46f)))
        }
        // Keeps the popup 12 dp from both screen edges: 208 dp is its 196 dp width plus the 12 dp
        // margin. For example, at 1080 px and density 3 the upper bound is 456, so a left of 900
        // becomes 456. coerceAtLeast keeps the upper bound from falling below the lower one on
        // narrow screens.
        val x = anchor.left.roundToInt().coerceIn(
            dp(activity, 12f),
            (activity.resources.displayMetrics.widthPixels - dp(activity, 208f)).coerceAtLeast(dp(activity, 12f))
        )
        val decorView = activity.window.decorView
        // The dim covers the decor view's size at the moment of the call. It is removed in the
        // dismiss listener, so it lasts exactly as long as the popup.
        val overlay = ColorDrawable(Color.argb(46, 20, 20, 22)).apply {
            setBounds(0, 0, decorView.width, decorView.height)
        }
        decorView.overlay.add(overlay)
        popup.setOnDismissListener { decorView.overlay.remove(overlay) }
        // Shown at the clamped x, directly under the anchor's bottom edge, measured from the
        // top-left of the window.
        popup.showAtLocation(activity.window.decorView, Gravity.TOP or Gravity.START, x, anchor.bottom.roundToInt())
    }
}
