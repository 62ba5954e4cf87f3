package com.selterio.anyfield.template

/** 记录配置。 */
data class RecordConfiguration(
    val id: String,
    // 功能显示名称。
    val label: String,
    val addLabel: String,
    val order: RecordOrder,
    val variantSelector: RecordVariantSelector? = null
)
