package com.selterio.anyfield.mapgocollection

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

class CollectionPhotos(
    private val context: Context,
    private val serverNames: (CollectionProject, String, String) -> List<String> = { _, _, _ -> emptyList() },
    private val requireCurrent: () -> Unit
) {
    private val resolver = context.contentResolver
    private val root = File(context.filesDir, "mapgo-collection-photos-v1")
    private val index = File(root, "photos.json")

    companion object {
        internal val originLock = ReentrantLock()
    }

    private fun localFile(project: CollectionProject, number: String, category: String, name: String): File {
        require(CollectionPhotoNames.safeFile(name))
        // Validates the number and category before they become path segments.
        CollectionRules.relativePath(project.directory, number, category)
        return File(root, CollectionRules.sha256(project.accountId.toByteArray()) + "/${project.directory}/$number/$category/$name")
    }

    private fun origins() = if (index.isFile) JSONArray(index.readText()) else JSONArray()

    private fun inProject(row: JSONObject, project: CollectionProject, number: String? = null) =
        row.optString("accountId") == project.accountId &&
            row.optString("projectId") == project.id && (number == null || row.optString("number") == number)

    // Runs from the journal so it can be resumed. The first run records the plan, and later runs
    // repeat the same steps on the same rows. Each step is skipped or checked if it already
    // happened.
    fun renameNumber(project: CollectionProject, journal: JSONObject): List<JSONObject> = originLock.withLock {
        requireCurrent()
        val old = journal.getString("old")
        val next = journal.getString("next")
        if (!journal.has("photos")) {
            // Renaming onto a number that already has photos in the index or on disk is refused,
            // so that no photo is overwritten.
            check(next !in numbers(project) && project.configuration.folders.none { list(project, next, it.name).isNotEmpty() }) {
                "本机已有 $next 的照片，请先核对，不能直接覆盖。"
            }
            val plan = origins().jsonRows().filter {
                it.getString("accountId") == project.accountId && it.getString("projectId") == project.id &&
                    it.getString("number") == old
            }
            snapshots(project, old)
            journal.put("photos", JSONArray(plan))
            // Each old photoId is paired with a fresh id inside the journal, so a resumed run
            // reuses the same new ids instead of making more.
            plan.forEach { journal.getJSONObject("photoIds").put(it.getString("photoId"), UUID.randomUUID().toString()) }
            // The plan is saved before any file is touched.
            CollectionNumberRenames.savePhotoPlan()
        }
        val planned = journal.getJSONArray("photos").jsonRows()
        val result = planned.map { row ->
            requireCurrent()
            val category = row.getString("category")
            val name = row.getString("fileName")
            val source = localFile(project, old, category, name)
            val destination = localFile(project, next, category, name)
            check(
                source.isFile &&
                    CollectionRules.sha256(source.readBytes()) == row.getString("sha256")
            ) {
                "$category/$name 无法读取，请核对本机照片后重试。"
            }
            check(destination.parentFile.isDirectory || destination.parentFile.mkdirs())
            if (!destination.isFile) {
                // The copy goes to a side file and is synced before the atomic move, so the
                // destination is either missing or complete, never partial.
                val pending = File(destination.parentFile, "$name.renumber-pending")
                FileOutputStream(pending).use { copy ->
                    source.inputStream().use { input -> input.copyTo(copy) }
                    copy.fd.sync()
                }
                Files.move(pending.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }
            // Checked even when the copy was skipped, because a destination left by an earlier run
            // must still match the planned hash.
            check(CollectionRules.sha256(destination.readBytes()) == row.getString("sha256")) {
                "$category/$name 未能整理完成，请检查剩余空间后重试。"
            }
            val legacy = Uri.parse(row.getString("uri"))
            var moved = legacy
            // Below API 29 the shared file is moved on external storage directly. From API 29 the
            // MediaStore row's RELATIVE_PATH is changed instead.
            if (Build.VERSION.SDK_INT < 29) {
                val oldFile = File(requireNotNull(legacy.path))
                val newFile = File(
                    Environment.getExternalStorageDirectory(),
                    CollectionRules.relativePath(project.directory, next, category) + name
                )
                check(newFile.parentFile.isDirectory || newFile.parentFile.mkdirs())
                if (!newFile.isFile) {
                    Files.move(
                        oldFile.toPath(), newFile.toPath(), StandardCopyOption.ATOMIC_MOVE
                    )
                }
                check(CollectionRules.sha256(newFile.readBytes()) == row.getString("sha256"))
                moved = Uri.fromFile(newFile)
                // Both paths are scanned so the media index drops the old entry and picks up the
                // new one.
                MediaScannerConnection.scanFile(
                    context, arrayOf(oldFile.path, newFile.path), arrayOf("image/jpeg", "image/jpeg"), null
                )
            } else {
                check(
                    resolver.update(legacy, ContentValues().apply {
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            CollectionRules.relativePath(project.directory, next, category)
                        )
                    }, null, null) == 1
                ) {
                    "$name 的相册目录未能修改，请检查照片权限后重试。"
                }
                // The row is read back to confirm the new directory and name actually took effect.
                val cursor = checkNotNull(
                    resolver.query(
                        legacy, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME),
                        null, null, null
                    )
                ) {
                    "照片目录无法读取，请检查相册权限后重试。"
                }
                cursor.use {
                    check(
                        it.moveToFirst() &&
                            it.getString(0) == CollectionRules.relativePath(project.directory, next, category) &&
                            it.getString(1) == name
                    ) {
                        "$name 的相册目录未能核对，请重新打开项目后重试。"
                    }
                }
            }
            // The new row starts at revision 0 and is marked for upload under its new photoId.
            row.copyJson().put("number", next).put("photoId", journal.getJSONObject("photoIds").getString(row.getString("photoId")))
                .put("revision", 0).put("uri", moved.toString()).put("pendingUpload", true)
        }
        // Both old and new ids are retired, so rows written by an earlier partial run are replaced
        // rather than duplicated.
        val retiredIds = (journal.getJSONArray("photos").jsonRows().map { it.getString("photoId") } +
            result.map { it.getString("photoId") }).toSet()
        writeOrigins(
            JSONArray(
                origins().jsonRows().filter {
                    !(inProject(it, project) && it.optString("number") in listOf(old, next) && it.getString("photoId") in retiredIds)
                } +
                    result
            )
        )
        // Callers get copies without the uri and bytesBase64 fields. The index keeps the full
        // rows.
        result.map { it.copyJson().apply { remove("uri"); remove("bytesBase64") } }
    }

    fun numbers(project: CollectionProject) = originLock.withLock {
        requireCurrent()
        val array = origins()
        (0 until array.length()).map { array.getJSONObject(it) }.filter {
            it.getString("accountId") == project.accountId && it.getString("projectId") == project.id
        }.map { it.getString("number") }.toSet()
    }
}
