/*
 * Shows the user's tasks split into open and done tabs, under a header with a refresh button, a
 * status message line and a scrolling list of task cards. Callers push data through show, which
 * stores the list, notice, loading and offline flags and then calls render. render rebuilds the
 * tabs, cards and message from that stored state each time. Switching tabs only changes
 * selectedDone and re-renders from the same list, without new data. The refresh callback is wired
 * to the header button and also passed to the scroll container.
 */
package com.selterio.anyfield.mapgocollection

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * now is called once per card on every render, and the result goes to card for overdue and
 * day-label checks.
 */
internal class CollectionTasksPanel(
    private val context: Context,
    initialDone: Boolean = false,
    back: () -> Unit,
    refresh: () -> Unit,
    private val openTask: (FieldTask) -> Unit,
    private val dial: (Intent) -> Unit,
    private val now: () -> Instant = Instant::now,
) {
    /**
     * Root view for callers to attach. init fills it with its children.
     */
    val view = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(CollectionPalette.paper)
    }

    /**
     * Starts at initialDone; after construction only the tab clicks in render change it.
     */
    var selectedDone: Boolean = initialDone
        private set
    /**
     * Null until show supplies a list; while null, an empty tab shows a pull-to-refresh prompt
     * instead of a no-tasks text.
     */
    private var list: FieldTaskList? = null
    private var notice: String? = null
    private var loading = false
    private var offline = false
    /**
     * dp works in field initializers because it only reads context, a constructor property that is
     * already set.
     */
    private val tabs = LinearLayout(context).apply { setPadding(dp(16), 0, dp(16), 0) }
    private val message = TextView(context).apply {
        textSize = 13f
        setTextColor(CollectionPalette.secondary)
        setPadding(dp(14), dp(6), dp(14), dp(6))
        // A polite live region lets screen readers announce each new message text.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), 0, dp(16), dp(24))
    }
    /**
     * Kept as a field so render can disable it while loading.
     */
    private val refreshButton = CollectionUi.textAction(context, "刷新", refresh)

    /**
     * Child order: header with refresh, tabs, message, then the scroll area. The scroll area has
     * zero height and weight 1, so it takes all remaining height.
     */
    init {
        view.addView(CollectionUi.header(context, "我的任务", back).apply {
            addView(refreshButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)))
        })
        view.addView(tabs)
        view.addView(
            message,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(dp(16), dp(4), dp(16), dp(10)) },
        )
        view.addView(
            CollectionTaskScroll(context, refresh).apply {
                // Fill-viewport stretches body to the visible height, so a short list or empty
                // text still fills the area.
                isFillViewport = true
                addView(body)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
    }

    /**
     * Every argument replaces the stored state, including setting the list to null. A message
     * shows in place of the update time unless loading is true.
     */
    fun show(
        tasks: FieldTaskList?,
        message: String? = null,
        loading: Boolean = false,
        offline: Boolean = false,
    ) {
        this.list = tasks
        this.notice = message
        this.loading = loading
        this.offline = offline
        render()
    }

    /**
     * All tab and card views are discarded and rebuilt, so the cost grows with the number of
     * tasks.
     */
    private fun render() {
        val open = list?.open.orEmpty()
        val done = list?.done.orEmpty()
        tabs.removeAllViews()
        // false selects the open list and true the done list. Both counts come from the stored
        // list whatever tab is selected.
        listOf(false to "待测量 ${open.size}", true to "已测量 ${done.size}").forEach { (value, title) ->
            tabs.addView(
                CollectionUi.segment(context, title, selectedDone == value) {
                    // A tab click re-renders immediately from the stored list.
                    selectedDone = value
                    render()
                },
                LinearLayout.LayoutParams(0, dp(48), 1f).apply { if (value) marginStart = dp(8) },
            )
        }
        body.removeAllViews()
        val tasks = if (selectedDone) done else open
        // With a null list the prompt asks the user to pull down and refresh. Otherwise it says
        // there are no measured tasks or no pending tasks, depending on the tab.
        if (tasks.isEmpty()) body.addView(TextView(context).apply {
            text = when {
                list == null -> "下拉刷新任务"
                selectedDone -> "暂无已测量任务"
                else -> "暂无待测量任务"
            }
            textSize = 15f
            setTextColor(CollectionPalette.secondary)
            gravity = Gravity.CENTER
            setPadding(0, dp(56), 0, dp(56))
        })
        tasks.forEach { task ->
            body.addView(
                CollectionTaskViews.card(context, task, now(), { openTask(task) }, dial).apply {
                    // The task id is set as the view tag, so a card view can be matched back to
                    // its task.
                    tag = task.taskId
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(10) },
            )
        }
        // Priority is loading text, then the caller's notice, then the last update time, then a
        // plain pull-to-refresh prompt.
        message.text = when {
            this.loading -> "正在刷新任务…"
            this.notice != null -> this.notice
            // updatedAt must be an ISO-8601 instant, or Instant.parse throws. It is shown as
            // month-day hour:minute in the FieldTask.BEIJING zone.
            this.list != null -> "下拉刷新 · 更新于 ${DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(FieldTask.BEIJING).format(Instant.parse(this.list!!.updatedAt))}"
            else -> "下拉刷新"
        }
        // A filled background marks offline data, but only when no refresh is running.
        message.background = CollectionUi.rounded(
            context,
            if (this.offline && !this.loading) CollectionPalette.fill else Color.TRANSPARENT,
            6,
        )
        // Disabled during loading so a refresh cannot be started twice from the button.
        refreshButton.isEnabled = !this.loading
    }

    private fun dp(value: Int): Int = CollectionUi.dp(context, value)
}
