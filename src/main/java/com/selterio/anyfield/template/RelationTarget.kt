package com.selterio.anyfield.template

/** 字段可声明的关联目标。 */
data class RelationTarget(
    val pageId: String,
    val sectionId: String,
    val recordRelationId: String?
)
