/*
 * Maps wire strings to a section's one-or-many cardinality, ignoring case and throwing on any
 * other value.
 */
package com.selterio.anyfield.template

enum class SectionCardinality {
    ONE,
    MANY,
    ;

    companion object {
        fun fromWire(value: String): SectionCardinality =
            when (value.lowercase()) {
                "one" -> ONE
                "many" -> MANY
                else -> error("不支持的分组基数：$value")
            }
    }
}
