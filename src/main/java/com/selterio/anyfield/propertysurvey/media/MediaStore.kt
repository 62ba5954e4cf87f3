package com.selterio.anyfield.propertysurvey.media

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.selterio.anyfield.PhotoStorageProfile
import com.selterio.anyfield.project.ProjectDeletionStorage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject
import android.provider.MediaStore as SystemMediaStore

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

    /**
     * Copies a survey photo into private storage at the chosen storage level and returns its file:
     * a larger picture is encoded again (quality 85, 70, 55, then at half the sides, and so on)
     * until it fits, keeping the camera's orientation tag; 原图 keeps the bytes.
     */
    fun storeCapture(source: InputStream, profile: PhotoStorageProfile): File = newCapture().also { file ->
        file.outputStream().use { source.copyTo(it) }
        check(file.length() > 0L) { "照片为空" }
        val target = profile.targetBytes?.takeIf { file.length() > it } ?: return@also
        val orientation = ExifInterface(file.path).getAttribute(ExifInterface.TAG_ORIENTATION)
        var sample = 1
        var stored: ByteArray? = null
        while (stored == null) {
            val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: error("照片无法读取")
            stored = sequenceOf(85, 70, 55).map { quality ->
                ByteArrayOutputStream().also { check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)) { "照片无法保存" } }.toByteArray()
            }.firstOrNull { it.size <= target }
            bitmap.recycle()
            sample *= 2
        }
        file.writeBytes(stored)
        orientation?.let { ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, it) }.saveAttributes() }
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
        val file = file(record)
        check(
            record.storedName == file.name && file.isFile && file.length() == record.sizeBytes &&
                sha256(file) == record.sha256,
        ) { "文件缺失或已变化：${record.displayName.ifBlank { record.storedName }}" }
        return file
    }

    /** Where a record's file stands, whether or not it still matches the record. */
    fun file(record: GenericMediaRecord): File = File(directory(record.owner.projectId), record.storedName)

    /**
     * Copies a taken or picked file in for its owner: the file first, then its `<mediaId>.json`
     * record, so the record appears only once the file is complete.
     */
    fun store(resolver: ContentResolver, uri: Uri, owner: GenericMediaOwner, kind: GenericMediaKind): GenericMediaRecord {
        val directory = directory(owner.projectId)
        check(directory.isDirectory || directory.mkdirs()) { "媒体目录无法创建" }
        val mimeType = resolver.getType(uri)?.takeIf(String::isNotBlank)
            ?: if (kind == GenericMediaKind.PHOTO) "image/jpeg" else "application/octet-stream"
        val displayName = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull().orEmpty()
        val mediaId = UUID.randomUUID().toString()
        // A stored file never ends in .json, which is the record's name.
        val extension = (MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            ?: displayName.substringAfterLast('.', "")).lowercase().takeIf { it.isNotBlank() && it != "json" } ?: "bin"
        val file = File(directory, "$mediaId.$extension")
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            val input = resolver.openInputStream(uri) ?: error("无法读取所选文件")
            DigestInputStream(input, digest).use { source -> file.outputStream().use { source.copyTo(it) } }
            check(file.length() > 0L) { "文件为空" }
            val record = GenericMediaRecord(
                mediaId = mediaId,
                owner = owner,
                kind = kind,
                mimeType = mimeType,
                storedName = file.name,
                sizeBytes = file.length(),
                sha256 = digest.digest().joinToString("") { "%02x".format(it) },
                createdAt = System.currentTimeMillis(),
                displayName = displayName,
            )
            val pending = File(directory, "$mediaId.json.pending")
            pending.writeText(
                JSONObject()
                    .put("mediaId", record.mediaId)
                    .put("owner", JSONObject()
                        .put("projectId", owner.projectId)
                        .put("pageId", owner.pageId)
                        .put("sectionId", owner.sectionId)
                        .put("recordId", owner.recordId)
                        .put("fieldId", owner.fieldId)
                        .put("categoryId", owner.categoryId)
                        .put("spatialFeatureId", owner.spatialFeatureId))
                    .put("kind", record.kind.name)
                    .put("mimeType", record.mimeType)
                    .put("storedName", record.storedName)
                    .put("sizeBytes", record.sizeBytes)
                    .put("sha256", record.sha256)
                    .put("createdAt", record.createdAt)
                    .put("displayName", record.displayName)
                    .toString(),
            )
            check(pending.renameTo(File(directory, "$mediaId.json"))) { "媒体记录无法保存" }
            return record
        } catch (error: Throwable) {
            file.delete()
            throw error
        }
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

    companion object {
        /** A new picture in the phone's gallery for the camera to write into; null where none can be made. */
        fun newGalleryPicture(resolver: ContentResolver): Uri? = runCatching {
            resolver.insert(
                SystemMediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply {
                    put(SystemMediaStore.Images.Media.DISPLAY_NAME, "AnyField_${System.currentTimeMillis()}.jpg")
                    put(SystemMediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(SystemMediaStore.Images.Media.RELATIVE_PATH, "Pictures/AnyField")
                },
            )
        }.getOrNull()
    }
}
