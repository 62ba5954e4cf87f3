package com.selterio.anyfield.propertysurvey.media

import android.content.Context
import android.graphics.Bitmap
import com.selterio.anyfield.project.ProjectDeletionStorage
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * Photos and attachments of generic form records. Each item is a file in the project's
 * generic-media folder beside a `<mediaId>.json` record, so deleting the project folder removes
 * them with it. Survey photo captures are private JPEG files of their own folder.
 */
class MediaStore(private val filesDir: File) {
    constructor(context: Context) : this(context.filesDir)

    /** Keeps a marked-up survey photo as a private JPEG and returns its file. */
    fun storeAnnotatedCapture(bitmap: Bitmap): File = newCapture().also { file ->
        file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it)) { "照片无法保存" } }
    }

    /** Copies a survey photo into private storage and returns its file. */
    fun storeCapture(source: InputStream): File = newCapture().also { file ->
        file.outputStream().use { source.copyTo(it) }
        check(file.length() > 0L) { "照片为空" }
    }

    private fun newCapture(): File {
        val directory = File(filesDir, "property-survey-captures")
        check(directory.isDirectory || directory.mkdirs()) { "照片目录无法创建" }
        return File(directory, "${UUID.randomUUID()}.jpg")
    }

    /** Oldest first; a record that cannot be read is skipped. */
    fun list(projectId: String): List<GenericMediaRecord> =
        directory(projectId).listFiles().orEmpty()
            .filter { it.isFile && it.extension == "json" }
            .mapNotNull { runCatching { record(JSONObject(it.readText())) }.getOrNull() }
            .filter { it.owner.projectId == projectId }
            .sortedWith(compareBy({ it.createdAt }, { it.mediaId }))

    /** The stored file, only while its size and SHA-256 still match the record. */
    fun verifiedFile(record: GenericMediaRecord): File {
        val file = File(directory(record.owner.projectId), record.storedName)
        check(
            record.storedName == file.name && file.isFile && file.length() == record.sizeBytes &&
                sha256(file) == record.sha256,
        ) { "文件缺失或已变化：${record.displayName.ifBlank { record.storedName }}" }
        return file
    }

    private fun directory(projectId: String) =
        File(ProjectDeletionStorage.projectDirectory(filesDir, projectId), "generic-media")

    private fun record(json: JSONObject): GenericMediaRecord {
        val owner = json.getJSONObject("owner")
        return GenericMediaRecord(
            mediaId = json.getString("mediaId"),
            owner = GenericMediaOwner(
                projectId = owner.getString("projectId"),
                pageId = owner.getString("pageId"),
                sectionId = owner.getString("sectionId"),
                recordId = owner.getString("recordId"),
                fieldId = owner.getString("fieldId"),
                categoryId = owner.optString("categoryId").ifBlank { null },
                spatialFeatureId = owner.optString("spatialFeatureId").ifBlank { null },
            ),
            kind = GenericMediaKind.valueOf(json.getString("kind")),
            mimeType = json.getString("mimeType"),
            storedName = json.getString("storedName"),
            sizeBytes = json.getLong("sizeBytes"),
            sha256 = json.getString("sha256"),
            createdAt = json.getLong("createdAt"),
            displayName = json.optString("displayName"),
        )
    }

    private fun sha256(file: File): String = MessageDigest.getInstance("SHA-256").let { digest ->
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }
}
