/*
 * Keeps a per-account store of captured survey photos in which each photo exists three times: as a
 * private original under the app's files directory, as a gallery entry, and as an origin row in a
 * JSON index. From API 29 the gallery entry is a MediaStore row; below API 29 it is a plain file
 * on external storage. Most operations run under the shared originLock, call requireCurrent before
 * touching storage, and compare SHA-256 hashes so the three copies stay byte-identical. Writers
 * such as savePhoto, renameExact and moveCategory change the local file first, then the gallery
 * entry, and rewrite the index last through writeOrigins, undoing the earlier steps when a later
 * one fails. Readers such as list, snapshots and payload join gallery listings with origin rows to
 * decide ownership and to build upload bodies, while reconcile, renameNumber and the grid26 import
 * apply server or journal changes in steps that can be repeated.
 */
package com.selterio.anyfield.mapgocollection

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * requireCurrent runs before reads and again before most writes, and whatever it throws propagates
 * and stops the operation, so it can veto work midway. serverNames supplies the names already used
 * on the server for a project, number and category. It defaults to none and is merged with gallery
 * names when capture, rename and changeQuantity pick or check a new name.
 */
internal class CollectionPhotos(
    private val context: Context,
    private val serverNames: (CollectionProject, String, String) -> List<String> = { _, _, _ -> emptyList() },
    private val requireCurrent: () -> Unit
) {
    private val resolver = context.contentResolver
    // The private originals and the index both live under this directory; localFile nests the
    // originals by a SHA-256 of the account id, then by project directory, number and category.
    private val root = File(context.filesDir, "mapgo-collection-photos-v1")
    // A JSON array of origin rows, one per photo this app created. Each row carries accountId,
    // projectId, number, category, fileName, uri, sha256, sizeBytes, photoId, capturedAt, revision
    // and pendingUpload, and may also carry rowId, owner and projectionPending.
    private val index = File(root, "photos.json")

    companion object {
        // The lock is static, so locked sections in every CollectionPhotos instance exclude each
        // other. Because it is reentrant, locked methods can call other locked methods while
        // holding it, for example capture calling list and reconcile calling renameExact.
        internal val originLock = ReentrantLock()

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

    // Maps a photo to its private original. Example: account id "a", directory "d", number "7",
    // category "c" and name "1.jpg" give root/<sha256 of "a">/d/7/c/1.jpg. The require and the
    // relativePath call throw before any path is built when the name or a path segment fails
    // validation.
    private fun localFile(project: CollectionProject, number: String, category: String, name: String): File {
        require(CollectionPhotoNames.safeFile(name))
        // Validates the number and category before they become path segments.
        CollectionRules.relativePath(project.directory, number, category)
        return File(root, CollectionRules.sha256(project.accountId.toByteArray()) + "/${project.directory}/$number/$category/$name")
    }

    // Reads and parses the whole index on every call, with no caching, so each caller sees
    // whatever the last writeOrigins moved into place. A missing index counts as no rows. The
    // method takes no lock itself.
    private fun origins() = if (index.isFile) JSONArray(index.readText()) else JSONArray()

    // optString turns a missing field into an empty string, so such a row does not match a
    // project. Passing no number matches every number in the project.
    private fun inProject(row: JSONObject, project: CollectionProject, number: String? = null) =
        row.optString("accountId") == project.accountId &&
            row.optString("projectId") == project.id && (number == null || row.optString("number") == number)

    // Moves every photo of number old to number next in two phases driven by the journal. When the
    // journal has no "photos" entry, the first phase plans: it refuses if next is already in use,
    // verifies the old photos, and stores the rows plus a fresh photoId per row in the journal.
    // The copy phase then processes each planned row and can be repeated after a crash, because
    // destinations that already exist are reused and only re-hashed. Returns the new rows without
    // uri or bytes.
    fun renameNumber(project: CollectionProject, journal: JSONObject): List<JSONObject> = originLock.withLock {
        requireCurrent()
        val old = journal.getString("old")
        val next = journal.getString("next")
        if (!journal.has("photos")) {
            // Both origin rows for next and any photo visible in next's gallery folders block the
            // rename, including photos that other apps created there, so nothing already present
            // is overwritten. list throws here when full gallery access is missing.
            check(next !in numbers(project) && project.configuration.folders.none { list(project, next, it.name).isNotEmpty() }) {
                "本机已有 $next 的照片，请先核对，不能直接覆盖。"
            }
            // The plan is the old number's origin rows as they stand now. The old-to-new photoId
            // mapping goes into the journal's "photoIds" object, which must already exist because
            // getJSONObject throws otherwise.
            val plan = origins().jsonRows().filter {
                it.getString("accountId") == project.accountId && it.getString("projectId") == project.id &&
                    it.getString("number") == old
            }
            // Called only for its checks. It throws when a gallery-listed old photo's private
            // original or gallery bytes differ from its row, or when a row is still
            // mid-projection, so a damaged set is never planned.
            snapshots(project, old)
            journal.put("photos", JSONArray(plan))
            plan.forEach { journal.getJSONObject("photoIds").put(it.getString("photoId"), UUID.randomUUID().toString()) }
            // Runs after the journal holds both the plan and the new ids and before any file is
            // copied. A later call with this journal skips planning and reads the same ids back
            // from it.
            CollectionNumberRenames.savePhotoPlan()
        }
        // From here on every row comes from the journal rather than the index, so a resumed call
        // works on the same rows even after the index has been rewritten.
        val planned = journal.getJSONArray("photos").jsonRows()
        val result = planned.map { row ->
            requireCurrent()
            val category = row.getString("category")
            val name = row.getString("fileName")
            val source = localFile(project, old, category, name)
            val destination = localFile(project, next, category, name)
            // The private original under old is copied, not moved, so this check still holds on a
            // resumed run. Its hash must equal the planned hash.
            check(
                source.isFile &&
                    CollectionRules.sha256(source.readBytes()) == row.getString("sha256")
            ) {
                "$category/$name 无法读取，请核对本机照片后重试。"
            }
            // mkdirs returns false when the directory already exists, so the isDirectory test
            // comes first.
            check(destination.parentFile.isDirectory || destination.parentFile.mkdirs())
            // The copy goes to a .renumber-pending sibling, is fsynced, and is only then
            // atomically renamed, so the destination name never holds a partial file. When the
            // destination already exists from an earlier attempt, the copy is skipped and the hash
            // check below decides.
            if (!destination.isFile) {
                val pending = File(destination.parentFile, "$name.renumber-pending")
                FileOutputStream(pending).use { copy ->
                    source.inputStream().use { input -> input.copyTo(copy) }
                    copy.fd.sync()
                }
                Files.move(pending.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }
            check(CollectionRules.sha256(destination.readBytes()) == row.getString("sha256")) {
                "$category/$name 未能整理完成，请检查剩余空间后重试。"
            }
            val legacy = Uri.parse(row.getString("uri"))
            var moved = legacy
            // Below API 29 the gallery copy is a plain file under external storage and is
            // physically moved. From API 29 the MediaStore row keeps its content URI and only its
            // RELATIVE_PATH changes.
            if (Build.VERSION.SDK_INT < 29) {
                val oldFile = File(requireNotNull(legacy.path))
                val newFile = File(
                    Environment.getExternalStorageDirectory(),
                    CollectionRules.relativePath(project.directory, next, category) + name
                )
                check(newFile.parentFile.isDirectory || newFile.parentFile.mkdirs())
                // A resumed run finds newFile already moved, skips the move and only re-checks the
                // hash. The scan asks the media scanner to drop the old path and index the new
                // one.
                if (!newFile.isFile) {
                    Files.move(
                        oldFile.toPath(), newFile.toPath(), StandardCopyOption.ATOMIC_MOVE
                    )
                }
                check(CollectionRules.sha256(newFile.readBytes()) == row.getString("sha256"))
                moved = Uri.fromFile(newFile)
                MediaScannerConnection.scanFile(
                    context, arrayOf(oldFile.path, newFile.path), arrayOf("image/jpeg", "image/jpeg"), null
                )
            } else {
                // Exactly one row must change; a resumed run writes the same path again. The query
                // below then confirms that MediaStore stored the requested path and name.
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
            // Each moved row gets the journal's new photoId, revision 0 and pendingUpload true, so
            // it is handled as a fresh photo for upload. Category, fileName, sha256 and the other
            // fields are copied unchanged.
            row.copyJson().put("number", next).put("photoId", journal.getJSONObject("photoIds").getString(row.getString("photoId")))
                .put("revision", 0).put("uri", moved.toString()).put("pendingUpload", true)
        }
        // retiredIds holds both the old and the new ids. Every row of old or next that carries one
        // of them is dropped before result is appended, so a repeat after a crash replaces earlier
        // result rows instead of duplicating them. Example: planned id A maps to B; row A under
        // old and row B under next are both removed, and one B row is appended.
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
        result.map { it.copyJson().apply { remove("uri"); remove("bytesBase64") } }
    }

    // Returns the distinct numbers that have at least one origin row for this account and project,
    // whether or not their files still exist.
    fun numbers(project: CollectionProject) = originLock.withLock {
        requireCurrent()
        val array = origins()
        (0 until array.length()).map { array.getJSONObject(it) }.filter {
            it.getString("accountId") == project.accountId && it.getString("projectId") == project.id
        }.map { it.getString("number") }.toSet()
    }

    // Returns this number's origin rows whose gallery entry is still listed as owned in one of the
    // project's configured folders; rows whose gallery entry is gone are skipped silently. With
    // verifyBytes, each private original must match its recorded size and hash, and the gallery
    // bytes must equal it. The result omits uri and bytesBase64. The method needs full gallery
    // access because it goes through list.
    fun snapshots(
        project: CollectionProject,
        number: String,
        verifyBytes: Boolean = true,
    ): List<JSONObject> = originLock.withLock {
        requireCurrent()
        val rows = origins()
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
                    // Either a projectionPending flag or a .coop- name prefix aborts the whole
                    // call, not just this one row.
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
                // With verifyBytes false, only the presence of the private original is checked.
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
                // The row is copied through toString, so removing fields here does not change the
                // row inside rows.
                JSONObject(row.toString()).apply {
                    remove("bytesBase64")
                    remove("uri")
                }
            }
    }
    // Finds the row by photoId within this account, project and number and refuses it while
    // projectionPending. It returns the private original only when the original's SHA-256 still
    // matches the row; a missing file surfaces as the exception readBytes throws. Unlike
    // snapshots, it neither compares sizes nor reads the gallery copy.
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
            check(CollectionRules.sha256(bytes) == row.getString("sha256")) { "照片已变化，请核对本机原件。" }
            bytes
        }
    // Copies each of the number's private originals to archive/photos/<photoId>.jpg, writes a
    // photos.json manifest of the matching rows, and then drops the rows and originals through
    // forgetNumber. A row whose original is missing still appears in the manifest, but no file is
    // copied for it.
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
            if (source.isFile) {
                check(destination.parentFile!!.mkdirs() || destination.parentFile!!.isDirectory)
                // The copy is made only when the destination is absent or its hash differs. Both
                // sides are then re-hashed, so a short write throws before forgetNumber removes
                // the source.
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
        // The manifest is written only when absent. A repeated call would match no rows once
        // forgetNumber has run, so this keeps the first manifest from being replaced by an empty
        // list.
        if (!manifest.isFile) manifest.atomicSurveyFile(JSONArray(matching).toString(), requireCurrent)
        forgetNumber(project, number)
    }
    // Drops the number's origin rows and then deletes their private originals; gallery entries
    // stay where they are. The index is rewritten first, so a failed delete leaves a file without
    // a row rather than a row without a file. Delete results are not checked.
    fun forgetNumber(project: CollectionProject, number: String) = originLock.withLock {
        requireCurrent()
        val rows = jsonRows(origins())
        val kept = rows
            .filterNot {
                it.getString("accountId") == project.accountId &&
                    it.getString("projectId") == project.id &&
                    it.getString("number") == number
            }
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
    // Resolves a photoId to its row, then hands payload a CollectionPhoto built from the row's uri
    // and fileName. payload looks the row up again by uri and category, so both lookups must find
    // the same row.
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
        payload(
            project,
            number,
            row.getString("category"),
            CollectionPhoto(Uri.parse(row.getString("uri")), row.getString("fileName"), "", true),
        )
    }
    // Builds the JSON body for one upload. Only photos with an origin row for this account,
    // project, number and category qualify. The private original named photo.name must match the
    // row's size and hash, and a mismatch throws IllegalArgumentException. The body carries a
    // fresh requestId, the row's revision as expectedRevision, and the bytes as Base64 without
    // line breaks.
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
        val bytes = localFile(project, number, category, photo.name).readBytes()
        require(
            bytes.size == origin.getInt("sizeBytes") &&
                CollectionRules.sha256(bytes) == origin.getString("sha256"),
        ) { "${photo.name}已变化，请重新打开照片采集页检查。" }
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

    // Writes the rows to a pending file first and then moves it over the index atomically.
    private fun writeOrigins(rows: JSONArray) {
        // Callers hold originLock, so no other locked section reads or writes the index between
        // their read and this write.
        requireCurrent()
        root.mkdirs()
        val file = File(root, "photos.pending")
        try {
            FileOutputStream(file).use { stream ->
                stream.write(rows.toString().toByteArray(Charsets.UTF_8))
                stream.fd.sync()
            }
            // The veto is checked again after the write and fsync and before the move, so a veto
            // arriving in between leaves the old index in place.
            requireCurrent()
            Files.move(
                file.toPath(),
                index.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the pending file no longer exists and this call does
            // nothing. After a failure it removes the partial file.
            file.delete()
        }
    }

    // From API 33, image read access is its own permission, READ_MEDIA_IMAGES; earlier versions
    // use READ_EXTERNAL_STORAGE.
    fun readPermission() = if (Build.VERSION.SDK_INT >= 33) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else Manifest.permission.READ_EXTERNAL_STORAGE

    // Only the full read permission counts. On API 34, a user who granted access to selected
    // photos only fails this check, and list then refuses to run.
    fun fullGalleryAccess() = context.checkSelfPermission(readPermission()) ==
        PackageManager.PERMISSION_GRANTED

    // Returns the permissions in request order: the read permission, then the selected-photos
    // permission from API 34, then write access below API 29, where the gallery copy is written as
    // a plain file.
    fun permissions(): Array<String> = buildList {
        add(readPermission())
        if (Build.VERSION.SDK_INT >= 34) add(
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
        )
        if (Build.VERSION.SDK_INT < 29) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }.toTypedArray()

    // A gallery photo counts as this app's own only when an origin row has the same URI string and
    // the same account, project, number and category. Once a row moves to another category, it can
    // no longer be found under the old one. The method takes no lock itself; its callers hold
    // originLock.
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

    // Lists the JPEG photos in the gallery folders for one number and category, including photos
    // from other apps, and marks a photo as owned when an origin row has its URI. Without full
    // gallery access it throws, so that naming can see every existing photo. Results are sorted by
    // file name.
    fun list(
        project: CollectionProject,
        number: String,
        category: String,
    ): List<CollectionPhoto> = originLock.withLock {
        requireCurrent()
        if (!fullGalleryAccess()) {
            throw IllegalArgumentException("请允许访问全部照片，以接续已有照片编号。")
        }
        val paths = CollectionRules.readPaths(project.directory, number, category)
        val indexed = jsonRows(origins()).filter {
            it.getString("accountId") == project.accountId &&
                it.getString("projectId") == project.id &&
                it.getString("number") == number &&
                it.getString("category") == category
        }.associateBy { it.getString("uri") }
        val result = mutableListOf<CollectionPhoto>()
        if (Build.VERSION.SDK_INT < 29) {
            paths.forEach { path ->
                val files = File(Environment.getExternalStorageDirectory(), path)
                    .listFiles()
                    ?.filter {
                        // The extension test ignores case, so IMG.JPG and a.jpeg are both listed;
                        // other image types in the folder are not.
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
            // A null cursor is reported as a gallery-permission problem instead of being treated
            // as an empty folder.
            resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH),
                "${MediaStore.Images.Media.RELATIVE_PATH} = ?",
                paths.toTypedArray(),
                null,
            )?.use {
                while (it.moveToNext()) {
                    val name = it.getString(1)
                    // This uses the same case-insensitive extension rule; a name without a dot is
                    // compared whole and dropped.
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

    // Compresses the input, picks a free name, and stores the photo through savePhoto. Names
    // already in the gallery folder and names the server reports count as taken. Without nameBase,
    // CollectionRules.nextName chooses from the taken names. Otherwise nameBase must be a valid
    // number that forms a parseable attachment name, and CollectionPhotoNames.unique resolves
    // collisions.
    fun capture(
        project: CollectionProject,
        number: String,
        category: String,
        input: File,
        nameBase: String? = null,
    ): CollectionPhoto = originLock.withLock {
        requireCurrent()
        val bytes = CollectionImageCompression.compress(input)
        val used = list(project, number, category).map { it.name }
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

    // Imports a grid26 photo under the shared origin lock: validates the incoming bytes,
    // stages the local file and the media entry, and records the origin row.
    internal fun importGrid26Photo(project: CollectionProject, photo: JSONObject, bytes: ByteArray) {
        // Imports are accepted only for the first project id, or for the second when the photo is
        // flagged grid26PendingCapture, and only for rows naming this account and project. photoId
        // must parse as a UUID, since it becomes part of file names. The bytes must match the
        // row's size and hash before anything is written.
        originLock.withLock {
            requireCurrent()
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
            UUID.fromString(photoId)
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
            // The re-check covers both the private original and the gallery copy, so a finished
            // import whose files were altered later throws instead of returning quietly.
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
                // Example: a repair for photo P in number 7 uses gallery-visibility-v1/<project
                // id>/<sha256 of "7">/P.json; a normal import uses gallery/P.json. Both live
                // inside the account's Grid26Once directory.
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
            // The state file records the gallery URI chosen for this photo and whether writing to
            // it finished. When the file exists its URI is reused and no new gallery entry is
            // created, so a rerun after a crash resumes instead of inserting twice.
            val current = stateFile
                .takeIf { it.isFile }?.let { JSONObject(it.readText()) }
                ?: run {
                    // Without state, a pending MediaStore row left by a crash between insert and
                    // saving the state can be recognised. This works only from API 29, only when
                    // the private original already holds these exact bytes, and only when the
                    // first row at this path and name is still IS_PENDING with DATE_TAKEN equal to
                    // capturedAt in epoch milliseconds.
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
                        // The name-clash test ignores case, as savePhoto and moveCategory do.
                        list(project, number, category).firstOrNull {
                            it.name.equals(fileName, ignoreCase = true)
                        }?.let {
                            throw IllegalStateException("主项目已有同名照片，原件已保留，请核对后重试。")
                        }
                    }
                    // An existing private original must already hold these bytes. Otherwise the
                    // bytes go to a .grid26-<photoId>.pending sibling, are fsynced, and are moved
                    // in atomically.
                    if (finalFile.exists()) {
                        check(finalFile.readBytes().contentEquals(bytes))
                    } else {
                        finalFile.parentFile!!.mkdirs()
                        val temp = File(finalFile.parentFile, ".grid26-$photoId.pending")
                        temp.outputStream().use {
                            it.write(bytes)
                            it.fd.sync()
                        }
                        // 关键约束：文件原子发布发生在多媒体 pending 或恢复记录之前，崩溃后不会只剩来源不明的 pending 资源。
                        Files.move(temp.toPath(), finalFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
                    }
                    // From API 29, a recognised pending row is reused; otherwise a new row is
                    // inserted hidden with IS_PENDING 1 and with DATE_TAKEN set, which lets the
                    // recovery query match it on a rerun. Below API 29 the target is a file URI
                    // under external storage that must not exist yet; the write below creates the
                    // file.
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
                        Uri.fromFile(
                            File(Environment.getExternalStorageDirectory(), relativePath + fileName).also {
                                it.parentFile!!.mkdirs()
                                check(!it.exists())
                            }
                        )
                    }
                    // State is saved with finished false before any gallery bytes are written, so
                    // every later attempt finds the URI here.
                    JSONObject()
                        .put("uri", created.toString())
                        .put("finished", false)
                        .also { atomicSurveyFile(stateFile, it.toString(), requireCurrent) }
                }
            val uri = Uri.parse(current.getString("uri"))
            if (!current.optBoolean("finished")) {
                // Mode "w" writes the whole array, and the read-back must equal it before the
                // entry is made visible.
                resolver.openOutputStream(uri, "w")!!.use {
                    it.write(bytes)
                    it.flush()
                }
                check(resolver.openInputStream(uri)!!.use { input ->
                    input.readBytes().contentEquals(bytes)
                })
                // A display name that differs from fileName is reported as a name clash, and the
                // entry stays pending. Clearing IS_PENDING must change exactly one row.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    check(resolver.query(
                        uri,
                        arrayOf(MediaStore.Images.Media.DISPLAY_NAME),
                        null,
                        null,
                        null
                    )!!.use { it.moveToFirst() && it.getString(0) == fileName }) {
                        "主项目已有同名照片，原件已保留，请核对后重试。"
                    }
                    check(resolver.update(
                        uri,
                        ContentValues().apply {
                            put(MediaStore.Images.Media.IS_PENDING, 0)
                        },
                        null,
                        null
                    ) == 1)
                }
                // Marking the state finished makes a rerun skip rewriting the gallery copy and go
                // straight to the checks and the index write.
                atomicSurveyFile(stateFile, current.put("finished", true).toString(), requireCurrent)
            }
            // The imported row keeps every incoming field except the two removed below; uri and
            // revision 0 are added here.
            val imported = photo.copyJson()
                .put("uri", uri.toString())
                // 关键约束：历史修复不再新增上传任务；grid26 主采集标记为待上传。
                .put("pendingUpload", !photo.optBoolean("grid26VisibilityRepair"))
                .put("revision", 0)
            check(finalFile.isFile && finalFile.readBytes().contentEquals(bytes)) {
                "照片原件未能完整保留，请检查手机剩余空间后重试。"
            }
            check(resolver.openInputStream(uri)?.use { it.readBytes().contentEquals(bytes) } == true) {
                "相册照片未能完整保留，请检查照片权限后重试。"
            }
            // stage and grid26VisibilityRepair are not stored in the index, and templateVersion is
            // set to the project's current version.
            imported.remove("stage")
            imported.remove("grid26VisibilityRepair")
            imported.put("templateVersion", project.version)
            requireCurrent()
            // The row is appended to a fresh read of the index. A later call with the same photoId
            // takes the early-return branch above.
            writeOrigins(origins().put(imported))
        }
    }

    // Turns a captured file into an imported photo of the one project id this method accepts. The
    // pending entry must be ready and must name this account and project. When it targets a
    // record, the capture is first validated against that record. The input and the pending JSON
    // are backed up, and the input's name becomes the photoId. A second call for an already
    // imported id only records the measurement visit.
    internal fun finishGrid26Capture(source: CollectionProject, pending: JSONObject, input: File) {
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
        // The backup is written once, so later calls keep the first copy even if input has
        // changed.
        if (!file.exists()) {
            FileOutputStream(file).use {
                it.write(input.readBytes())
                it.fd.sync()
            }
        }
        val snapshotFile = File(file.parentFile, "${input.name}.json")
        // The pending JSON snapshot is rewritten atomically on every call.
        atomicSurveyFile(snapshotFile, pending.toString(), requireCurrent)
        // input.name without its .jpg suffix must parse as a UUID, or UUID.fromString throws
        // before anything is imported. Example: 1b4e28ba-2fa1-11d2-883f-0016d3cca427.jpg yields
        // that id.
        val id = UUID.fromString(input.name.removeSuffix(".jpg")).toString()
        // Any origin row with this id in the account and project counts, whatever number it sits
        // under, so a repeated finish imports nothing.
        if (jsonRows(origins()).any {
                it.getString("photoId") == id &&
                    it.getString("accountId") == source.accountId &&
                    it.getString("projectId") == source.id
            }) {
            // The visit time is workStartedAt when present, and the current time otherwise.
            CollectionMeasurementVisits(context.filesDir, source, requireCurrent).record(
                number, pending.optString("workStartedAt").takeIf(String::isNotBlank)?.let(Instant::parse) ?: Instant.now())
            return
        }
        val names = list(source, number, category).map(CollectionPhoto::name).toSet()
        // form is null when no form, or more than one form, uses this category; unique receives
        // true as its second argument only for a single match.
        val form = source.configuration.forms.singleOrNull { it.photoCategory == category }
        val requestedName = pending.optString("nameBase").takeIf(String::isNotBlank)
            ?.let { CollectionPhotoNames.unique("$it.jpg", form != null, names) }
        // A blank or missing nameBase falls back to CollectionRules.nextName over the listed
        // names. Unlike capture, this path does not consult server names.
        val name = requestedName ?: CollectionRules.nextName(names.toList())
        val stored = CollectionImageCompression.compress(input)
        // capturedAt falls back to the current time when workStartedAt is blank. The visit below
        // reads the same value back, so the two agree.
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
        // importGrid26Photo takes originLock and checks the bytes against sizeBytes and sha256,
        // both computed here from the compressed bytes.
        importGrid26Photo(source, photo, stored)
        CollectionMeasurementVisits(context.filesDir, source, requireCurrent).record(
            number, Instant.parse(photo.getString("capturedAt")))
    }

    // Stores new bytes as a private original, a gallery entry and an origin row, in that order.
    // existing is a server row passed by reconcile: its photoId, capturedAt, rowId and owner are
    // reused and pendingUpload is false. Without it, a new UUID, the current time and
    // pendingUpload true are used. Callers hold originLock.
    private fun savePhoto(
        project: CollectionProject,
        number: String,
        category: String,
        name: String,
        bytes: ByteArray,
        existing: JSONObject? = null,
    ): CollectionPhoto {
        requireCurrent()
        require(CollectionPhotoNames.safeFile(name) && name.substringAfterLast('.').lowercase(Locale.ROOT) in listOf("jpg", "jpeg")) {
            "照片名称有误，请先核对照片资料。"
        }
        // Names are compared ignoring case across every listed photo, owned or not, so a photo
        // from another app blocks the name as well.
        for (photo in list(project, number, category)) {
            check(!photo.name.equals(name, ignoreCase = true)) {
                "$category/${name}已在相册中，请先核对同名照片；现有照片已保留。"
            }
        }
        val relativePath = CollectionRules.relativePath(project.directory, number, category)
        val photoId = existing?.getString("photoId") ?: UUID.randomUUID().toString()
        val localFile = localFile(project, number, category, name)
        localFile.parentFile!!.mkdirs()
        // createNewFile fails when the name exists, so it claims the private name before any bytes
        // are written.
        check(localFile.createNewFile()) { "照片名称已被使用，请处理后重试。" }
        var uri: Uri? = null
        return runCatching {
            localFile.outputStream().use {
                it.write(bytes)
                it.fd.sync()
            }
            requireCurrent()
            // From API 29 the entry is inserted hidden, filled, and checked for its display name
            // before IS_PENDING is cleared, so it becomes visible only once its bytes and name are
            // confirmed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val mediaUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }) ?: throw IllegalStateException("照片未能保存，请检查手机剩余空间后重试。")
                uri = mediaUri
                resolver.openOutputStream(mediaUri, "w")?.use {
                    it.write(bytes)
                    it.flush()
                } ?: throw IllegalStateException("照片未能写入相册，请重试。")
                resolver.query(mediaUri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)
                    ?.use { result ->
                        check(result.moveToFirst() && result.getString(0) == name) { "照片名称已被使用，请重试拍照。" }
                    }
                    ?: throw IllegalStateException("照片未能核对，请重试。")
                check(resolver.update(mediaUri, ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }, null, null) == 1)
            } else {
                // Below API 29, createNewFile on the public file claims the name the same way, and
                // the scan makes the file appear in gallery apps.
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
            // runCatching also catches a veto here, so getOrElse rolls back both copies.
            requireCurrent()
            // The new row is appended to a fresh read of the index and written through
            // writeOrigins.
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
            // uri is set only once a gallery entry exists, so a failure before that point deletes
            // only the local file; errors while deleting the gallery entry are ignored.
            uri?.let { runCatching { deleteMedia(it) } }
            localFile.delete()
            throw it
        }
    }

    // Computes the new name with CollectionPhotoNames.rename from base, from whether a form counts
    // this category, and from every name used by other listed photos or on the server except the
    // photo's own. renameExact then applies the name and performs the ownership and clash checks.
    fun rename(
        project: CollectionProject,
        number: String,
        category: String,
        photo: CollectionPhoto,
        base: String
    ) = originLock.withLock {
        val counted = project.configuration.forms.any { it.photoCategory == category }
        val taken = list(project, number, category).filter { it.uri != photo.uri }.map { it.name } + serverNames(project, number, category).filter { it != photo.name }
        renameExact(
            project,
            number,
            category,
            photo,
            CollectionPhotoNames.rename(base, counted, taken.toSet())
        )
    }

    // Works only for categories that some form counts, and refuses photos without an origin row
    // before any name is computed. AttachmentPhotoRules.withCount derives a name carrying count
    // from the current name while avoiding the names of other photos and server names. The photo's
    // own server name is excluded, ignoring case.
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

    // Renames one own photo to exactly name in three places: the private original first, then the
    // gallery entry, then the origin row, which is also flagged pendingUpload. When the names are
    // equal it returns at once without touching anything. On failure, the steps already done are
    // undone in reverse order before the error is rethrown.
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
        // A name without a dot is taken whole as the extension and fails the check.
        val extension = name.substringAfterLast('.').lowercase()

        require(CollectionPhotoNames.safeFile(name) && extension in listOf("jpg", "jpeg")) { "请输入有效的照片名称。" }

        if (name == photo.name) return@withLock

        val entries = list(project, number, category)
        // Another listed photo with the same name, ignoring case, blocks the rename. The photo
        // itself is excluded by URI, so a change of letter case alone is not blocked by this
        // check.
        check(entries.none { it.name.equals(name, true) && it.uri != photo.uri }) { "照片名称已被使用，现有照片已保留。" }

        val current = localFile(project, number, category, photo.name)
        val target = localFile(project, number, category, name)
        check(!target.exists()) { "照片名称已被使用，现有照片已保留。" }

        // The local move comes first, and every later failure moves the file back in the outer
        // catch.
        Files.move(current.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)

        // If renaming the gallery copy or updating the origin record fails, the local file is moved back.
        try {
            // Below API 29 the gallery file is renamed in its own folder and gets a new file URI,
            // which the row stores. A failure here moves the gallery file back before the outer
            // catch restores the local file.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val oldPath = photo.uri.path?.let(::File) ?: throw IllegalArgumentException("Required value was null.")
                val newPath = File(oldPath.parentFile, name)
                check(!newPath.exists())

                Files.move(oldPath.toPath(), newPath.toPath(), StandardCopyOption.ATOMIC_MOVE)

                try {
                    val rows = origins()
                    // The row is found by the photoId of the origin matched above, within this
                    // number; pendingUpload marks the new name for upload.
                    val row = (0 until rows.length()).map(rows::getJSONObject).first { inProject(it, project, number) && it.getString("photoId") == origin.getString("photoId") }

                    row.put("fileName", name).put("uri", Uri.fromFile(newPath).toString()).put("pendingUpload", true)
                    writeOrigins(rows)

                    MediaScannerConnection.scanFile(context, arrayOf(oldPath.path, newPath.path), arrayOf("image/jpeg", "image/jpeg"), null)
                } catch (throwable: Throwable) {
                    Files.move(newPath.toPath(), oldPath.toPath())
                    throw throwable
                }
            } else {
                // From API 29 only DISPLAY_NAME changes; the content URI stays the same, so the
                // row keeps its uri. The query below confirms that MediaStore kept the requested
                // name.
                val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, name) }

                check(resolver.update(photo.uri, values, null, null) == 1) { "照片未能改名，请检查相册权限后重试。" }

                try {
                    val cursor = resolver.query(photo.uri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)
                        ?: error("照片改名未能核对，请重试。")
                    val checked = cursor.use { it.moveToFirst() && it.getString(0) == name }
                    check(checked) { "照片名称已被使用，现有照片已保留。" }

                    val rows = origins()
                    val row = (0 until rows.length()).map(rows::getJSONObject).first { inProject(it, project, number) && it.getString("photoId") == origin.getString("photoId") }

                    row.put("fileName", name).put("pendingUpload", true)
                    writeOrigins(rows)
                } catch (throwable: Throwable) {
                    resolver.update(photo.uri, ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, photo.name) }, null, null)
                    throw throwable
                }
            }
        } catch (throwable: Throwable) {
            Files.move(target.toPath(), current.toPath(), StandardCopyOption.ATOMIC_MOVE)
            throw throwable
        }
    }

    // Renames the photos tied to a record when its number field changes from old to next. Remote
    // photos on that record's row must all be the user's own. AttachmentPhotoRules.renamePlan
    // builds the steps from the owned names and all listed names, and each step goes through
    // renameExact. If a step fails, finished steps are undone newest first, each undo failure is
    // attached to the first error as suppressed, and the first error is rethrown. Returns the
    // plan.
    fun renameRecord(
        project: CollectionProject,
        number: String,
        form: SurveyForm,
        old: String,
        next: String,
    ): List<AttachmentPhotoRules.Rename> = originLock.withLock {
        val category = requireNotNull(form.photoCategory)
        val rows = CollectionSync(context.filesDir, project, ReadOnlyTransport()).remotePhotos(number)
        // record is null when no single record has old in its number field.
        val record = SurveyRepository(context.filesDir, project).load(number).forms[form.id]
            .orEmpty().singleOrNull { it.values[form.numberField] == old }
        rows.forEach {
            if (it.optString("rowId") == record?.id) {
                val owner = it.optJSONObject("owner")
                check(owner == null || owner.optBoolean("mine")) { "该记录含他人照片，记录编号请由内业处理。" }
            }
        }
        val photos = list(project, number, category)
        val plan = AttachmentPhotoRules.renamePlan(
            form,
            old,
            next,
            photos.filter(CollectionPhoto::owned).map(CollectionPhoto::name),
            photos.map(CollectionPhoto::name).toSet(),
        )
        val renamed = mutableListOf<AttachmentPhotoRules.Rename>()
        runCatching {
            plan.forEach { step ->
                val photo = photos.single { it.owned && it.name == step.oldName }
                renameExact(project, number, category, photo, step.newName)
                renamed += step
            }
        }.onFailure { first ->
            renamed.reversed().forEach { step ->
                runCatching {
                    // The undo lists the folder again because names have changed, and it finds
                    // each photo by its new name.
                    val photo = list(project, number, category).single { it.owned && it.name == step.newName }
                    renameExact(project, number, category, photo, step.oldName)
                }.onFailure(first::addSuppressed)
            }
            throw first
        }.getOrThrow()
        plan
    }

    // Matches the local photo files and origin rows of one project and number against the server
    // snapshot: downloads changed or new own photos, then removes, renames, moves or replaces files.
    @Throws(IOException::class, JSONException::class)
    fun reconcile(
        project: CollectionProject,
        number: String,
        snapshot: JSONObject,
        knownIds: Set<String>,
        stillCurrent: () -> Boolean,
        download: (JSONObject) -> ByteArray,
    ): Set<String> {
        // The roster is keyed by photoId; if an id appears twice, the last row wins.
        val roster = jsonRows(snapshot.optJSONArray("photos")).associateBy { it.getString("photoId") }
        // Compare the server roster only with origins in this account/project/number,
        // so another project cannot delete, rename, or move local photos.
        fun currentOrigins() = jsonRows(origins()).filter { inProject(it, project, number) }

        // The lock is held only for this read, not during the downloads below. The second locked
        // block checks that the origins have not changed in between.
        val observed = originLock.withLock {
            requireCurrent()
            currentOrigins()
        }
        val local = observed.associateBy { it.getString("photoId") }
        val pending = mutableMapOf<String, File>()
        // The finally block deletes every downloaded temp file on every exit, including the early
        // empty-set returns.
        return try {
            // Download photos whose content changed, and own photos that have no local origin yet.
            val ownMissing = roster.values.filter { remote ->
                val origin = local[remote.getString("photoId")]
                // Example: a server row with hash X and a local row with hash Y is downloaded even
                // when the server row belongs to someone else. A server row with no local origin
                // is downloaded only when owner.mine is true.
                if (origin != null) origin.getString("sha256") != remote.getString("sha256")
                else remote.optJSONObject("owner")?.optBoolean("mine") == true
            }
            ownMissing.forEach { remote ->
                requireCurrent()
                // An empty set tells the caller nothing was applied; no local state has changed
                // yet at this point.
                if (!stillCurrent()) return emptySet()
                val bytes = download(remote)
                check(
                    bytes.size.toLong() == remote.getLong("sizeBytes")
                    && CollectionRules.sha256(bytes) == remote.getString("sha256")
                ) { "照片未能完整下载，请重新打开编号后重试。" }
                // The temp file is registered in pending before it is written, so the finally
                // block also removes a partly written file.
                val file = File.createTempFile("collection-photo-", ".pending", context.cacheDir)
                pending[remote.getString("photoId")] = file
                file.writeBytes(bytes)
            }
            originLock.withLock {
                requireCurrent()
                // Everything below was decided from observed. If the origins have changed
                // meanwhile, as judged by NumberSnapshot.same, or if stillCurrent is now false,
                // nothing is applied.
                if (!stillCurrent() || !NumberSnapshot.same(JSONArray(observed), JSONArray(currentOrigins()))) return emptySet()
                val remote = roster
                // Removal needs both conditions: the id is in knownIds and the roster lacks it.
                // Local origins outside knownIds survive even when the server does not list them.
                // The gallery entry is deleted only while list still shows it; otherwise only the
                // row and the private original are dropped.
                observed.filter {
                    it.getString("photoId") in knownIds && it.getString("photoId") !in remote
                }.forEach { origin ->
                    val category = origin.getString("category")
                    val uri = Uri.parse(origin.getString("uri"))
                    check(
                        list(project, number, category).none { it.uri == uri }
                                || deleteMedia(uri)
                    ) { "照片目录未能同步，请检查相册权限后重试。" }
                    writeOrigins(JSONArray(jsonRows(origins()).filterNot { inProject(it, project, number) && it.getString("photoId") == origin.getString("photoId") }))
                    localFile(project, number, category, origin.getString("fileName")).delete()
                }
                // moved holds origins whose server row differs in file name, category or hash;
                // origins missing from the roster were handled above.
                val moved = observed.filter { origin ->
                    val target = remote[origin.getString("photoId")] ?: return@filter false
                    target.getString("fileName") != origin.getString("fileName")
                        || target.getString("category") != origin.getString("category")
                        || target.getString("sha256") != origin.getString("sha256")
                }
                // The projectionPending flags are written before any rename, so snapshots, payload
                // and bytesById refuse these photos until the flags are cleared below, and the
                // flags stay in the index if the process stops midway.
                if (moved.isNotEmpty()) {
                    val moving = moved.map { it.getString("photoId") }.toSet()
                    val rows = origins()
                    jsonRows(rows).filter {
                            inProject(it, project, number) && it.getString("photoId") in moving
                    }.forEach { it.put("projectionPending", true) }
                    writeOrigins(rows)
                }
                // The first pass moves each photo to the temporary name coop-<photoId>.jpg, which
                // is unique per photo, so swaps cannot collide. Example: a.jpg→b.jpg and
                // b.jpg→a.jpg first become coop-A.jpg and coop-B.jpg, and the second pass then
                // gives each its final name while both targets are free.
                moved.forEach { origin ->
                    val category = origin.getString("category")
                    val uri = Uri.parse(origin.getString("uri"))
                    val current = CollectionPhoto(uri, origin.getString("fileName"), "", owned = true)
                    // A row already under its temporary name, or under a .coop- name, is left as
                    // it is, so a rerun does not rename it again.
                    if (!current.name.startsWith(".coop-") && current.name != "coop-${origin.getString("photoId")}.jpg") {
                        renameExact(project, number, category, current, "coop-${origin.getString("photoId")}.jpg")
                    }
                }
                // The second pass re-reads each row, since the first pass changed its name and
                // possibly its URI. It then renames within the category, or moves the photo to the
                // server's category.
                moved.forEach { observedOrigin ->
                    val origin = jsonRows(origins()).single { inProject(it, project, number) && it.getString("photoId") == observedOrigin.getString("photoId") }
                        val target = remote.getValue(origin.getString("photoId"))
                        if (origin.getString("category") == target.getString("category")) {
                            renameExact(project, number, origin.getString("category"), CollectionPhoto(Uri.parse(origin.getString("uri")), origin.getString("fileName"), "", owned = true), target.getString("fileName"))
                        } else {
                            moveCategory(project, number, origin, target)
                        }
                        val refreshed = jsonRows(origins()).single { inProject(it, project, number) && it.getString("photoId") == observedOrigin.getString("photoId") }
                        // Every moved row with a different hash was downloaded in the first stage,
                        // so pending holds its bytes.
                        if (refreshed.getString("sha256") != target.getString("sha256")) {
                            val bytes = pending.getValue(target.getString("photoId")).readBytes()
                            val ownerFile = localFile(project, number, refreshed.getString("category"), refreshed.getString("fileName"))
                            val next = File(ownerFile.parentFile, ".${UUID.randomUUID()}.pending")
                            // Stage the new content beside the local file, write it to the media entry, then swap it in.
                            try {
                                next.outputStream().use {
                                    it.write(bytes)
                                    it.fd.sync()
                                }
                                requireCurrent()
                                // Mode "rwt" truncates the entry before writing, so no old
                                // trailing bytes remain when the new photo is shorter.
                                resolver.openOutputStream(Uri.parse(refreshed.getString("uri")), "rwt")?.use {
                                    it.write(bytes)
                                    it.flush()
                                } ?: error("照片目录未能同步，请检查相册权限后重试。")
                                Files.move(next.toPath(), ownerFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                                val rows = origins()
                                jsonRows(rows).single { inProject(it, project, number) && it.getString("photoId") == refreshed.getString("photoId") }
                                    .put("sha256", target.getString("sha256"))
                                    .put("sizeBytes", target.getLong("sizeBytes"))
                                    .put("capturedAt", target.getString("capturedAt"))
                                writeOrigins(rows)
                            } finally {
                                next.delete()
                            }
                        }
                    }
                // Clear the pending mark on origins that now match the server roster.
                val rows = origins()
                // settled avoids rewriting the index when no flag was cleared.
                var settled = false
                jsonRows(rows).filter { inProject(it, project, number) && it.optBoolean("projectionPending") }.forEach { origin ->
                    val target = remote[origin.getString("photoId")]
                    if (target != null
                        && origin.getString("fileName") == target.getString("fileName")
                        && origin.getString("category") == target.getString("category")
                        && origin.getString("sha256") == target.getString("sha256")
                    ) {
                        origin.remove("projectionPending")
                        settled = true
                    }
                }
                if (settled) writeOrigins(rows)
                // present is read after the removals and moves, so the own server photos still
                // absent here are exactly those downloaded earlier for having no local origin.
                val present = jsonRows(origins()).filter {
                    it.getString("accountId") == project.accountId
                        && it.getString("projectId") == project.id
                        && it.getString("number") == number
                }.map { it.getString("photoId") }.toSet()
                // savePhoto receives the server row as existing, so the local row keeps the
                // server's photoId, capturedAt, rowId and owner and is not queued for upload.
                remote.values.filter { it.optJSONObject("owner")?.optBoolean("mine") == true && it.getString("photoId") !in present }.forEach { photo ->
                    val bytes = pending.getValue(photo.getString("photoId")).readBytes()
                    savePhoto(project, number, photo.getString("category"), photo.getString("fileName"), bytes, photo)
                }
                // Returns the ids of this number's origins that the roster marks as the user's own
                // and that are no longer projectionPending.
                jsonRows(origins()).filter { origin ->
                    origin.getString("accountId") == project.accountId
                        && origin.getString("projectId") == project.id
                        && origin.getString("number") == number
                        && roster[origin.getString("photoId")]?.optJSONObject("owner")?.optBoolean("mine") == true
                        && !origin.optBoolean("projectionPending")
                }.map { it.getString("photoId") }.toSet()
            }
        } finally { pending.values.forEach(File::delete) }
    }

    // Moves one own photo to the server's category and file name: the private original first, then
    // the gallery entry, then the origin row's category, fileName and uri. Any failure runs
    // restore, which puts the gallery entry and the local file back and attaches its own errors to
    // the original; the original error is then rethrown. reconcile calls this with originLock held
    // and projectionPending already set on the row.
    private fun moveCategory(
        project: CollectionProject,
        number: String,
        origin: JSONObject,
        target: JSONObject,
    ) {
        requireCurrent()
        val category = target.getString("category")
        val fileName = target.getString("fileName")
        // No listed photo in the target category may use the target name, ignoring case, and the
        // local target must not exist either.
        check(list(project, number, category)
            .none { it.name.equals(fileName, ignoreCase = true) }) {
            "照片名称已被使用，请先核对相册中的同名照片。"
        }
        val sourceCategory = origin.getString("category")
        val sourceFile = localFile(project, number, sourceCategory, origin.getString("fileName"))
        val target = localFile(project, number, category, fileName)
        check(target.parentFile!!.isDirectory || target.parentFile!!.mkdirs())
        check(!target.exists()) { "照片名称已被使用，请先核对本机照片。" }
        Files.move(sourceFile.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        val originUri = Uri.parse(origin.getString("uri"))
        // currentUri changes only below API 29, after the gallery file has moved; restore compares
        // it with originUri to tell whether that file must go back.
        var currentUri = originUri
        // 撤回媒体与本机文件的移动，撤回失败时附在原错误上
        val restore: (Throwable) -> Unit = { rollback ->
            runCatching {
                // From API 29, restore writes the old name and path back whether or not the
                // forward update ran.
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
            // From API 29, one update changes both the display name and the relative path; the
            // string keys are the MediaStore column names. The query then confirms the stored
            // name.
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put("_display_name", fileName)
                    put("relative_path", CollectionRules.relativePath(project.directory, number, category))
                }
                check(resolver.update(currentUri, values, null, null) == 1) {
                    "照片目录未能同步，请检查相册权限后重试。"
                }
                checkNotNull(resolver.query(currentUri, arrayOf("_display_name"), null, null, null)) {
                    "照片目录未能核对，请重试。"
                }.use {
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
                currentUri = Uri.fromFile(new)
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(old.path, new.path),
                    arrayOf("image/jpeg", "image/jpeg"),
                    null,
                )
            }
            // The row is found again by photoId in a fresh read of the index.
            val origins = origins()
            jsonRows(origins).single {
                inProject(it, project, number) && it.getString("photoId") == origin.getString("photoId")
            }.put("category", category).put("fileName", fileName).put("uri", currentUri.toString())
            writeOrigins(origins)
        } catch (error: Throwable) {
            restore(error)
            throw error
        }
    }

    // Deletes one own photo: the gallery entry first, which must succeed, then the origin row,
    // then the private original. Photos without an origin row for this account, project, number
    // and category are refused before anything is deleted.
    fun delete(
        project: CollectionProject,
        number: String,
        category: String,
        photo: CollectionPhoto,
        deleted: (String) -> Unit = {},
    ): Unit = originLock.withLock {
        requireCurrent()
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
        // The result of deleting the private original is not checked.
        localFile(project, number, category, photo.name).delete()
    }
    private fun deleteMedia(uri: Uri): Boolean =
        if (uri.scheme == "file") File(requireNotNull(uri.path)).delete()
        else resolver.delete(uri, null, null) == 1
}
