package com.selterio.anyfield.mapgocollection

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class CollectionPhotos(
    private val context: Context,
    private val requireCurrent: () -> Unit,
    private val resolver: ContentResolver = context.contentResolver,
) {
    internal fun finishGrid26Capture(source: CollectionProject, pending: JSONObject, input: File) {
        // Throws unless the pending state belongs to this exact account and project.
        require(
            source.id == "70b8aafb2bdebf725c1fdbffe15e6a915e6f88a207303b5a4cd4d1ad7b0c4ffc" &&
                pending.getString("accountId") == source.accountId &&
                pending.getString("projectId") == source.id,
        )
        check(pending.optBoolean("ready")) { "请先完成当前拍照，再接续项目资料。" }
        val number = pending.getString("number")
        val category = pending.getString("category")
        pending.optJSONObject("recordTarget")?.let {
            val repository = SurveyRepository(context.filesDir, source)
            RecordPhotoWorkflow.validateCapture(
                source, repository.load(number), category, pending.getString("nameBase"), RecordPhotoCapture.read(it))
        }
        // Keep a durable copy of the capture and its pending state before importing it.
        val file = File(Grid26Once.directory(context.filesDir, source.accountId), "backup/pending-capture/${input.name}")
        file.parentFile!!.mkdirs()
        // The copy is written only when absent, so a rerun after an interruption keeps the first
        // backup. The bytes are fsynced before the pending snapshot is written next to it.
        if (!file.exists()) {
            FileOutputStream(file).use {
                it.write(input.readBytes())
                it.fd.sync()
            }
        }
        val snapshotFile = File(file.parentFile, "${input.name}.json")
        atomicSurveyFile(snapshotFile, pending.toString(), requireCurrent)
        // The photo id comes from the file name without ".jpg". UUID.fromString throws for any
        // other name, and toString gives the canonical lowercase form that origins are matched on.
        val id = UUID.fromString(input.name.removeSuffix(".jpg")).toString()
        // An origin with this id, account and project means the import already finished. Only the
        // visit is recorded, so a repeated call never imports the same photo twice.
        if (jsonRows(origins()).any {
                it.getString("photoId") == id &&
                    it.getString("accountId") == source.accountId &&
                    it.getString("projectId") == source.id
            }) {
            CollectionMeasurementVisits(context.filesDir, source, requireCurrent).record(
                number, pending.optString("workStartedAt").takeIf(String::isNotBlank)?.let(Instant::parse) ?: Instant.now())
            return
        }
        val names = list(source, number, category).map(CollectionPhoto::name).toSet()
        val form = source.configuration.forms.singleOrNull { it.photoCategory == category }
        val requestedName = pending.optString("nameBase").takeIf(String::isNotBlank)
            ?.let { CollectionPhotoNames.unique("$it.jpg", form != null, names) }
        // A blank nameBase falls back to the next generated name among the photos already in the
        // album.
        val name = requestedName ?: CollectionRules.nextName(names.toList())
        val stored = CollectionImageCompression.compress(input)
        val photo = JSONObject()
            .put("accountId", source.accountId)
            .put("projectId", source.id)
            .put("photoId", id)
            .put("number", number)
            .put("category", category)
            .put("fileName", name)
            .put("rowId", pending.optJSONObject("recordTarget")?.optString("recordId") ?: JSONObject.NULL)
            .put("capturedAt", pending.optString("workStartedAt").takeIf(String::isNotBlank) ?: Instant.now().toString())
            .put("sizeBytes", stored.size)
            .put("sha256", CollectionRules.sha256(stored))
            .put("grid26PendingCapture", true)
            .put("owner", JSONObject().put("mine", true).put("person", "本人"))
        importGrid26Photo(source, photo, stored)
        CollectionMeasurementVisits(context.filesDir, source, requireCurrent).record(
            number, Instant.parse(photo.getString("capturedAt")))
    }

    private fun savePhoto(
        project: CollectionProject,
        number: String,
        category: String,
        name: String,
        bytes: ByteArray,
        existing: JSONObject? = null,
    ): CollectionPhoto {
        requireCurrent()
        // Only .jpg or .jpeg are accepted, compared case-insensitively with Locale.ROOT.
        require(CollectionPhotoNames.safeFile(name) && name.substringAfterLast('.').lowercase(Locale.ROOT) in listOf("jpg", "jpeg")) {
            "照片名称有误，请先核对照片资料。"
        }
        for (photo in list(project, number, category)) {
            check(!photo.name.equals(name, ignoreCase = true)) {
                "$category/${name}已在相册中，请先核对同名照片；现有照片已保留。"
            }
        }
        val relativePath = CollectionRules.relativePath(project.directory, number, category)
        val photoId = existing?.getString("photoId") ?: UUID.randomUUID().toString()
        val localFile = localFile(project, number, category, name)
        localFile.parentFile!!.mkdirs()
        // createNewFile fails when the file exists, so an existing local photo is never
        // overwritten, even one missing from the album list.
        check(localFile.createNewFile()) { "照片名称已被使用，请处理后重试。" }
        var uri: Uri? = null
        return runCatching {
            localFile.outputStream().use {
                it.write(bytes)
                it.fd.sync()
            }
            requireCurrent()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val mediaUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
                    // IS_PENDING 1 keeps the item hidden from other apps until it is cleared after
                    // the bytes and name are checked.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }) ?: throw IllegalStateException("照片未能保存，请检查手机剩余空间后重试。")
                uri = mediaUri
                resolver.openOutputStream(mediaUri, "w")?.use {
                    it.write(bytes)
                    it.flush()
                } ?: throw IllegalStateException("照片未能写入相册，请重试。")
                // The save is rejected unless the stored display name is exactly the requested
                // one, so the origin never records a name the gallery does not hold.
                resolver.query(mediaUri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)
                    ?.use { result ->
                        check(result.moveToFirst() && result.getString(0) == name) { "照片名称已被使用，请重试拍照。" }
                    }
                    ?: throw IllegalStateException("照片未能核对，请重试。")
                // Exactly one row must be updated, or the save counts as failed.
                check(resolver.update(mediaUri, ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }, null, null) == 1)
            } else {
                // Before Q the file is written directly under external storage and then handed to
                // the media scanner.
                val directory = File(Environment.getExternalStorageDirectory(), relativePath).apply { mkdirs() }
                val targetFile = File(directory, name)
                check(targetFile.createNewFile()) { "照片名称已被使用，请重试拍照。" }
                uri = android.net.Uri.fromFile(targetFile)
                targetFile.outputStream().use {
                    it.write(bytes)
                    it.fd.sync()
                }
                MediaScannerConnection.scanFile(context, arrayOf(targetFile.path), arrayOf("image/jpeg"), null)
            }
            // Checked again so no origin is recorded once the session is no longer current.
            requireCurrent()
            origins().put(JSONObject()
                .put("photoId", photoId)
                .put("accountId", project.accountId)
                .put("projectId", project.id)
                .put("number", number)
                .put("category", category)
                .put("fileName", name)
                .put("uri", requireNotNull(uri).toString())
                .put("capturedAt", existing?.getString("capturedAt") ?: Instant.now().toString())
                .put("templateVersion", project.version)
                .put("sha256", CollectionRules.sha256(bytes))
                .put("sizeBytes", bytes.size)
                .put("pendingUpload", existing == null)
                .put("revision", 0)
                .apply {
                    if (existing != null) {
                        put("rowId", existing.opt("rowId") ?: JSONObject.NULL)
                        put("owner", existing.getJSONObject("owner"))
                    }
                }).also(::writeOrigins)
            CollectionPhoto(requireNotNull(uri), name, relativePath, true)
        }.getOrElse {
            // Any failure removes the media entry and local file, then rethrows the original
            // error. A failed media delete is ignored so it cannot hide that error.
            uri?.let { runCatching { deleteMedia(it) } }
            localFile.delete()
            throw it
        }
    }

}
