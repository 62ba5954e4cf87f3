/*
 * Builds and shows a choice dialog for one survey field, with an optional group switch bar, a
 * search box and a checkable list that refreshList rebuilds whenever the group or the search text
 * changes. show keeps the current group, the filtered options and the checked values as locals
 * captured by the listeners. This lets a click position resolve against the latest filtered list.
 * A single-choice field reports its value and closes on the first click. A multi-choice field
 * toggles values and reports them only when Save is pressed.
 */
package com.selterio.anyfield.mapgocollection

import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

object CollectionChoicePicker {
    fun show(
        host: Activity,
        field: SurveyField,
        options: List<SurveyOption>,
        value: String,
        select: (String) -> Unit,
    ): AlertDialog {
        val multiple = field.type == "multi_choice"
        // For single choice the set holds just the current value, so that row starts checked;
        // decoded multi-choice values collapse duplicates.
        val checkedValues = (if (multiple) SurveyFieldPolicy.decodeChoices(value) else listOf(value)).toMutableSet()
        var group: String? = null
        // Options currently shown, in list order; every refreshList call replaces it and the click
        // listener maps a row position back through it.
        var filtered: List<SurveyOption> = emptyList()
        val groups = SurveyFieldPolicy.choiceGroups(options)

        val root = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(host, 16), 0, dp(host, 16), 0)
        }
        val groupBar = LinearLayout(host)
        val search = EditText(host).apply {
            hint = "输入名称筛选"
            contentDescription = "搜索${field.label}"
            setSingleLine()
            CollectionUi.field(this)
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        val list = ListView(host).apply {
            choiceMode = if (multiple) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_SINGLE
            dividerHeight = 0
        }
        val empty = TextView(host).apply {
            text = "没有符合条件的选项"
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(CollectionPalette.secondary)
        }
        val listPanel = FrameLayout(host).apply {
            addView(list, FrameLayout.LayoutParams(-1, -1))
            addView(empty, FrameLayout.LayoutParams(-1, -1))
            list.setEmptyView(empty)
        }

        // Replaces the switch so the highlighted segment follows group: segment 0 is "all", a
        // group at index i is segment i+1, and a null group gives indexOf -1, so segment 0.
        // Example: groups [A, B] with group B selects segment 2.
        fun rebuildGroups() {
            groupBar.removeAllViews()
            groupBar.addView(
                CollectionUi.connectedSwitch(
                    host,
                    listOf("全部") + groups.map { it.ifBlank { "未分类" } },
                    groups.indexOf(group) + 1,
                    true,
                ) { selected ->
                    group = if (selected == 0) null else groups[selected - 1]
                    // Recreates the whole switch from inside its own callback, so the new
                    // selection is drawn from group.
                    rebuildGroups()
                    refreshList(options, group, search, list, multiple, host, checkedValues) { filtered = it }
                },
            )
        }

        // The bar is attached only when options have groups, though rebuildGroups fills groupBar
        // either way.
        if (groups.isNotEmpty()) {
            root.addView(HorizontalScrollView(host).apply {
                isHorizontalScrollBarEnabled = false
                addView(groupBar)
            }, LinearLayout.LayoutParams(-1, dp(host, 48)))
        }
        root.addView(search, LinearLayout.LayoutParams(-1, dp(host, 48)))
        root.addView(listPanel, LinearLayout.LayoutParams(-1, 0, 1f))
        val content = FrameLayout(host).apply {
            addView(root, FrameLayout.LayoutParams(
                -1,
                dp(host, minOf(400, host.resources.configuration.screenHeightDp / 2)),
            ))
        }

        val builder = AlertDialog.Builder(host)
            .setTitle(field.label)
            .setView(content)
            .setNegativeButton("取消", null)
        // Only multi-choice gets a save button; single choice commits on click.
        if (multiple) {
            builder.setPositiveButton("保存") { _, _ ->
                select(SurveyFieldPolicy.encodeChoices(
                    field.options.filter { it.value in checkedValues }.map { it.value }
                ))
            }
        }
        val dialog = builder.create()

        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val option = filtered.getOrNull(position) ?: return@OnItemClickListener
            if (multiple) {
                // add returns false when the value is already present, so a second click removes
                // it.
                if (!checkedValues.add(option.value)) checkedValues.remove(option.value)
            } else {
                select(option.value)
                dialog.dismiss()
            }
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each text change rebuilds the adapter using whatever group is selected at that
                // moment.
                refreshList(options, group, search, list, multiple, host, checkedValues) { filtered = it }
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
        rebuildGroups()
        // Fills filtered before the dialog shows, so the first click already has options to
        // resolve.
        refreshList(options, group, search, list, multiple, host, checkedValues) { filtered = it }
        dialog.showCollection()
        // Set after showing, when the window exists: the keyboard starts hidden and the dialog
        // resizes when it opens.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        return dialog
    }

    private fun refreshList(
        options: List<SurveyOption>,
        group: String?,
        search: EditText,
        list: ListView,
        multiple: Boolean,
        host: Activity,
        checkedValues: Set<String>,
        setFiltered: (List<SurveyOption>) -> Unit,
    ) {
        val filtered = SurveyFieldPolicy.filteredChoices(options, group, search.text.toString())
        setFiltered(filtered)
        val layout = if (multiple) android.R.layout.simple_list_item_multiple_choice
        else android.R.layout.simple_list_item_single_choice
        // A new adapter on every refresh clears the list's checked rows, which is why they are
        // restored below.
        list.adapter = object : ArrayAdapter<String>(host, layout, filtered.map { it.label }) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    (this as TextView).apply {
                        textSize = 15f
                        minHeight = dp(host, 48)
                        setTextColor(CollectionPalette.ink)
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    }
                    (this as? CheckedTextView)?.checkMarkTintList =
                        ColorStateList.valueOf(CollectionPalette.accent)
                }
        }
        // Checks are applied by position, so they follow the order of filtered.
        filtered.forEachIndexed { index, option ->
            list.setItemChecked(index, option.value in checkedValues)
        }
    }

    private fun dp(activity: Activity, value: Int): Int = CollectionUi.dp(activity, value)
}
