/*
 * Builds length-prefixed default-value memory keys that cannot be confused with one another, and
 * decides which values may be remembered.
 */
package com.selterio.anyfield.propertysurvey.domain.form

/** 默认值记忆键按项目、模板、页面、分组、字段和身份定位。 */
object FormDefaultMemoryKey {
    // 每段带长度前缀，段内含 "|" 时也不会与其他键混淆
    fun of(project: String, template: String, page: String, section: String, field: String, identity: String): String =
        listOf(project, template, page, section, field, identity).joinToString("|") { "${it.length}:$it" }

    /**
     * Matches the start of every key that of builds for this project, so "ab" gives "2:ab|".
     */
    fun projectPrefix(project: String): String = "${project.length}:$project|"

    fun rememberable(source: String, value: String): String? {
        val clean = value.trim()
        // Returns null unless the source is "previous" and the trimmed value is non-empty.
        return clean.takeIf { source == "previous" && it.isNotEmpty() }
    }
}
