package com.selterio.anyfield.mapgocollection

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

class CollectionPhotos(
    private val context: Context,
    private val serverNames: (CollectionProject, String, String) -> List<String>,
    private val requireCurrent: () -> Unit,
    private val resolver: ContentResolver = context.contentResolver,
    private val root: File,
    private val index: File,
) {
    companion object {
        /**
         * Shared by every instance, so all reads and rewrites of the index are serialized. It is
         * reentrant because capture holds it while calling list.
         */
        private val originLock = ReentrantLock()
    }

    // Writes the rows to a pending file first and then moves it over the index atomically.
    private fun writeOrigins(rows: JSONArray) {
        requireCurrent()
        root.mkdirs()
        val file = File(root, "photos.pending")
        try {
            FileOutputStream(file).use { stream ->
                stream.write(rows.toString().toByteArray(Charsets.UTF_8))
                // The bytes are flushed to disk before the rename, so the index is never replaced
                // by a file whose contents are not yet written.
                stream.fd.sync()
            }
            // Checked again after the write, before the index is replaced.
            requireCurrent()
            Files.move(
                file.toPath(),
                index.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the pending file no longer exists and this does nothing.
            // After a failure it removes the partial file.
            file.delete()
        }
    }

    fun readPermission() = if (Build.VERSION.SDK_INT >= 33) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else Manifest.permission.READ_EXTERNAL_STORAGE

    fun fullGalleryAccess() = context.checkSelfPermission(readPermission()) ==
        PackageManager.PERMISSION_GRANTED

    fun permissions(): Array<String> = buildList {
        add(readPermission())
        if (Build.VERSION.SDK_INT >= 34) add(
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
        )
        if (Build.VERSION.SDK_INT < 29) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }.toTypedArray()

    private fun ownOrigin(
        project: CollectionProject,
        number: String,
        category: String,
        uri: Uri,
    ): JSONObject? {
        val array = origins()
        return (0 until array.length()).map { array.getJSONObject(it) }.firstOrNull {
            it.getString("uri") == uri.toString() &&
                it.getString("accountId") == project.accountId &&
                it.getString("projectId") == project.id &&
                it.getString("number") == number &&
                it.getString("category") == category
        }
    }

    fun list(
        project: CollectionProject,
        number: String,
        category: String,
    ): List<CollectionPhoto> = originLock.withLock {
        requireCurrent()
        // With only user-selected access, some existing photos would be hidden and the next number
        // could repeat one already taken.
        if (!fullGalleryAccess()) {
            throw IllegalArgumentException("请允许访问全部照片，以接续已有照片编号。")
        }
        val paths = CollectionRules.readPaths(project.directory, number, category)
        // Rows are keyed by URI. If two rows share a URI, the last one wins.
        val indexed = jsonRows(origins()).filter {
            it.getString("accountId") == project.accountId &&
                it.getString("projectId") == project.id &&
                it.getString("number") == number &&
                it.getString("category") == category
        }.associateBy { it.getString("uri") }
        val result = mutableListOf<CollectionPhoto>()
        // Below API 29 there is no RELATIVE_PATH column, so the folders are listed directly and
        // file URIs serve as index keys.
        if (Build.VERSION.SDK_INT < 29) {
            paths.forEach { path ->
                val files = File(Environment.getExternalStorageDirectory(), path)
                    .listFiles()
                    ?.filter {
                        it.isFile && it.extension.lowercase(Locale.ROOT) in listOf("jpg", "jpeg")
                    }
                    .orEmpty()
                files.mapTo(result) {
                    val uri = Uri.fromFile(it)
                    val row = indexed[uri.toString()]
                    CollectionPhoto(
                        uri,
                        it.name,
                        path,
                        row != null,
                        row?.optBoolean("projectionPending") == true,
                    )
                }
            }
        } else {
            resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH),
                "${MediaStore.Images.Media.RELATIVE_PATH} = ?",
                paths.toTypedArray(),
                null,
            )?.use {
                while (it.moveToNext()) {
                    val name = it.getString(1)
                    // A name without a dot is compared whole, so it is dropped unless the name is
                    // exactly "jpg" or "jpeg".
                    if (name.substringAfterLast('.').lowercase(Locale.ROOT) !in
                        listOf("jpg", "jpeg")
                    ) continue
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        it.getLong(0),
                    )
                    val row = indexed[uri.toString()]
                    result += CollectionPhoto(
                        uri,
                        name,
                        it.getString(2),
                        row != null,
                        row?.optBoolean("projectionPending") == true,
                    )
                }
            } ?: throw IllegalStateException(
                "照片目录无法读取，请检查相册权限后重试。",
            )
        }
        result.sortedBy { it.name }
    }

    fun capture(
        project: CollectionProject,
        number: String,
        category: String,
        input: File,
        nameBase: String? = null,
    ): CollectionPhoto = originLock.withLock {
        requireCurrent()
        val bytes = CollectionImageCompression.compress(input)
        // The lock is already held here; the reentrant lock lets list take it again on the same
        // thread.
        val used = list(project, number, category).map { it.name }
        // Names already on the server are reserved too, so a new photo never reuses a name that
        // was uploaded.
        val occupied = used + serverNames(project, number, category)
        val name = if (nameBase == null) {
            CollectionRules.nextName(occupied)
        } else {
            if (!CollectionRules.validNumber(nameBase) ||
                AttachmentPhotoRules.parse("$nameBase.jpg") == null
            ) throw IllegalArgumentException("照片编号有误，请核对记录编号。")
            CollectionPhotoNames.unique("$nameBase.jpg", true, occupied.toSet())
        }
        savePhoto(project, number, category, name, bytes)
    }

}
