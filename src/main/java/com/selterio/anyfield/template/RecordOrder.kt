/*
 * Maps record sort orders to their exact wire strings and back.
 */
package com.selterio.anyfield.template

/** 记录排序方式及其传输值。 */
enum class RecordOrder(val wireValue: String) {
    CREATED_ASC("created_asc"),
    CREATED_DESC("created_desc"),
    MANUAL("manual");

    companion object {
        /**
         * Unknown or differently cased values throw IllegalStateException instead of falling back
         * to a default.
         */
        fun fromWire(value: String): RecordOrder = entries.firstOrNull { it.wireValue == value }
            ?: error("不支持的记录排序：$value")
    }
}
