/*
 * Shows collection records as a filterable, selectable list and turns the selection into calls to
 * the upload, share, delete and rename callbacks the owner passes in. The owner feeds records
 * through reload, and reports status through submitting, busy and progress. Any change to a
 * filter, the search text or the record list calls render, which rebuilds every row and prunes the
 * selection. Checkbox taps only call updateSelection, which recomputes button states, labels and
 * the status line from selected, submitting and busy. Call attachHeader and attach once each so
 * the buttons and list are placed.
 */
package com.selterio.anyfield.mapgocollection

import android.app.Activity
import android.app.DatePickerDialog
import android.graphics.Typeface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.selterio.anyfield.R
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class CollectionRecordsPanel(
    private val activity: Activity,
    private val upload: (List<String>) -> Unit,
    private val share: (List<String>) -> Unit,
    private val delete: (List<String>) -> Unit = {},
    private val rename: (String) -> Unit = {},
) {
    private val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(12))
    }
    private val search = EditText(activity).apply {
        hint = "搜索编号"; setSingleLine(); textSize = 15f; setTextColor(CollectionPalette.ink); background = CollectionUi.inputLine(activity)
        CollectionUi.field(this)
    }
    internal val dateFilter = Spinner(activity)
    private val stateFilter = Spinner(activity)
    private var date = LocalDate.now()
    internal val dateButton = CollectionUi.textAction(activity, date.toString()) {
        // DatePickerDialog months are zero-based, so picking March passes m = 2 and the record
        // date becomes month 3; the reverse shift applies when opening the dialog.
        DatePickerDialog(activity, { _, y, m, d -> date = LocalDate.of(y, m + 1, d); dateButtonText(); render() }, date.year, date.monthValue - 1, date.dayOfMonth).showCollection()
    }
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val status = TextView(activity).apply { textSize = 12f; setTextColor(CollectionPalette.secondary); setPadding(0, dp(8), 0, dp(8)); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
    // A linked set keeps the order of selection, so callbacks receive numbers in the order they
    // were ticked.
    private val selected = linkedSetOf<String>()
    private val selectAllButton = CollectionUi.textAction(activity, "全选") {
        if (busy) return@textAction
        val current = visible().map { it.getString("number") }
        // Toggles: when every visible number is already selected the whole selection is cleared,
        // otherwise the visible numbers are added to it. An empty list adds nothing.
        if (current.isNotEmpty() && current.all(selected::contains)) selected.clear() else selected += current
        render()
    }.apply { textSize = 14f; gravity = Gravity.CENTER; setPadding(dp(8), 0, dp(8), 0) }
    private val deleteButton = CollectionUi.textAction(activity, "删除") {
        // Only busy and emptiness are checked here; the submitting and server-recycle rules are
        // enforced through the enabled state set in updateSelection.
        if (!busy && selected.isNotEmpty()) delete(selected.toList())
    }.apply { textSize = 14f; gravity = Gravity.CENTER }
    private val uploadButton = CollectionUi.action(activity, "提交", true) { upload(selected.toList()) }
    private val shareButton = CollectionUi.action(activity, "分享") { share(selected.toList()) }
    private val renameButton = CollectionUi.textAction(activity, "修改编号") {
        if (!busy && selected.size == 1 && selected.none(submitting::contains)) rename(selected.single())
    }.apply { textSize = 14f; gravity = Gravity.CENTER }
    private var items = emptyList<JSONObject>()
    private var busy = false
    // Numbers currently being uploaded; they block delete and rename of those numbers, and while
    // the set is non-empty they block any new upload.
    private var submitting = emptySet<String>()
    private var submissionMessage = ""

    init {
        // This local row shadows the search field, so the EditText is reached through this.search.
        val search = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        search.addView(this.search, LinearLayout.LayoutParams(0, dp(48), 1f))
        search.addView(renameButton, LinearLayout.LayoutParams(dp(88), dp(48)).apply { marginStart = dp(8) })
        root.addView(search)

        val filters = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        initPicker(filters, dateFilter, listOf("全部日期", "今天", "近 7 天", "指定日期"))
        initPicker(filters, stateFilter, listOf("全部状态", "未提交", "已提交"))
        root.addView(filters, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        CollectionUi.field(dateButton, readOnly = true)
        dateButton.visibility = View.GONE
        root.addView(dateButton, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        // The scroll area takes weight 1 with zero height, so it fills the space between the
        // filters and the status and action rows.
        root.addView(ScrollView(activity).apply { addView(rows) }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(12) })
        root.addView(CollectionUi.divider(activity))
        root.addView(status)
        root.addView(LinearLayout(activity).apply {
            addView(uploadButton, LinearLayout.LayoutParams(0, dp(48), 1f))
            addView(shareButton, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(12) })
        })
        this.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Every keystroke re-renders, so the list and selection follow the search text at
            // once.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = render()
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    // The select-all and delete buttons live in a header owned by the caller, outside root, so the
    // busy tree toggle never reaches them. Their state comes only from updateSelection, which is
    // called here to set their first labels.
    fun attachHeader(header: LinearLayout) {
        header.addView(selectAllButton, LinearLayout.LayoutParams(-2, dp(48)))
        header.addView(deleteButton, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginStart = dp(8) })
        updateSelection()
    }

    fun attach(parent: LinearLayout) { parent.addView(root, LinearLayout.LayoutParams(-1, 0, 1f)) }
    fun reload(records: List<JSONObject>, clearSelection: Boolean = false) { items = records; if (clearSelection) selected.clear(); render() }
    fun progress(message: String, error: Boolean = false) { status.text = message; status.setTextColor(if (error) CollectionPalette.error else CollectionPalette.secondary) }
    fun submitting(numbers: List<String>, message: String) {
        val next = numbers.toSet()
        val changed = next != submitting
        submitting = next
        submissionMessage = message
        // A changed set alters row badges and needs a full render; the same set with a new message
        // only refreshes the status and buttons.
        if (changed) render() else updateSelection()
    }
    // setEnabledTree runs first and re-enables every button when not busy; updateSelection must
    // follow to apply the selection rules on top.
    fun busy(value: Boolean) { busy = value; root.setEnabledTree(value); updateSelection() }

    private fun initPicker(layout: LinearLayout, spinner: Spinner, values: List<String>) {
        spinner.adapter = object : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, values) {
            // Applied to both the closed spinner and its dropdown rows so they share padding and
            // alignment with the other input fields.
            private fun align(view: View): View = view.also {
                (it as? TextView)?.let { text ->
                    text.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    text.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    CollectionUi.field(text, readOnly = true)
                    text.background = null
                    text.minimumHeight = 0
                    text.setPadding(dp(12), 0, dp(12), 0)
                }
            }
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = align(super.getView(position, convertView, parent))
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View = align(super.getDropDownView(position, convertView, parent))
        }
        spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            // One listener serves both spinners, but it always reads dateFilter, so the date
            // button is shown only while the fourth date option (index 3) is chosen.
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) { dateButton.visibility = if (dateFilter.selectedItemPosition == 3) View.VISIBLE else View.GONE; render() }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
        spinner.background = CollectionUi.inputLine(activity)
        spinner.clipToOutline = true
        // Only the date spinner gets an end margin, spacing the two spinners that share the row.
        layout.addView(spinner, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginEnd = if (spinner === dateFilter) dp(8) else 0 })
    }
    private fun dateButtonText() { dateButton.text = date.toString() }
    // Filtering is delegated to CollectionDataRules with the search text, the spinner positions,
    // used as codes, and the picked date; it is recomputed on each call, not cached.
    private fun visible() = items.filter {
        CollectionDataRules.visible(it, search.text.toString(), dateFilter.selectedItemPosition, date, stateFilter.selectedItemPosition)
    }
    // Disables the whole view tree while busy, enables it again otherwise.
    private fun View.setEnabledTree(disabled: Boolean) {
        isEnabled = !disabled
        (this as? ViewGroup)?.let { group -> for (i in 0 until group.childCount) group.getChildAt(i).setEnabledTree(disabled) }
    }

    private fun render() {
        rows.removeAllViews()
        val visible = visible()
        // Selected numbers that are no longer visible are dropped, so narrowing a filter or search
        // also shrinks the selection.
        selected.retainAll(visible.map { it.getString("number") }.toSet())
        visible.forEach { item ->
            val number = item.getString("number")
            val row = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val line = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(line)
            val check = CheckBox(activity).apply {
                // Rows are rebuilt on every render, so checkboxes take their checked and enabled
                // state from selected and busy here.
                contentDescription = "选择 $number"; isChecked = selected.contains(number); isEnabled = !busy; minHeight = dp(48); CollectionUi.checkbox(this)
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selected += number else selected -= number
                    updateSelection()
                }
            }
            line.addView(check, LinearLayout.LayoutParams(dp(48), dp(48)))
            line.addView(TextView(activity).apply { text = number; textSize = 15f; setTextColor(CollectionPalette.ink); setTypeface(typeface, Typeface.BOLD); setSingleLine(); ellipsize = android.text.TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
            // updatedAt must be an ISO-8601 instant for Instant.parse; it is shown in the device
            // time zone as month-day hour:minute. getString throws if a required key is missing.
            line.addView(TextView(activity).apply { text = Instant.parse(item.getString("updatedAt")).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm")); textSize = 12f; setTextColor(CollectionPalette.secondary); setSingleLine() }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
            val collectionState = item.getString("state")
            val hasServerRecycle = item.has("serverRecycleRequest")
            // The first matching case wins: a pending server recycle hides submitting, rename and
            // state, and an upload in progress hides a pending rename.
            val stateText = when {
                hasServerRecycle -> "回收待同步"
                number in submitting -> "提交中"
                item.has("renamePending") -> "改号待同步"
                collectionState == "submitted" -> "已提交"
                else -> "未提交"
            }
            (CollectionUi.badge(activity, stateText, collectionState != "submitted", line).layoutParams as LinearLayout.LayoutParams).topMargin = 0
            val photoCount = item.getInt("photoCount")
            line.addView(TextView(activity).apply {
                text = activity.getString(R.string.collection_photo_count_compact, photoCount)
                textSize = 12f
                setTextColor(CollectionPalette.secondary)
                setSingleLine()
                contentDescription = "$photoCount 张照片"
                // The photo count is hidden for records awaiting a server recycle.
                visibility = if (hasServerRecycle) View.GONE else View.VISIBLE
            }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
            // A blank lastError falls back to a fixed notice when the server kept data under the
            // old number, unless a recycle is pending; a result that is still blank becomes null,
            // so no error line is added.
            val lastError = item.getString("lastError").ifBlank {
                if (!hasServerRecycle && item.optString("renameServerOutcome") == "retained") {
                    "原编号的服务器资料已保留，如有误传请联系项目管理员核对。"
                } else {
                    ""
                }
            }.ifBlank { null }
            lastError?.let { error -> row.addView(TextView(activity).apply { text = error; textSize = 12f; setTextColor(CollectionPalette.error); setPadding(dp(48), 0, 0, dp(8)) }) }
            rows.addView(row)
            rows.addView(CollectionUi.divider(activity, 48))
        }
        // Two empty-list messages: one when no records exist at all, another when records exist
        // but the filters hide them all.
        if (visible.isEmpty()) rows.addView(TextView(activity).apply { text = if (items.isEmpty()) "暂无采集编号，先输入编号开始作业。" else "没有符合条件的编号。"; textSize = 14f; setTextColor(CollectionPalette.secondary); gravity = Gravity.CENTER; setPadding(0, dp(24), 0, dp(24)) })
        updateSelection()
    }

    private fun updateSelection() {
        val visible = visible()
        val serverRecycleNumbers = items
            .asSequence()
            .filter { it.has("serverRecycleRequest") }
            .map { it.getString("number") }
            .toSet()
        // Counts only selected numbers whose record carries serverRecycleRequest; comparing it
        // with selected.size tells apart none, some and all of the selection.
        val serverRecycleSelected = selected.count(serverRecycleNumbers::contains)
        selectAllButton.isEnabled = !busy && visible.isNotEmpty()
        selectAllButton.text = if (visible.isNotEmpty() && visible.all { it.getString("number") in selected }) "取消全选" else "全选"
        // Records awaiting a server recycle can only be retried as a group of their own.
        deleteButton.isEnabled = !busy && selected.isNotEmpty() &&
            selected.none(submitting::contains) &&
            (serverRecycleSelected == 0 || serverRecycleSelected == selected.size)
        deleteButton.text = if (serverRecycleSelected > 0) "重试" else "删除"
        // Rename needs exactly one selected number that is neither uploading nor awaiting recycle,
        // the same checks as the rename click handler.
        renameButton.isEnabled = !busy && selected.size == 1 && selected.none(submitting::contains) &&
            serverRecycleSelected == 0
        uploadButton.isEnabled = !busy && selected.isNotEmpty() && submitting.isEmpty() &&
            serverRecycleSelected == 0
        shareButton.isEnabled = !busy && selected.isNotEmpty() && serverRecycleSelected == 0
        uploadButton.text = when {
            submitting.isNotEmpty() -> "正在提交"
            selected.isEmpty() -> "提交"
            else -> "提交 ${selected.size} 个编号"
        }
        shareButton.text = if (selected.isEmpty()) "分享" else "分享 ${selected.size} 个编号"
        // While busy the status line is left to the caller's progress messages; otherwise an
        // upload message wins, then the mixed-recycle hint, then the visible and selected counts.
        if (!busy) {
            progress(when {
                submitting.isNotEmpty() -> submissionMessage
                serverRecycleSelected > 0 && serverRecycleSelected != selected.size -> "待回收编号请单独选择重试。"
                else -> "当前 ${visible().size} 个编号 · 已选 ${selected.size} 个"
            })
        }
    }

    private fun dp(value: Int) = CollectionUi.dp(activity, value)
}
