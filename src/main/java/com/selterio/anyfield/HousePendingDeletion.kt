/*
 * Deletes one house's local pending-upload files. The project and house IDs are hashed with
 * SHA-256 into hex names under anyfield-cloud-pending, and the snapshot, the attempt record and
 * their .tmp copies are each removed when present.
 */
package com.selterio.anyfield

import java.io.File
import java.security.MessageDigest

/**
 * 清理房屋尚未完成上传的本地快照。
 */
object HousePendingDeletion {
    fun clear(filesDir: File, projectId: String, houseId: String) {
        val root = File(filesDir, "anyfield-cloud-pending").canonicalFile
        val pending = File(root, digest(projectId)).canonicalFile
        // The hashed project folder must resolve directly under the root, or require throws before
        // anything is deleted.
        require(pending.parentFile == root) { "待上传项目目录不安全" }
        listOf(
            "${digest(houseId)}.json",
            "${digest(houseId)}.json.tmp",
            "${digest(houseId)}.attempt",
            "${digest(houseId)}.attempt.tmp",
        ).forEach { name ->
            val file = File(pending, name).canonicalFile
            require(file.parentFile == pending && !file.isDirectory) { "待上传房屋文件不安全" }
            // A missing file counts as already cleared. A failed delete throws, so callers never
            // assume the cleanup finished.
            if (file.exists() && !file.delete()) error("房屋待上传内容清理失败")
        }
    }

    private fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
