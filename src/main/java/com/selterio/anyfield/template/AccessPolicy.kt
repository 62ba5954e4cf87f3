/*
 * Maps the catalog's access strings, ignoring case, to three access policies, and raises an error
 * for any other value.
 */
package com.selterio.anyfield.template

/** 模板权益标识。 */
enum class AccessPolicy(val label: String) {
    FREE(""),
    MEMBER(""),
    MIXED("");

    companion object {
        fun fromWire(value: String): AccessPolicy = when (value.lowercase()) {
            "free" -> FREE
            "member" -> MEMBER
            "mixed" -> MIXED
            else -> error("不支持的权益标识：$value")
        }
    }
}
