/*
 * Persists one string map per scope as a JSON file whose name is the SHA-256 of the scope. write
 * wraps the encoded map in an envelope with schema, scope and a hash of the state, then writes a
 * temporary file and atomically moves it into place. read checks size, schema, scope and hash, and
 * returns null on any mismatch or parse failure. All methods share one lock held in the companion
 * object, so every instance is serialized against every other in the process.
 */
package com.selterio.anyfield.access

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

internal class AppAccessDraftStore(private val directory: File) {
    companion object {
        private const val SCHEMA = "anyfield.app-access-draft/v1"
        private const val MAX_BYTES = 8 * 1024 * 1024
        /**
         * write rejects any key containing one of these words in any case, for example "userToken"
         * or "PASSWORD_hint".
         */
        private val SECRET_KEY = Regex("password|token|secret|credential|smsCode", RegexOption.IGNORE_CASE)
        private val lock = Any()
    }

    fun write(scope: String, state: Map<String, String>): Unit = synchronized(lock) {
        require(scope.isNotBlank())
        state.keys.forEach { require(!SECRET_KEY.containsMatchIn(it)) { "恢复草稿不得包含账号凭据" } }
        val encoded = JSONObject(state).toString()
        // The state is embedded as a JSON string, so escaping can make the envelope larger; read
        // allows about twice this limit plus 4 KiB.
        require(encoded.toByteArray().size <= MAX_BYTES) { "恢复草稿过大" }
        if (!directory.isDirectory && !directory.mkdirs()) error("无法保存恢复草稿")
        val envelope = JSONObject()
            .put("schema", SCHEMA).put("scope", scope).put("state", encoded).put("sha256", encoded.sha256()).toString()
        val target = file(scope)
        // The random suffix keeps concurrent temporary files apart, and the dot prefix keeps them
        // apart from the hash-named targets.
        val temporary = File(directory, ".${target.name}.${UUID.randomUUID()}.tmp")
        // After a successful move the temporary path no longer exists, so the finally delete only
        // cleans up after a failed write or move.
        try {
            // Syncing before the move means the file moved into place already holds the full
            // envelope.
            FileOutputStream(temporary).use { it.write(envelope.toByteArray()); it.fd.sync() }
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { temporary.delete() }
    }

    fun read(scope: String): Map<String, String>? = synchronized(lock) {
        val source = file(scope).takeIf(File::isFile) ?: return null
        // Bad JSON, missing keys, a scope mismatch or a hash mismatch all become null instead of
        // an exception.
        return runCatching {
            // Upper bound for the whole envelope file
            require(source.length() <= MAX_BYTES * 2L + 4_096L)
            val envelope = JSONObject(source.readText())
            require(envelope.getString("schema") == SCHEMA && envelope.getString("scope") == scope)
            val encoded = envelope.getString("state")
            require(encoded.toByteArray().size <= MAX_BYTES && encoded.sha256() == envelope.getString("sha256"))
            val json = JSONObject(encoded)
            buildMap { json.keys().forEach { put(it, json.getString(it)) } }
        }.getOrNull()
    }

    fun remove(scope: String) = synchronized(lock) { file(scope).delete(); Unit }
    fun removeProject(projectId: String) = synchronized(lock) {
        // Only these two scope forms are cleared, and unlike remove, a failed delete of an
        // existing file throws.
        listOf("project:$projectId", "project-settings:$projectId").map(::file).forEach { if (it.exists() && !it.delete()) error("项目恢复草稿清理失败") }
    }
    /**
     * The scope itself is stored inside the envelope and checked by read.
     */
    private fun file(scope: String) = File(directory, "${scope.sha256()}.json")
    private fun String.sha256() = MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
}
