package com.selterio.anyfield.template

/** 服务器已发布模板的列表摘要。 */
data class PublishedTemplateSummary(
    val templateId: String,
    val name: String,
    val description: String,
    val version: String,
    val digest: String,
    val minClientVersionCode: Int,
    val access: AccessPolicy,
    val publishedAt: String,
    val runtimeDigest: String = "",
    val sourceDigest: String = ""
)
