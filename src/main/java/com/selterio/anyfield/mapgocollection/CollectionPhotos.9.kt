package com.selterio.anyfield.mapgocollection

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class CollectionPhotos(
    private val context: Context,
    private val requireCurrent: () -> Unit,
    private val resolver: ContentResolver,
) {
    companion object {
        /** 来源登记读写共享的锁。 */
        internal val originLock: ReentrantLock = ReentrantLock()

        /** 当前账号、项目与编号下的来源登记行。 */
        private fun reconcileCurrentOrigins(
            photos: CollectionPhotos,
            project: CollectionProject,
            number: String,
        ): List<JSONObject> =
            jsonRows(photos.origins()).filter {
                it.getString("accountId") == project.accountId &&
                    it.getString("projectId") == project.id &&
                    it.getString("number") == number
            }
    }

    private fun moveCategory(
        project: CollectionProject,
        number: String,
        origin: JSONObject,
        target: JSONObject,
    ) {
        requireCurrent()
        val category = target.getString("category")
        val fileName = target.getString("fileName")
        // The match ignores case, so names that differ only in letter case count as taken.
        check(list(project, number, category)
            .none { it.name.equals(fileName, ignoreCase = true) }) {
            "照片名称已被使用，请先核对相册中的同名照片。"
        }
        val sourceCategory = origin.getString("category")
        val sourceFile = localFile(project, number, sourceCategory, origin.getString("fileName"))
        val target = localFile(project, number, category, fileName)
        check(target.parentFile!!.isDirectory || target.parentFile!!.mkdirs())
        check(!target.exists()) { "照片名称已被使用，请先核对本机照片。" }
        // The local copy moves first. If any later step throws, restore moves it back from target
        // to sourceFile.
        Files.move(sourceFile.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        val originUri = Uri.parse(origin.getString("uri"))
        var currentUri = originUri
        // 撤回媒体与本机文件的移动，撤回失败时附在原错误上
        val restore: (Throwable) -> Unit = { rollback ->
            runCatching {
                // On API 29 and above, the media row is renamed back in place. Below that, the
                // public file is moved back only when currentUri shows it was already moved.
                if (Build.VERSION.SDK_INT >= 29) {
                    resolver.update(
                        originUri,
                        ContentValues().apply {
                            put("_display_name", origin.getString("fileName"))
                            put(
                                "relative_path",
                                CollectionRules.relativePath(
                                    project.directory,
                                    number,
                                    sourceCategory,
                                ),
                            )
                        },
                        null,
                        null,
                    )
                } else if (currentUri != originUri) {
                    Files.move(
                        File(requireNotNull(currentUri.path)).toPath(),
                        File(requireNotNull(originUri.path)).toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                }
                Files.move(target.toPath(), sourceFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }.onFailure(rollback::addSuppressed)
        }
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put("_display_name", fileName)
                    put("relative_path", CollectionRules.relativePath(project.directory, number, category))
                }
                // Exactly one row must change. Zero means the media entry was not updated.
                check(resolver.update(currentUri, values, null, null) == 1) {
                    "照片目录未能同步，请检查相册权限后重试。"
                }
                checkNotNull(resolver.query(currentUri, arrayOf("_display_name"), null, null, null)) {
                    "照片目录未能核对，请重试。"
                }.use {
                    // A display name read back that differs from fileName counts as a name clash,
                    // so the whole move is rolled back.
                    check(it.moveToFirst() && it.getString(0) == fileName) {
                        "照片名称已被使用，请核对相册后重试。"
                    }
                }
            } else {
                val old = File(requireNotNull(currentUri.path))
                val new = File(
                    Environment.getExternalStorageDirectory(),
                    CollectionRules.relativePath(project.directory, number, category) + fileName,
                )
                check(new.parentFile!!.isDirectory || new.parentFile!!.mkdirs())
                check(!new.exists())
                Files.move(old.toPath(), new.toPath(), StandardCopyOption.ATOMIC_MOVE)
                // This is set only after the move succeeds, so restore knows the public file now
                // lives at the new path.
                currentUri = Uri.fromFile(new)
                // Both paths are scanned so the old entry is dropped and the new one is indexed.
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(old.path, new.path),
                    arrayOf("image/jpeg", "image/jpeg"),
                    null,
                )
            }
            val origins = origins()
            // single throws when no row or more than one row matches, and that also triggers
            // restore.
            jsonRows(origins).single {
                inProject(it, project, number) && it.getString("photoId") == origin.getString("photoId")
            }.put("category", category).put("fileName", fileName).put("uri", currentUri.toString())
            writeOrigins(origins)
        } catch (error: Throwable) {
            // Rollback failures are attached as suppressed to the original error, which is then
            // rethrown unchanged.
            restore(error)
            throw error
        }
    }

    fun delete(
        project: CollectionProject,
        number: String,
        category: String,
        photo: CollectionPhoto,
        deleted: (String) -> Unit = {},
    ): Unit = originLock.withLock {
        // This runs while holding originLock, so registry reads and writes in this call do not
        // interleave with other holders of the lock.
        requireCurrent()
        // Only photos with an origin row for this account, project and number can be deleted.
        val own = checkNotNull(ownOrigin(project, number, category, photo.uri)) {
            "此照片由其他应用或账号创建，请在原应用中处理。"
        }
        check(deleteMedia(photo.uri)) { "照片未能删除，请检查相册权限后重试。" }
        // 媒体已删除：先回调 photoId，再清除来源登记。
        val photoId = own.getString("photoId")
        deleted(photoId)
        val rows = origins()
        val origins = JSONArray()
        (0 until rows.length()).map { rows.getJSONObject(it) }
            .filterNot { inProject(it, project, number) && it.getString("photoId") == own.getString("photoId") }
            .forEach(origins::put)
        writeOrigins(origins)
        // The local copy goes last and its delete result is ignored, so a leftover file does not
        // fail the call.
        localFile(project, number, category, photo.name).delete()
    }
    /**
     * File URIs are deleted on disk. Other URIs go through the resolver, which must report exactly
     * one deleted row.
     */
    private fun deleteMedia(uri: Uri): Boolean =
        if (uri.scheme == "file") File(requireNotNull(uri.path)).delete()
        else resolver.delete(uri, null, null) == 1
}
