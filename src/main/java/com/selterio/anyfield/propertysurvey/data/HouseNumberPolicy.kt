/*
 * Trims a requested object number and returns it, throwing IllegalArgumentException when it is
 * empty, too long, unusable as a file name or already taken.
 */
package com.selterio.anyfield.propertysurvey.data

object HouseNumberPolicy {
    fun validate(requested: String, existing: List<String>, directoryExists: (String) -> Boolean = { false }): String {
        val number = requested.trim()
        require(number.isNotEmpty()) { "请先输入对象编号" }
        require(number.length <= 80 && number !in setOf(".", "..") && !number.last().let { it == '.' } &&
            number.none { it.code < 0x20 || it in "\\/:*?\"<>|" }) { "对象编号包含不支持的字符或长度" }
        require(!Regex("(?i)^(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?$").matches(number)) { "对象编号不能使用系统保留名称" }
        // Existing numbers are compared ignoring case, so "a1" clashes with "A1".
        require(existing.none { it.equals(number, true) } && !directoryExists(number)) { "对象编号已存在，请直接选择" }
        return number
    }
}
