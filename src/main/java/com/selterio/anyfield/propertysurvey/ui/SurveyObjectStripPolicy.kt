/*
 * Builds the items for a horizontal strip of objects and computes the strip's scroll offset. items
 * feeds what is shown, and revealOffset scrolls a chosen item into view.
 */
package com.selterio.anyfield.propertysurvey.ui

/** 对象条：首项为房屋，其后按记录顺序排列；空编号以序号补位，名称超过 6 个字符时截断。 */
object SurveyObjectStripPolicy {
    data class Record(val id: String, val number: String, val name: String, val hasIssues: Boolean)
    data class Item(val id: String, val number: String, val name: String, val hasIssues: Boolean, val selected: Boolean)

    /**
     * All records are shown only once there are 8 or more.
     */
    fun showAllRecords(recordCount: Int): Boolean = recordCount >= 8

    fun items(
        houseLabel: String,
        houseIssues: Boolean,
        records: List<Record>,
        selectedId: String,
    ): List<Item> = buildList {
        // The house item always comes first with an empty number, and is selected when selectedId
        // is "house".
        add(Item("house", "", houseLabel, houseIssues, selectedId == "house"))
        records.forEachIndexed { index, record ->
            add(
                Item(
                    id = record.id,
                    number = record.number.ifBlank { (index + 1).toString() },
                    name = record.name.ifBlank { "选择类型" }.let { text -> if (text.length > 6) text.take(6) + "…" else text },
                    hasIssues = record.hasIssues,
                    selected = record.id == selectedId,
                ),
            )
        }
    }

    fun revealOffset(
        current: Float,
        itemLeft: Float,
        itemRight: Float,
        viewportWidth: Float,
        totalWidth: Float,
    ): Float {
        // The left edge takes priority, so an item wider than the viewport is aligned left. For
        // example, current 0, viewport 100 and an item at 150..220 give 120, clamped to at most
        // totalWidth minus the viewport.
        val offset = when {
            itemLeft < current -> itemLeft
            itemRight > current + viewportWidth -> itemRight - viewportWidth
            else -> current
        }
        return offset.coerceIn(0f, (totalWidth - viewportWidth).coerceAtLeast(0f))
    }
}
