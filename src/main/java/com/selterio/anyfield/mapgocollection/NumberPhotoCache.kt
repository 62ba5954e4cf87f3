/*
 * Resolves one photo of a project number to a local JPEG file, reusing a cached copy when it still
 * checks out and otherwise downloading it through the transport and storing it. The cache
 * directory name is a hash of account, project, record id, photo id and sha256, so a photo whose
 * hash changes gets a new directory. Both public methods run through resolve and are synchronized
 * on the instance, so one cache object handles one lookup or download at a time. Bytes are
 * validated before they are stored, and again each time a cached file is reused.
 */
package com.selterio.anyfield.mapgocollection

import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

import org.json.JSONObject

internal class NumberPhotoCache(
    private val cacheRoot: File,
    private val project: CollectionProject,
    private val transport: NumberFileTransport,
    private val guard: () -> Unit = {},
) {
    // get downloads on a miss, so it never returns null; cached only checks the disk and returns
    // null when the file is missing or fails validation.
    @Synchronized
    fun get(number: String, photo: JSONObject, original: Boolean): File = requireNotNull(resolve(number, photo, original, true))

    @Synchronized
    fun cached(number: String, photo: JSONObject, original: Boolean): File? = resolve(number, photo, original, false)

    private fun resolve(number: String, photo: JSONObject, original: Boolean, fetch: Boolean): File? {
        // guard runs here, after the download and before the final move, so a guard that throws
        // stops the work at each of these points.
        guard()
        require(CollectionRules.validNumber(number))
        val sha256 = photo.getString("sha256")
        require(Regex("[0-9a-f]{64}").matches(sha256)) { "照片信息有误，请重新读取编号。" }
        val recordId = CollectionDataRules.recordId(project.id, number)
        // The NUL separators keep neighbouring fields apart, so ids "ab" + "c" and "a" + "bc" give
        // different keys.
        val key = CollectionRules.sha256("${project.accountId}\u0000${project.id}\u0000$recordId\u0000${photo.getString("photoId")}\u0000$sha256".toByteArray(Charsets.UTF_8))
        val file = File(cacheRoot, "NumberPhotoCache/$key/${if (original) "original" else "thumbnail"}.jpg")
        // A thumbnail only has to start with the JPEG signature, so an existing thumbnail is
        // reused without a size or hash check.
        if (file.isFile && valid(original, photo, sha256, file.readBytes())) return file
        if (!fetch) return null
        val variant = if (original) "file" else "thumbnail"
        val encodedPhotoId = URLEncoder.encode(photo.getString("photoId"), "UTF-8")
        val base = "/api/v1/mapgo/projects/${project.id}/numbers/${recordId}/photos/$encodedPhotoId/$variant"
        val suppliedUrl = photo.optString(if (original) "filePath" else "thumbnailPath")
        // A supplied path must be relative, must equal the computed path exactly, and may carry
        // only a numeric version query. For example, "<base>?version=3" passes, while any path
        // with a scheme or host makes require throw.
        val url = if (suppliedUrl.isBlank()) base else URI(suppliedUrl).let { uri ->
            val query = uri.rawQuery
            require(uri.scheme == null && uri.rawAuthority == null && uri.rawFragment == null && uri.rawPath == base && (query == null || Regex("version=[0-9]+").matches(query))) { "照片下载地址有误，请重新读取编号。" }
            suppliedUrl
        }
        val bytes = transport.downloadFile(url, if (original) 20 * 1024 * 1024 else 1024 * 1024)
        guard()
        check(valid(original, photo, sha256, bytes)) { "照片未能完整下载，请联网后重试。" }
        check(file.parentFile.let { it.isDirectory || it.mkdirs() }) { "照片未能缓存，请检查剩余空间。" }
        // The bytes go to a hidden pending file, are synced, and are then renamed atomically, so
        // the final path never holds a partial photo.
        val pending = File(file.parentFile, ".${UUID.randomUUID()}.pending")
        try {
            FileOutputStream(pending).use { output ->
                output.write(bytes)
                output.fd.sync()
            }
            guard()
            Files.move(pending.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // This removes the pending file if the write, the guard or the move failed. After a
            // successful move there is nothing left to delete.
            pending.delete()
        }
        return file
    }

    // Requires a JPEG signature; originals must also match the recorded size and hash.
    private fun valid(original: Boolean, photo: JSONObject, sha256: String, bytes: ByteArray) =
        bytes.size >= 4 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && (!original || (bytes.size.toLong() == photo.getLong("sizeBytes") && CollectionRules.sha256(bytes) == sha256))
}
