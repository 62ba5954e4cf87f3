/*
 * Lists the supported field kinds and maps wire strings onto them.
 */
package com.selterio.anyfield.template

enum class FieldType {
    TEXT,
    MULTILINE,
    NUMBER,
    SINGLE_CHOICE,
    PHOTO,
    ATTACHMENT;

    companion object {
        /**
         * Matching ignores case, so "Photo" gives PHOTO; any other string throws
         * IllegalStateException naming the value.
         */
        fun fromWire(value: String): FieldType = when (value.lowercase()) {
            "text" -> TEXT
            "multiline" -> MULTILINE
            "number" -> NUMBER
            "single_choice" -> SINGLE_CHOICE
            "photo" -> PHOTO
            "attachment" -> ATTACHMENT
            else -> error("不支持的字段类型：$value")
        }
    }
}
