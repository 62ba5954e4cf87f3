package com.selterio.anyfield.mapgocollection

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.io.readBytes
import kotlin.io.readText
import org.json.JSONObject

class CollectionPhotos(
    private val context: Context,
    private val requireCurrent: () -> Unit,
    private val resolver: ContentResolver = context.contentResolver
) {
    // Imports a grid26 photo under the shared origin lock: validates the incoming bytes,
    // stages the local file and the media entry, and records the origin row.
    internal fun importGrid26Photo(project: CollectionProject, photo: JSONObject, bytes: ByteArray) {
        // The lock lives in the companion object, so every CollectionPhotos instance in the
        // process shares it and origin reads and writes never interleave.
        originLock.withLock {
            requireCurrent()
            // Only the first listed project accepts any photo; the second accepts one only when
            // grid26PendingCapture is true.
            require(
                project.id == "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea" ||
                    (
                        project.id == "70b8aafb2bdebf725c1fdbffe15e6a915e6f88a207303b5a4cd4d1ad7b0c4ffc" &&
                            photo.optBoolean("grid26PendingCapture")
                        )
            )
            require(
                photo.getString("accountId") == project.accountId &&
                    photo.getString("projectId") == project.id
            )
            val photoId = photo.getString("photoId")
            // Throws on a malformed id before photoId is used in state, temp and origin names.
            UUID.fromString(photoId)
            // Bytes must match both the declared sizeBytes and sha256, or nothing is staged.
            check(
                bytes.size.toLong() == photo.getLong("sizeBytes") &&
                    CollectionRules.sha256(bytes) == photo.getString("sha256")
            )
            val number = photo.getString("number")
            val category = photo.getString("category")
            val fileName = photo.getString("fileName")
            val finalFile = localFile(project, number, category, fileName)
            val existing = origins().jsonRows()
                .firstOrNull { inProject(it, project, number) && it.getString("photoId") == photoId }
            // A row with this photoId means an earlier call committed; it is re-verified against
            // the local file and the media copy, and nothing is written.
            if (existing != null) {
                // 关键约束：同一校验提交即使跨越主记录写入前崩溃，也必须只返回旧记录，不能追加第二条或重新认领资源。
                check(
                    existing.getString("accountId") == project.accountId &&
                        existing.getString("projectId") == project.id &&
                        existing.getString("sha256") == photo.getString("sha256") &&
                        finalFile.isFile &&
                        finalFile.readBytes().contentEquals(bytes) &&
                        resolver.openInputStream(Uri.parse(existing.getString("uri")))!!
                            .use { it.readBytes().contentEquals(bytes) }
                )
                return
            }
            val relativePath = CollectionRules.relativePath(project.directory, number, category)
            // 关键约束：repair 与 grid26 使用不同 once 命名空间；grid26 固定为 account/photo。
            val stateName = if (photo.optBoolean("grid26VisibilityRepair")) {
                // Hashing number keeps the raw local id out of the repair path.
                val localIdDigest = CollectionRules.sha256(number.toByteArray())
                listOf(
                    "gallery-visibility-v1",
                    project.id,
                    localIdDigest,
                    "$photoId.json"
                ).joinToString("/")
            } else {
                "gallery/$photoId.json"
            }
            val stateFile = File(
                Grid26Once.directory(context.filesDir, project.accountId),
                stateName
            )
            // An existing state file means the media entry was already chosen, so a retry reuses
            // its uri instead of inserting another.
            val current = stateFile
                .takeIf { it.isFile }?.let { JSONObject(it.readText()) }
                ?: run {
                    // On Q and later, if the final file already holds these bytes, a crash after
                    // publishing may have left a pending media row; it is looked up by path and
                    // name.
                    val resource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && finalFile.isFile &&
                        finalFile.readBytes().contentEquals(bytes)
                    ) {
                        resolver.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            arrayOf(
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.IS_PENDING,
                                MediaStore.Images.Media.DATE_TAKEN
                            ),
                            "${MediaStore.Images.Media.RELATIVE_PATH} = ? AND " +
                                "${MediaStore.Images.Media.DISPLAY_NAME} = ?",
                            arrayOf(relativePath, fileName),
                            null
                        )?.use {
                            // Only the first match is checked, and it is reused only if still
                            // pending and its DATE_TAKEN equals capturedAt in epoch milliseconds.
                            if (it.moveToFirst() && it.getInt(1) == 1 &&
                                it.getLong(2) == Instant.parse(photo.getString("capturedAt"))
                                    .toEpochMilli()
                            ) {
                                ContentUris.withAppendedId(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    it.getLong(0)
                                )
                            } else {
                                null
                            }
                        }
                    } else {
                        null
                    }
                    // 关键约束：等价 pending 资源可用于崩溃恢复，但一般同名照片仍由 list() 判重保护。
                    if (resource == null) {
                        // The name match ignores case.
                        list(project, number, category).firstOrNull {
                            it.name.equals(fileName, ignoreCase = true)
                        }?.let {
                            throw IllegalStateException("主项目已有同名照片，原件已保留，请核对后重试。")
                        }
                    }
                    if (finalFile.exists()) {
                        check(finalFile.readBytes().contentEquals(bytes))
                    } else {
                        finalFile.parentFile!!.mkdirs()
                        // The temp name is tied to photoId, and the sync before the move makes the
                        // published file hold complete bytes.
                        val temp = File(finalFile.parentFile, ".grid26-$photoId.pending")
                        temp.outputStream().use {
                            it.write(bytes)
                            it.fd.sync()
                        }
                        // 关键约束：文件原子发布发生在多媒体 pending 或恢复记录之前，崩溃后不会只剩来源不明的 pending 资源。
                        Files.move(temp.toPath(), finalFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
                    }
                    val created = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        resource ?: resolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            ContentValues().apply {
                                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
                                put(MediaStore.Images.Media.IS_PENDING, 1)
                                put(
                                    MediaStore.Images.Media.DATE_TAKEN,
                                    Instant.parse(photo.getString("capturedAt")).toEpochMilli()
                                )
                            }
                        ) ?: throw IllegalStateException("照片未能保存，请检查手机剩余空间后重试。")
                    } else {
                        // Before Q the target is a plain file, and an existing one is refused
                        // rather than overwritten.
                        Uri.fromFile(
                            File(Environment.getExternalStorageDirectory(), relativePath + fileName).also {
                                it.parentFile!!.mkdirs()
                                check(!it.exists())
                            }
                        )
                    }
                    // The state is saved before any bytes reach the media entry, so a crash
                    // mid-write resumes with the same uri.
                    JSONObject()
                        .put("uri", created.toString())
                        .put("finished", false)
                        .also { atomicSurveyFile(stateFile, it.toString(), requireCurrent) }
                }
            val uri = Uri.parse(current.getString("uri"))
            if (!current.optBoolean("finished")) {
                resolver.openOutputStream(uri, "w")!!.use {
                    it.write(bytes)
                    it.flush()
                }
                // Bytes are read back so a short or failed write is caught before the entry is
                // made visible.
                check(resolver.openInputStream(uri)!!.use { input ->
                    input.readBytes().contentEquals(bytes)
                })
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The entry must still carry fileName; otherwise the import fails with the
                    // same-name message.
                    check(resolver.query(
                        uri,
                        arrayOf(MediaStore.Images.Media.DISPLAY_NAME),
                        null,
                        null,
                        null
                    )!!.use { it.moveToFirst() && it.getString(0) == fileName }) {
                        "主项目已有同名照片，原件已保留，请核对后重试。"
                    }
                    // Clearing IS_PENDING must affect exactly one row.
                    check(resolver.update(
                        uri,
                        ContentValues().apply {
                            put(MediaStore.Images.Media.IS_PENDING, 0)
                        },
                        null,
                        null
                    ) == 1)
                }
                // Finished is recorded only after the bytes are written and verified, so a retry
                // skips the rewrite.
                atomicSurveyFile(stateFile, current.put("finished", true).toString(), requireCurrent)
            }
            val imported = photo.copyJson()
                .put("uri", uri.toString())
                // 关键约束：历史修复不再新增上传任务；grid26 主采集标记为待上传。
                .put("pendingUpload", !photo.optBoolean("grid26VisibilityRepair"))
                .put("revision", 0)
            // Both copies are checked again right before the origin row is written.
            check(finalFile.isFile && finalFile.readBytes().contentEquals(bytes)) {
                "照片原件未能完整保留，请检查手机剩余空间后重试。"
            }
            check(resolver.openInputStream(uri)?.use { it.readBytes().contentEquals(bytes) } == true) {
                "相册照片未能完整保留，请检查照片权限后重试。"
            }
            imported.remove("stage")
            imported.remove("grid26VisibilityRepair")
            imported.put("templateVersion", project.version)
            // Checked again because the media and file work above may take long.
            requireCurrent()
            writeOrigins(origins().put(imported))
        }
    }

    private companion object {
        val originLock = ReentrantLock()
    }

}
