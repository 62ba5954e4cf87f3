package com.selterio.anyfield.mapgocollection

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

class CollectionPhotos(
    private val context: Context,
    private val requireCurrent: () -> Unit,
    private val resolver: ContentResolver = context.contentResolver,
) {
    companion object {
        /**
         * One lock shared by every instance, so all reads and rewrites of the origin rows are
         * serialized process-wide. It is reentrant, which lets archiveNumber call forgetNumber
         * while already holding it.
         */
        private val originLock = ReentrantLock()
    }
    fun snapshots(
        project: CollectionProject,
        number: String,
        verifyBytes: Boolean = true,
    ): List<JSONObject> = originLock.withLock {
        requireCurrent()
        val rows = origins()
        // Only rows whose album uri is still listed as an owned photo are returned; rows for
        // photos gone from the album are skipped without error.
        val liveUris = project.configuration.folders
            .flatMap { list(project, number, it.name) }
            .filter(CollectionPhoto::owned)
            .mapTo(hashSetOf()) { it.uri.toString() }
        (0 until rows.length())
            .map { rows.getJSONObject(it) }
            .filter {
                it.getString("accountId") == project.accountId &&
                    it.getString("projectId") == project.id &&
                    it.getString("number") == number &&
                    it.getString("uri") in liveUris
            }
            .map { row ->
                if (row.optBoolean("projectionPending") ||
                    row.getString("fileName").startsWith(".coop-")) {
                    throw IllegalStateException("照片目录尚未同步，请重新打开编号后重试。")
                }
                val file = localFile(
                    project,
                    number,
                    row.getString("category"),
                    row.getString("fileName"),
                )
                check(file.isFile) {
                    "${row.getString("category")}/${row.getString("fileName")}无法读取，请检查本机照片后重试。"
                }
                // With verifyBytes false, only the local file's existence is checked; nothing is
                // read.
                if (verifyBytes) {
                    val bytes = file.readBytes()
                    check(
                        bytes.size == row.getInt("sizeBytes") &&
                            CollectionRules.sha256(bytes) == row.getString("sha256"),
                    ) { "${file.name}已变化，请检查本机照片后重试。" }
                    // The album copy must still match the local original byte for byte.
                    val albumBytes = resolver.openInputStream(Uri.parse(row.getString("uri")))
                        ?.use { input -> input.readBytes() }
                    check(albumBytes != null) { "${file.name}无法读取，请检查相册后重试。" }
                    check(albumBytes.contentEquals(bytes)) { "${file.name}已变化，请检查相册照片后重试。" }
                }
                // Works on a copy made through toString, so removing keys leaves the stored row
                // untouched. The result never carries photo bytes or the album uri.
                JSONObject(row.toString()).apply {
                    remove("bytesBase64")
                    remove("uri")
                }
            }
    }
    fun bytesById(project: CollectionProject, number: String, photoId: String): ByteArray =
        originLock.withLock {
            requireCurrent()
            val row = jsonRows(origins())
                .firstOrNull {
                    it.getString("photoId") == photoId &&
                        it.getString("accountId") == project.accountId &&
                        it.getString("projectId") == project.id &&
                        it.getString("number") == number
                } ?: throw IllegalStateException("照片原件不在本机，请重新读取最新资料后重试。")
            check(!row.optBoolean("projectionPending")) {
                "照片目录尚未同步，请重新打开编号后重试。"
            }
            val bytes = localFile(
                project,
                number,
                row.getString("category"),
                row.getString("fileName"),
            ).readBytes()
            // Only the hash is compared here; the size is not checked separately.
            check(CollectionRules.sha256(bytes) == row.getString("sha256")) { "照片已变化，请核对本机原件。" }
            bytes
        }
    fun archiveNumber(project: CollectionProject, number: String, archive: File) = originLock.withLock {
        requireCurrent()
        val matching = jsonRows(origins())
            .filter {
                it.getString("accountId") == project.accountId &&
                    it.getString("projectId") == project.id &&
                    it.getString("number") == number
            }
        matching.forEach { row ->
            val source = localFile(
                project,
                number,
                row.getString("category"),
                row.getString("fileName"),
            )
            val destination = File(archive, "photos/${row.getString("photoId")}.jpg")
            // A row whose local file is missing is skipped and still gets forgotten below.
            if (source.isFile) {
                // mkdirs returns false when the directory already exists, hence the isDirectory
                // fallback.
                check(destination.parentFile!!.mkdirs() || destination.parentFile!!.isDirectory)
                // Copying only on mismatch makes a rerun after a partial failure skip files
                // already archived.
                if (!destination.isFile ||
                    CollectionRules.sha256(destination.readBytes()) !=
                    CollectionRules.sha256(source.readBytes())
                ) {
                    source.copyTo(destination, overwrite = true)
                }
                check(
                    CollectionRules.sha256(destination.readBytes()) ==
                        CollectionRules.sha256(source.readBytes()),
                ) { "旧照片未能保留，请检查剩余空间后重试。" }
            }
        }
        val manifest = File(archive, "photos.json")
        // An existing manifest from an earlier run is kept as is. forgetNumber runs only after
        // every copy passed its hash check, since a failed check throws first.
        if (!manifest.isFile) manifest.atomicSurveyFile(JSONArray(matching).toString(), requireCurrent)
        forgetNumber(project, number)
    }
    fun forgetNumber(project: CollectionProject, number: String) = originLock.withLock {
        requireCurrent()
        val rows = jsonRows(origins())
        val kept = rows
            .filterNot {
                it.getString("accountId") == project.accountId &&
                    it.getString("projectId") == project.id &&
                    it.getString("number") == number
            }
        // The rows are rewritten before any file is deleted, and delete results are ignored, so a
        // failed delete leaves a file no row points to.
        writeOrigins(JSONArray(kept))
        rows
            .filter {
                it.getString("accountId") == project.accountId &&
                    it.getString("projectId") == project.id &&
                    it.getString("number") == number
            }.forEach {
                localFile(project, number, it.getString("category"), it.getString("fileName")).delete()
            }
    }
    fun payloadById(
        project: CollectionProject,
        number: String,
        photoId: String,
    ): JSONObject = originLock.withLock {
        requireCurrent()
        val rows = origins()
        val row = (0 until rows.length()).map { rows.getJSONObject(it) }
            .firstOrNull {
                it.getString("photoId") == photoId &&
                    it.getString("accountId") == project.accountId &&
                    it.getString("projectId") == project.id &&
                    it.getString("number") == number
            } ?: throw IllegalStateException("照片已变化，请重新打开编号后上传。")
        // Goes through payload so ownership, pending state and hash are checked again for the
        // stored uri.
        payload(
            project,
            number,
            row.getString("category"),
            CollectionPhoto(Uri.parse(row.getString("uri")), row.getString("fileName"), "", true),
        )
    }
    fun payload(
        project: CollectionProject,
        number: String,
        category: String,
        photo: CollectionPhoto,
    ): JSONObject = originLock.withLock {
        requireCurrent()
        val origin = ownOrigin(project, number, category, photo.uri)
            ?: throw IllegalStateException("请选择本人采集的照片。")
        check(!origin.optBoolean("projectionPending")) { "照片目录尚未同步，请重新打开编号后重试。" }
        // Size, hash and Base64 body all come from this one read, so the upload matches what was
        // verified.
        val bytes = localFile(project, number, category, photo.name).readBytes()
        require(
            bytes.size == origin.getInt("sizeBytes") &&
                CollectionRules.sha256(bytes) == origin.getString("sha256"),
        ) { "${photo.name}已变化，请重新打开照片采集页检查。" }
        // requestId is random on every call, so repeated calls for the same photo produce
        // different requests.
        JSONObject()
            .put("requestId", UUID.randomUUID().toString())
            .put("expectedRevision", origin.getInt("revision"))
            .put("capturedAt", origin.getString("capturedAt"))
            .put("templateVersion", project.version)
            .put("category", category)
            .put("fileName", photo.name)
            .put("sha256", origin.getString("sha256"))
            .put("sizeBytes", bytes.size)
            .put("bytesBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }
}
