package com.selterio.anyfield.template

/** 记录子功能选择器：按目标字段列出各子功能预设。 */
data class RecordVariantSelector(
    val fieldId: String,
    val searchPlaceholder: String,
    val commonFieldIds: List<String>,
    val summaryFieldIds: List<String>,
    val variants: List<RecordVariant>
)
