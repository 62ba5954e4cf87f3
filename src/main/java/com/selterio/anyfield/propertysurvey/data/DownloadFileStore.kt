/*
 * Writes a file under the public Download/AnyField area and returns its Uri, replacing any earlier
 * file of the same name. On API 28 and below it writes a hidden temporary file in the target
 * directory, syncs it and moves it over the target. On newer versions it inserts a pending
 * MediaStore row under a hidden unique name and writes to it. It then renames this app's
 * same-named rows aside, publishes the new row under the real name and deletes the old rows. If
 * any step fails, it deletes the new row, gives the parked rows their names back and rethrows.
 */
package com.selterio.anyfield.propertysurvey.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

object DownloadFileStore {
    @Throws(IOException::class)
    fun publish(context: Context, name: String, relativePath: String, mime: String, write: (OutputStream) -> Unit): Uri {
        // The name must be a single path segment with no separator.
        require(name.isNotBlank() && !name.contains('/') && !name.contains('\\'))
        require(
            relativePath.startsWith("Download/AnyField/") &&
                relativePath.split('/').none { it == ".." }
        )
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            val directory = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                relativePath.removePrefix("Download/")
            )
            if (!directory.isDirectory && !directory.mkdirs()) error("无法创建下载目录")
            val target = File(directory, name)
            // 先写入临时文件，再原子替换目标文件
            val tmp = File(directory, ".${target.name}-${UUID.randomUUID()}.part")
            var published = false
            try {
                // The sync forces the bytes to disk before the move, so the target never holds
                // partly written content.
                tmp.outputStream().use { write(it); it.fd.sync() }
                // If the move fails, published stays false and the finally block removes the
                // temporary file.
                Files.move(
                    tmp.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
                published = true
            } finally {
                if (!published) tmp.delete()
            }
            return Uri.fromFile(target)
        }
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // "Download/AnyField" and "Download/AnyField/" both become "Download/AnyField/", so the
        // query compares against a single form.
        val folder = relativePath.trimEnd('/') + "/"
        val previous = mutableListOf<Uri>()
        // Only rows owned by this package are collected for replacement.
        resolver.query(
            collection,
            arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=? AND ${MediaStore.Downloads.OWNER_PACKAGE_NAME}=?",
            arrayOf(name, folder, context.packageName),
            null
        )?.use { while (it.moveToNext()) previous += Uri.withAppendedPath(collection, it.getLong(0).toString()) }
        val values = ContentValues().apply {
            // The unique hidden name keeps the unfinished row from clashing with the existing file
            // of the same name.
            put(MediaStore.Downloads.DISPLAY_NAME, ".af-writing-${UUID.randomUUID()}-$name")
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, folder)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val target = resolver.insert(collection, values) ?: error("无法创建下载文件")
        // 已改名让位的旧文件，失败时恢复原名
        val parked = mutableListOf<Uri>()
        try {
            resolver.openOutputStream(target, "w")?.use(write) ?: error("无法写入下载文件")
            // The old rows are renamed before publishing so the new row can take the exact name;
            // the read-back below confirms it did.
            previous.forEach { old ->
                val parkedName = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, ".af-replaced-${UUID.randomUUID()}-$name")
                }
                check(resolver.update(old, parkedName, null, null) == 1) { "旧下载文件无法替换" }
                parked += old
            }
            val publishing = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                // Clearing IS_PENDING makes the finished row visible to other apps.
                put(MediaStore.Downloads.IS_PENDING, 0)
            }
            check(resolver.update(target, publishing, null, null) == 1) { "下载文件未能完成保存" }
            resolver.query(target, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
                ?.use { check(it.moveToFirst() && it.getString(0) == name) { "下载文件名称不一致" } }
                ?: error("下载文件无法核对")
            // Deleting the old rows is best effort; a failure there leaves the new file published.
            previous.forEach { runCatching { resolver.delete(it, null, null) } }
            return target
        } catch (error: Throwable) {
            // Rollback steps are wrapped in runCatching so that a cleanup failure does not hide
            // the original error.
            runCatching { resolver.delete(target, null, null) }
            parked.forEach { old ->
                runCatching {
                    resolver.update(old, ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, name)
                    }, null, null)
                }
            }
            throw error
        }
    }
}
