/*
 * Keeps each project as a JSON file named by its UUID in one directory. Every public operation
 * holds one lock shared by all instances. update reads, transforms and writes back while holding
 * that lock, and JVM monitors are reentrant, so its nested read and put calls do not deadlock.
 * Writes go through a synced temp file that is then moved over the target.
 */
package com.selterio.anyfield.project

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONObject

internal class ProjectEntityStore(private val directory: File) {
    /**
     * Every .json file must parse and carry a matching id; otherwise the whole call throws instead
     * of skipping that file.
     */
    fun list(): List<JSONObject> = synchronized(transactionLock) {
        directory.listFiles().orEmpty()
            .filter { it.isFile && it.extension == "json" }
            .map { file ->
                read(file.nameWithoutExtension)
                    ?: throw IllegalStateException("项目资料在读取期间丢失")
            }
    }

    fun read(id: String): JSONObject? = synchronized(transactionLock) {
        val file = projectFile(id)
        if (!file.isFile) return null
        // A file whose stored id differs from its name causes a throw, and the file is left on
        // disk.
        JSONObject(file.readText(Charsets.UTF_8)).also { value ->
            require(value.getString("id") == id) { "项目资料身份不一致，原始文件已保留" }
        }
    }

    fun put(value: JSONObject) = synchronized(transactionLock) {
        atomicWrite(projectFile(value.getString("id")), value.toString())
    }

    /**
     * The lambda must return an object with the same id; a missing project throws before the
     * lambda runs.
     */
    fun update(id: String, change: (JSONObject) -> JSONObject): JSONObject =
        synchronized(transactionLock) {
            val current = read(id) ?: throw IllegalArgumentException("项目不存在")
            change(current).also { updated ->
                require(updated.getString("id") == id) { "项目事务不能改变身份" }
                put(updated)
            }
        }

    fun delete(id: String) = synchronized(transactionLock) {
        val file = projectFile(id)
        // A missing file is treated as already deleted.
        if (file.exists() && !file.delete()) throw IllegalStateException("项目索引删除失败")
    }

    /**
     * Exposed so callers can group several store calls into one atomic step.
     */
    val transactionLock: Any
        get() = sharedLock

    private fun projectFile(id: String): File {
        // The id must be the canonical lowercase UUID string. An uppercase UUID fails this check,
        // because toString lowercases it, and so does any text that is not a UUID, such as a path.
        require(runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)) { "项目标识无效" }
        return File(directory, "$id.json")
    }

    private fun atomicWrite(target: File, text: String) {
        if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("无法创建项目实体目录")
        // The temp file is created in the target directory, so the move stays within one
        // filesystem.
        val temp = File.createTempFile(".project-", ".tmp", directory)
        try {
            FileOutputStream(temp).use { output ->
                output.write(text.toByteArray(Charsets.UTF_8))
                // The bytes are flushed to disk before the rename, so the target is never replaced
                // with unsynced content.
                output.fd.sync()
            }
            try {
                Files.move(
                    temp.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Falls back to a plain replacing move when the filesystem cannot move atomically.
                Files.move(
                    temp.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move the temp path no longer exists, so this only removes the
            // leftover file after a failure.
            temp.delete()
        }
    }

    companion object {
        // Shared by all stores so transactions over the same files never interleave.
        private val sharedLock = Any()
    }
}
