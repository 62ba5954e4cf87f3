/*
 * Upload failure: businessMessage is the lone reason, or otherwise a count summary (also for zero
 * reasons).
 */
package com.selterio.anyfield.mapgocollection

internal class CollectionUploadException(reasons: List<String>) : IllegalStateException() {
    val businessMessage: String = when (reasons.size) {
        1 -> reasons.single()
        else -> "有 ${reasons.size} 个编号未能提交，本机资料已保留，请查看列表中的原因。"
    }
}
