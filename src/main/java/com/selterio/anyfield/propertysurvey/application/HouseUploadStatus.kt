/*
 * Holds one house's upload stage as a string constant with an optional reason, and derives the
 * display label and upload permission from it.
 */
package com.selterio.anyfield.propertysurvey.application

data class HouseUploadStatus(
    val stage: String = PENDING,
    val reason: String? = null,
) {
    val label: String
        get() = when (stage) {
            FAILED -> "重试"
            RECEIVED -> "已上传"
            UPLOADING -> "上传中…"
            CHANGED -> "更新上传"
            else -> "待上传"
        }
    /**
     * Blocked while queued, uploading or received. Pending, failed, changed and unknown stages
     * allow upload.
     */
    val canUpload: Boolean get() = stage !in setOf(QUEUED, UPLOADING, RECEIVED)

    companion object {
        const val PENDING = "pending"
        const val QUEUED = "queued"
        const val UPLOADING = "uploading"
        const val RECEIVED = "received"
        const val FAILED = "failed"
        const val CHANGED = "changed"
    }
}
