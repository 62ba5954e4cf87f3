/*
 * Builds the tappable card that shows one FieldTask in the task list, and turns a contact phone
 * into a dial intent. card stacks up to four rows: the date and slot line, the bold number with a
 * status label, the address, and the contact name with a phone button. The overdue flag is worked
 * out once from the given instant and sets the date colour, the status text and the status colour,
 * so all three agree. card calls dialIntent to decide whether the phone button is enabled, and
 * hands opening and dialing back to the caller through the open and dial lambdas.
 */
package com.selterio.anyfield.mapgocollection

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.selterio.anyfield.R
import java.time.Instant

object CollectionTaskViews {
    /**
     * Returns null rather than an intent with an unusable number. ACTION_DIAL only opens the
     * dialer with the number filled in, so no call permission is involved.
     */
    fun dialIntent(phone: String): Intent? {
        // Whitespace, parentheses and hyphens are stripped first, so "(010) 1234-5678" becomes
        // "01012345678" before the format check.
        val cleaned = phone.filterNot { it.isWhitespace() || it in "()-" }
        // Accepts only an optional leading plus followed by 3 to 20 digits. For example "12" is
        // too short and "ext 5" becomes "ext5", which has letters, so both return null.
        if (!cleaned.matches(Regex("\\+?[0-9]{3,20}"))) return null
        return Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", cleaned, null))
    }

    fun card(
        context: Context,
        task: FieldTask,
        now: Instant = Instant.now(),
        open: () -> Unit,
        dial: (Intent) -> Unit,
    ): View {
        // Local shorthand so sizes read as context.dp(n); it delegates to CollectionUi.dp.
        fun Context.dp(value: Int): Int = CollectionUi.dp(this, value)

        // Computed once and reused below, so the date colour, the status text and the status
        // colour cannot disagree.
        val overdue = task.overdue(now)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(14), context.dp(8), context.dp(14), context.dp(8))
            val ripple = ColorStateList.valueOf(CollectionPalette.soft)
            // The mask is null, so the ripple is bounded by the rounded paper background with its
            // hairline border.
            background = RippleDrawable(
                ripple,
                CollectionUi.rounded(context, CollectionPalette.paper, 12, CollectionPalette.hairline),
                null,
            )
            // Clickable and focusable so the card can be activated by touch, keyboard or
            // accessibility. A tap anywhere outside the phone button calls open.
            isClickable = true
            isFocusable = true
            setOnClickListener { open() }

            addView(
                TextView(context).apply {
                    // The relative day label is appended only when it differs from bookingDate.
                    // For example, bookingDate D with label L shows "D · L", and a label equal to
                    // D adds nothing.
                    val relativeDate = task.dayLabel(now).takeIf { it != task.bookingDate }?.let { " · $it" }.orEmpty()
                    // The slot name is appended after two spaces only when it is not blank.
                    text = "${task.bookingDate}$relativeDate  ${task.slotStart}–${task.slotEnd}${if (task.slotName.isBlank()) "" else "  ${task.slotName}"}"
                    textSize = 14f
                    // The date row uses the error colour only when the task is overdue.
                    val statusColor = when {
                        overdue -> CollectionPalette.error
                        else -> CollectionPalette.secondary
                    }
                    setTextColor(statusColor)
                    setPadding(0, context.dp(4), 0, context.dp(4))
                },
            )

            val titleRow = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    TextView(context).apply {
                        // A blank number is replaced by a placeholder meaning no number
                        // registered. Repeat tasks get a repeat-measurement suffix.
                        text = task.number.ifBlank { "未登记编号" } + if (task.isRepeat) " · 复测" else ""
                        textSize = 22f
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(CollectionPalette.ink)
                        setPadding(0, context.dp(2), 0, context.dp(2))
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                // Priority is overdue, then pendingUpload, then completionLabel. An overdue task
                // that is also pending upload shows only the overdue label.
                val status = when {
                    overdue -> "过期未测量"
                    task.pendingUpload -> "待登记"
                    else -> task.completionLabel
                }
                // A blank completionLabel on a non-overdue, non-pending task adds no status view.
                if (status.isNotBlank()) {
                    addView(
                        TextView(context).apply {
                            text = status
                            textSize = 13f
                            setPadding(context.dp(8), 0, 0, 0)
                            // The colour follows the same priority as the text: error, then
                            // warning, then success.
                            setTextColor(
                                when {
                                    overdue -> CollectionPalette.error
                                    task.pendingUpload -> CollectionPalette.warning
                                    else -> CollectionPalette.success
                                },
                            )
                        },
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                }
            }
            addView(titleRow)
            // The address row is left out when the address is blank.
            if (task.address.isNotBlank()) {
                addView(TextView(context).apply {
                    text = task.address
                    textSize = 14f
                    setTextColor(CollectionPalette.secondary)
                    setPadding(0, context.dp(4), 0, context.dp(4))
                })
            }
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        TextView(context).apply {
                            text = task.contactName.ifBlank { "未填写联系人" }
                            textSize = 15f
                            setTextColor(CollectionPalette.secondary)
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    // Built once and shared by the click handler, the fill, the enabled state and
                    // the content description, so they stay consistent. The label still shows the
                    // raw phone text, not the cleaned digits.
                    val intent = dialIntent(task.contactPhone)
                    // The click does nothing when intent is null; the button is also disabled
                    // further down.
                    addView(
                        CollectionUi.action(
                            context,
                            task.contactPhone.ifBlank { "未填写手机号" },
                        ) { intent?.let(dial) }.apply {
                            gravity = Gravity.CENTER
                            setPadding(context.dp(12), 0, context.dp(12), 0)
                            val pressed = ColorStateList.valueOf(CollectionPalette.disabled)
                            // Replaces action's state-list background with a ripple over a
                            // 24dp-radius pill. The pill uses disabledFill when the number cannot
                            // be dialed.
                            background = RippleDrawable(
                                pressed,
                                CollectionUi.rounded(
                                    context,
                                    if (intent == null) CollectionPalette.disabledFill else CollectionPalette.soft,
                                    24,
                                ),
                                null,
                            )
                            // Copies the configuration's layout direction so the start-side phone
                            // icon lands on the correct side in right-to-left locales.
                            layoutDirection = context.resources.configuration.layoutDirection
                            setCompoundDrawablesRelativeWithIntrinsicBounds(
                                context.getDrawable(R.drawable.ic_collection_phone),
                                null,
                                null,
                                null,
                            )
                            compoundDrawablePadding = context.dp(6)
                            // The button holds one line, at most 240dp wide, and cuts long text
                            // with an ellipsis at the end.
                            maxLines = 1
                            maxWidth = context.dp(240)
                            ellipsize = TextUtils.TruncateAt.END
                            // Disabling also switches the text to the muted colour through
                            // action's colour state list.
                            isEnabled = intent != null
                            contentDescription =
                                if (intent == null) "未填写可拨打的手机号" else "拨打${task.contactPhone}"
                        },
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            context.dp(48),
                        ).apply { marginStart = context.dp(8) },
                    )
                },
            )
        }
    }

}
