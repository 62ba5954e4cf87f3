/*
 * Records that a project was deleted by writing a marker file named by the SHA-256 hex of its id,
 * and checks for that marker. markDeleted and isDeleted both get the path from marker, so each id
 * maps to one location. Writes are serialized on lock.
 */
package com.selterio.anyfield.propertysurvey.data

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

object ProjectStorageLifecycle {
    val lock = Any()

    fun markDeleted(filesDir: File, projectId: String): File = synchronized(lock) {
        val target = marker(filesDir, projectId)
        val parent = requireNotNull(target.parentFile)
        // Fails with IllegalStateException if the marker directory neither exists nor can be
        // created.
        check(parent.isDirectory || parent.mkdirs()) { "无法保存项目删除标记" }
        // The temp file is in the target's directory, so the move stays on one filesystem.
        val temporary = File.createTempFile(".deleted-", ".tmp", parent)
        try {
            FileOutputStream(temporary).use { output ->
                output.write("deleted".toByteArray(Charsets.UTF_8))
                // Syncs the bytes to disk before the rename, so the marker never appears empty.
                output.fd.sync()
            }
            try {
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp path no longer exists, so this only removes
            // leftovers from a failed write or move.
            temporary.delete()
        }
        target
    }

    fun isDeleted(filesDir: File, projectId: String): Boolean = marker(filesDir, projectId).isFile

    fun marker(filesDir: File, projectId: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(projectId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // The hex digest is always 64 characters, so ids containing slashes or dots cannot escape
        // the marker directory.
        return File(filesDir, ".deleted-projects/$digest")
    }
}
