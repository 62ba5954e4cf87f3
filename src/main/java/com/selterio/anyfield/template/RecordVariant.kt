package com.selterio.anyfield.template

/** 一个子功能写法的表单预设。 */
data class RecordVariant(
    val value: String,
    val label: String,
    val group: String,
    val fieldIds: List<String>,
    val defaults: Map<String, String>
)
