package com.selterio.anyfield.mapgocollection

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class CollectionPhotos(
    private val context: Context,
    private val serverNames: (CollectionProject, String, String) -> List<String>,
    private val requireCurrent: () -> Unit,
    private val resolver: ContentResolver
) {
    fun rename(
        project: CollectionProject,
        number: String,
        category: String,
        photo: CollectionPhoto,
        base: String
    ) = originLock.withLock {
        val counted = project.configuration.forms.any { it.photoCategory == category }
        // The photo's own entry and server name are left out of the taken set, so it can keep its
        // current name without counting as a clash.
        val taken = list(project, number, category).filter { it.uri != photo.uri }.map { it.name } + serverNames(project, number, category).filter { it != photo.name }
        renameExact(
            project,
            number,
            category,
            photo,
            CollectionPhotoNames.rename(base, counted, taken.toSet())
        )
    }

    fun changeQuantity(
        project: CollectionProject,
        number: String,
        category: String,
        photo: CollectionPhoto,
        count: Int
    ) = originLock.withLock {
        requireCurrent()
        ownOrigin(project, number, category, photo.uri)
            ?: error("此照片由其他应用或账号创建，请在原应用中处理。")

        require(project.configuration.forms.any { it.photoCategory == category }) { "此类照片不按记录数量命名。" }

        val taken = list(project, number, category).filter { it.uri != photo.uri }.map { it.name } + serverNames(project, number, category).filterNot { it.equals(photo.name, true) }
        renameExact(
            project,
            number,
            category,
            photo,
            AttachmentPhotoRules.withCount(photo.name, count, taken.toSet())
        )
    }

    fun renameExact(
        project: CollectionProject,
        number: String,
        category: String,
        photo: CollectionPhoto,
        name: String
    ) = originLock.withLock {
        requireCurrent()
        val origin = ownOrigin(project, number, category, photo.uri)
            ?: error("此照片由其他应用或账号创建，请在原应用中处理。")
        val extension = name.substringAfterLast('.').lowercase()

        require(CollectionPhotoNames.safeFile(name) && extension in listOf("jpg", "jpeg")) { "请输入有效的照片名称。" }

        // This runs after the ownership and name checks, so an unchanged name still needs a valid
        // name and an owned photo.
        if (name == photo.name) return@withLock

        val entries = list(project, number, category)
        // Names are compared ignoring case. An existing file at the target is also refused below,
        // so no photo is overwritten.
        check(entries.none { it.name.equals(name, true) && it.uri != photo.uri }) { "照片名称已被使用，现有照片已保留。" }

        val current = localFile(project, number, category, photo.name)
        val target = localFile(project, number, category, name)
        check(!target.exists()) { "照片名称已被使用，现有照片已保留。" }

        // The local file is moved first. Each later step undoes its own change before rethrowing,
        // in reverse order.
        Files.move(current.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)

        // If renaming the gallery copy or updating the origin record fails, the local file is moved back.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val oldPath = photo.uri.path?.let(::File) ?: throw IllegalArgumentException("Required value was null.")
                val newPath = File(oldPath.parentFile, name)
                check(!newPath.exists())

                Files.move(oldPath.toPath(), newPath.toPath(), StandardCopyOption.ATOMIC_MOVE)

                try {
                    val rows = origins()
                    val row = (0 until rows.length()).map(rows::getJSONObject).first { inProject(it, project, number) && it.getString("photoId") == origin.getString("photoId") }

                    row.put("fileName", name).put("uri", Uri.fromFile(newPath).toString()).put("pendingUpload", true)
                    writeOrigins(rows)

                    // Both paths are scanned so the gallery drops the old entry and indexes the
                    // new one.
                    MediaScannerConnection.scanFile(context, arrayOf(oldPath.path, newPath.path), arrayOf("image/jpeg", "image/jpeg"), null)
                } catch (throwable: Throwable) {
                    Files.move(newPath.toPath(), oldPath.toPath())
                    throw throwable
                }
            } else {
                val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, name) }

                check(resolver.update(photo.uri, values, null, null) == 1) { "照片未能改名，请检查相册权限后重试。" }

                try {
                    val cursor = resolver.query(photo.uri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)
                        ?: error("照片改名未能核对，请重试。")
                    // The stored name is read back. If it differs from the requested name, the
                    // rename is undone.
                    val checked = cursor.use { it.moveToFirst() && it.getString(0) == name }
                    check(checked) { "照片名称已被使用，现有照片已保留。" }

                    val rows = origins()
                    val row = (0 until rows.length()).map(rows::getJSONObject).first { inProject(it, project, number) && it.getString("photoId") == origin.getString("photoId") }

                    // Setting pendingUpload marks the record so the new name is uploaded.
                    row.put("fileName", name).put("pendingUpload", true)
                    writeOrigins(rows)
                } catch (throwable: Throwable) {
                    // The result of this restore is not checked. The original error is rethrown
                    // either way.
                    resolver.update(photo.uri, ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, photo.name) }, null, null)
                    throw throwable
                }
            }
        } catch (throwable: Throwable) {
            Files.move(target.toPath(), current.toPath(), StandardCopyOption.ATOMIC_MOVE)
            throw throwable
        }
    }

    companion object {
        /**
         * Held in the companion object, so every instance shares one lock. Being reentrant, it
         * lets rename and changeQuantity call renameExact while already holding it.
         */
        private val originLock = ReentrantLock()
    }
}
