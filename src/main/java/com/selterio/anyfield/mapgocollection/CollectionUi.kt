/*
 * Shared styling helpers for the collection screens. Each function builds or restyles a view with
 * the collection palette and sizes scaled through PaperUi.dp. rounded and colors are the building
 * blocks. inputLine, field and action combine them into state-aware backgrounds and text colours,
 * and textAction, chip and segment restyle action's output, so their later settings override
 * action's. The showCollection extensions show a dialog before styling it, because its buttons are
 * only available once it is shown. feedback and progress forward to PaperUi with 88 instead of 24
 * for the home activity.
 */
package com.selterio.anyfield.mapgocollection

import android.app.AlertDialog
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.selterio.anyfield.PaperUi
import com.selterio.anyfield.R

/**
 * Builder.show creates and shows the dialog, and the result is then styled by dialog.
 */
internal fun android.app.AlertDialog.Builder.showCollection(): AlertDialog = show().also(CollectionUi::dialog)

/**
 * Shows an already built dialog first, then styles it, and returns the same instance.
 */
internal fun android.app.AlertDialog.showCollection(): android.app.AlertDialog = apply { show() }.also(CollectionUi::dialog)

internal object CollectionUi {
    fun dp(context: Context, value: Int): Int = PaperUi.dp(context, value)

    // radius is in dp, so 8 on a density-2 screen gives 16px corners.
    fun rounded(context: Context, fill: Int, radius: Int = 8, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(context, radius).toFloat()
            // The stroke width is 1 raw pixel, not dp, and no border is drawn when stroke is null.
            stroke?.let { setStroke(1, it) }
        }

    // StateList colours take the first matching entry. The disabled state is listed first, and the
    // empty set matches every other state.
    private fun colors(normal: Int, disabled: Int) = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(disabled, normal),
    )

    // A read-only field has one white bordered look in every state.
    fun inputLine(context: Context, readOnly: Boolean = false): Drawable = StateListDrawable().apply {
        if (readOnly) {
            addState(intArrayOf(), rounded(context, Color.WHITE, stroke = CollectionPalette.hairline))
        } else {
            // Order matters: disabled wins over focused, so a disabled field that keeps focus
            // still shows disabledFill.
            addState(intArrayOf(-android.R.attr.state_enabled), rounded(context, CollectionPalette.disabledFill))
            addState(intArrayOf(android.R.attr.state_focused), rounded(context, Color.WHITE, stroke = CollectionPalette.accent))
            addState(intArrayOf(), rounded(context, CollectionPalette.fill))
        }
    }

    // Restyles the given view in place and returns it, so it works for EditText or plain TextView
    // alike.
    fun field(view: TextView, readOnly: Boolean = false, arrow: Boolean = false): TextView = view.apply {
        background = inputLine(context, readOnly)
        textSize = 15f
        minimumHeight = dp(context, 48)
        // Read-only text stays secondary in every state; editable text is ink, and muted when
        // disabled.
        setTextColor(
            if (readOnly) ColorStateList.valueOf(CollectionPalette.secondary)
            else colors(CollectionPalette.ink, CollectionPalette.muted),
        )
        setHintTextColor(CollectionPalette.placeholder)
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
        if (arrow) {
            // A chevron is placed at the end side, for fields that open a picker.
            setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, Chevron(context), null)
            compoundDrawablePadding = dp(context, 8)
        }
    }

    // strong gives white text on an accent fill; otherwise the text is accent on a soft fill.
    // Minimum height is 48dp.
    fun action(
        context: Context,
        label: String,
        strong: Boolean = false,
        click: () -> Unit,
    ): TextView = TextView(context).apply {
        text = label
        textSize = 15f
        gravity = Gravity.CENTER
        minimumHeight = dp(context, 48)
        setPadding(dp(context, 12), 0, dp(context, 12), 0)
        setTypeface(typeface, if (strong) Typeface.BOLD else Typeface.NORMAL)
        setTextColor(
            colors(
                if (strong) Color.WHITE else CollectionPalette.accent,
                if (strong) Color.WHITE else CollectionPalette.muted,
            ),
        )
        // Disabled is checked before pressed, so a disabled button never shows the pressed fill.
        background = StateListDrawable().apply {
            addState(
                intArrayOf(-android.R.attr.state_enabled),
                rounded(context, if (strong) CollectionPalette.disabled else CollectionPalette.disabledFill),
            )
            addState(
                intArrayOf(android.R.attr.state_pressed),
                rounded(context, if (strong) CollectionPalette.pressed else CollectionPalette.soft),
            )
            addState(intArrayOf(), rounded(context, if (strong) CollectionPalette.accent else CollectionPalette.soft))
        }
        isClickable = true
        isFocusable = true
        setOnClickListener { click() }
    }

    // Keeps action's colours and click but drops the fill. The ripple has no content and a white
    // rounded mask, so nothing is drawn at rest and only the ripple shows on press.
    fun textAction(context: Context, label: String, click: () -> Unit): TextView =
        action(context, label, click = click).apply {
            minimumWidth = dp(context, 48)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, 0)
            background = RippleDrawable(
                ColorStateList.valueOf(CollectionPalette.soft),
                null,
                rounded(context, Color.WHITE),
            )
        }

    // Draws a downward V inside its bounds, from 20% to 50% to 80% of the width, between 35% and
    // 65% of the height. Its intrinsic size is a 16dp square, with a 1.5dp round-capped stroke.
    private class Chevron(context: Context) : Drawable() {
        private val size = dp(context, 16)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = CollectionPalette.muted
            strokeWidth = context.resources.displayMetrics.density * 1.5f
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        /**
         * The path is rebuilt on each draw from the current bounds, so it follows any bounds
         * change.
         */
        override fun draw(canvas: Canvas) {
            val width = bounds.width().toFloat()
            val height = bounds.height().toFloat()
            val chevron = Path().apply {
                moveTo(bounds.left + width * 0.2f, bounds.top + height * 0.35f)
                lineTo(bounds.left + width * 0.5f, bounds.top + height * 0.65f)
                lineTo(bounds.left + width * 0.8f, bounds.top + height * 0.35f)
            }
            canvas.drawPath(chevron, paint)
        }

        override fun getIntrinsicWidth(): Int = size

        override fun getIntrinsicHeight(): Int = size

        /**
         * Alpha and colour filter go straight to the paint, so tinting and fading the drawable
         * work.
         */
        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(filter: ColorFilter?) {
            paint.colorFilter = filter
        }

        /**
         * Reported as translucent because only the stroke pixels are painted.
         */
        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    // A small pill built on action, with its own colours and background.
    fun chip(
        context: Context,
        label: String,
        selected: Boolean,
        click: () -> Unit,
    ): TextView = action(context, label, click = click).apply {
        // Drops action's 48dp minimum height.
        minimumHeight = 0
        textSize = 14f
        setTypeface(typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
        setTextColor(
            colors(
                if (selected) CollectionPalette.accent else CollectionPalette.secondary,
                CollectionPalette.muted,
            ),
        )
        // The 8dp top and bottom inset makes the visible pill shorter than the view's touch area.
        background = InsetDrawable(
            RippleDrawable(
                ColorStateList.valueOf(CollectionPalette.soft),
                rounded(context, if (selected) CollectionPalette.soft else CollectionPalette.fill, radius = 16),
                null,
            ),
            0, dp(context, 8), 0, dp(context, 8),
        )
        setPadding(dp(context, 14), 0, dp(context, 14), 0)
        isSelected = selected
        // The selected state is added to the spoken label.
        contentDescription = label + if (selected) "，已选中" else ""
    }

    // A chip with a plain background instead of the ripple pill. The selected segment is white and
    // raised by 2dp of elevation; the panel's tabs use this.
    fun segment(
        context: Context,
        label: String,
        selected: Boolean,
        click: () -> Unit,
    ): TextView = chip(context, label, selected, click).apply {
        background = rounded(context, if (selected) Color.WHITE else Color.TRANSPARENT)
        elevation = if (selected) dp(context, 2).toFloat() else 0f
    }

    // Two tabs: index 0 is information collection and index 1 is photo collection. When photo is
    // true, the second tab is selected.
    fun modeNavigation(context: Context, photo: Boolean, switch: () -> Unit): LinearLayout =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(context, 16), 0, dp(context, 16), 0)
            // Tapping the already selected tab does nothing, so switch is only called from the
            // unselected one. The first tab aligns to the start and the second to the end.
            listOf("信息采集", "照片采集").forEachIndexed { index, item ->
                val selected = photo == (index == 1)
                val tab = textAction(context, item) { if (!selected) switch() }.apply {
                    textSize = 18f
                    gravity = (if (index == 0) Gravity.START else Gravity.END) or Gravity.BOTTOM
                    setPadding(0, 0, 0, dp(context, 12))
                    setTypeface(typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
                    setTextColor(colors(if (selected) CollectionPalette.accent else CollectionPalette.secondary, CollectionPalette.muted))
                    isSelected = selected
                    contentDescription = item + if (selected) "，已选中" else ""
                }
                addView(tab, LinearLayout.LayoutParams(0, dp(context, 48), 1f).apply {
                    if (index == 1) marginStart = dp(context, 8)
                })
            }
        }

    // Joined buttons inside one accent-bordered box. A selectedIndex outside the labels leaves
    // every item unselected.
    fun connectedSwitch(
        context: Context,
        labels: List<String>,
        selectedIndex: Int,
        compact: Boolean = false,
        select: (Int) -> Unit,
    ): LinearLayout = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = InsetDrawable(rounded(context, Color.WHITE, 8, CollectionPalette.accent), 0, dp(context, 8), 0, dp(context, 8))
        clipToOutline = true
        // A 1dp accent line is inserted before every item except the first, so n labels get n-1
        // separators.
        labels.forEachIndexed { index, label ->
            if (index > 0) addView(View(context).apply {
                setBackgroundColor(CollectionPalette.accent)
            }, LinearLayout.LayoutParams(dp(context, 1), ViewGroup.LayoutParams.MATCH_PARENT))
            val selected = index == selectedIndex
            // Clicking the selected item does nothing; other items report their index through
            // select. compact narrows the minimum width and padding and shrinks the text.
            val item = action(context, label) { if (!selected) select(index) }.apply {
                minimumWidth = dp(context, if (compact) 48 else 80)
                textSize = if (compact) 13f else 14f
                setTypeface(typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
                setTextColor(colors(if (selected) Color.WHITE else CollectionPalette.secondary, CollectionPalette.muted))
                background = RippleDrawable(ColorStateList.valueOf(CollectionPalette.soft), ColorDrawable(if (selected) CollectionPalette.accent else Color.TRANSPARENT), null)
                val horizontal = dp(context, if (compact) 4 else 12)
                setPadding(horizontal, 0, horizontal, 0)
                isSelected = selected
                contentDescription = label + if (selected) "，已选中" else ""
            }
            addView(item, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(context, 48)))
        }
    }

    // The height is 1 raw pixel and the insets are in dp. The preset LinearLayout params mean it
    // is meant for a LinearLayout parent.
    fun divider(context: Context, horizontalInset: Int = 0): View = View(context).apply {
        setBackgroundColor(CollectionPalette.divider)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
            marginStart = dp(context, horizontalInset)
            marginEnd = dp(context, horizontalInset)
        }
    }

    // pending has three states: true is warning, false is success, null is neutral.
    fun badge(context: Context, label: String, pending: Boolean?, target: LinearLayout): TextView = TextView(context).apply {
        text = label
        textSize = 12f
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(context, 24)
        setTextColor(when (pending) {
            true -> CollectionPalette.warning
            false -> CollectionPalette.success
            null -> CollectionPalette.secondary
        })
        background = rounded(context, when (pending) {
            true -> CollectionPalette.warningSoft
            false -> CollectionPalette.successSoft
            null -> CollectionPalette.fill
        }, 4)
        setPadding(dp(context, 6), dp(context, 3), dp(context, 6), dp(context, 3))
        // The badge adds itself to target before returning. Adding the returned view to another
        // parent again would throw, because it already has one.
        target.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(context, 6)
        })
    }

    // The box tint is accent, and muted when disabled.
    fun checkbox(view: CompoundButton) {
        view.buttonTintList = colors(CollectionPalette.accent, CollectionPalette.muted)
        view.setTextColor(CollectionPalette.ink)
    }

    // A 48dp back button, then a title that takes the remaining width with one ellipsized line.
    // The subtitle is added only when it is not empty. Callers such as the tasks panel add more
    // views after these.
    fun header(context: Context, title: String, back: () -> Unit, subtitle: String = ""): LinearLayout =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(context, 12), dp(context, 8), dp(context, 16), dp(context, 8))
            addView(ImageButton(context).apply {
                setImageResource(R.drawable.ic_collection_back)
                contentDescription = "返回"
                background = null
                setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10))
                setOnClickListener { back() }
            }, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)))
            addView(TextView(context).apply {
                text = title
                textSize = 20f
                setTextColor(CollectionPalette.ink)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (subtitle.isNotEmpty()) addView(TextView(context).apply {
                text = subtitle
                textSize = 13f
                setTextColor(CollectionPalette.secondary)
                maxLines = 1
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(context, 8)
            })
        }

    // Each step checks for null, so a dialog without a window, some buttons or a list view is
    // styled as far as it can be.
    fun dialog(dialog: AlertDialog) {
        dialog.window?.setBackgroundDrawable(rounded(dialog.context, Color.WHITE, radius = 12))
        listOf(android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_NEUTRAL).forEach {
            dialog.getButton(it)?.apply {
                isAllCaps = false
                setTextColor(CollectionPalette.accent)
                textSize = 15f
            }
        }
        // A 1-pixel divider colour between list items.
        dialog.listView?.apply {
            setDivider(ColorDrawable(CollectionPalette.divider))
            dividerHeight = 1
        }
    }

    // Uses an offset of 88 for the home activity and 24 elsewhere, the same choice progress makes.
    fun feedback(activity: Activity, message: String, error: Boolean = false) {
        PaperUi.feedback(activity, message, error, if (activity is CollectionHomeActivity) 88 else 24)
    }

    fun progress(activity: Activity, message: String): View? =
        PaperUi.progress(activity, message, if (activity is CollectionHomeActivity) 88 else 24)

    fun formColumn(activity: Activity, body: LinearLayout): FrameLayout = PaperUi.formColumn(activity, body)

    fun revealOnFocus(editor: EditText, label: View? = null): EditText = PaperUi.revealOnFocus(editor, label)
}
