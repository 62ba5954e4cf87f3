package com.selterio.anyfield.mapgocollection

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class CollectionPhotos(
    private val context: Context,
    private val requireCurrent: () -> Unit,
    private val resolver: ContentResolver = context.contentResolver,
) {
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
        val roster = jsonRows(snapshot.optJSONArray("photos")).associateBy { it.getString("photoId") }
        // Compare the server roster only with origins in this account/project/number,
        // so another project cannot delete, rename, or move local photos.
        fun currentOrigins() = jsonRows(origins()).filter { inProject(it, project, number) }

        val observed = originLock.withLock {
            requireCurrent()
            currentOrigins()
        }
        val local = observed.associateBy { it.getString("photoId") }
        val pending = mutableMapOf<String, File>()
        return try {
            // Download photos whose content changed, and own photos that have no local origin yet.
            val ownMissing = roster.values.filter { remote ->
                val origin = local[remote.getString("photoId")]
                // A local origin is re-downloaded only when its hash differs. A photo with no
                // origin is downloaded only when the owner marks it as mine.
                if (origin != null) origin.getString("sha256") != remote.getString("sha256")
                else remote.optJSONObject("owner")?.optBoolean("mine") == true
            }
            ownMissing.forEach { remote ->
                requireCurrent()
                // Returning here still runs the finally block, which deletes every staged
                // download.
                if (!stillCurrent()) return emptySet()
                val bytes = download(remote)
                // Content is staged only if both its size and its SHA-256 match the roster, so a
                // short or altered download never reaches a local file.
                check(
                    bytes.size.toLong() == remote.getLong("sizeBytes")
                    && CollectionRules.sha256(bytes) == remote.getString("sha256")
                ) { "照片未能完整下载，请重新打开编号后重试。" }
                val file = File.createTempFile("collection-photo-", ".pending", context.cacheDir)
                pending[remote.getString("photoId")] = file
                file.writeBytes(bytes)
            }
            originLock.withLock {
                requireCurrent()
                // If origins changed while unlocked, give up with an empty set rather than apply a
                // plan built from stale rows.
                if (!stillCurrent() || !NumberSnapshot.same(JSONArray(observed), JSONArray(currentOrigins()))) return emptySet()
                val remote = roster
                observed.filter {
                    // Only photos in knownIds that are absent from the roster are deleted. Unknown
                    // local photos are left alone.
                    it.getString("photoId") in knownIds && it.getString("photoId") !in remote
                }.forEach { origin ->
                    val category = origin.getString("category")
                    val uri = Uri.parse(origin.getString("uri"))
                    // Delete the media entry only when it is still listed. An entry that is
                    // already gone counts as done.
                    check(
                        list(project, number, category).none { it.uri == uri }
                                || deleteMedia(uri)
                    ) { "照片目录未能同步，请检查相册权限后重试。" }
                    writeOrigins(JSONArray(jsonRows(origins()).filterNot { inProject(it, project, number) && it.getString("photoId") == origin.getString("photoId") }))
                    localFile(project, number, category, origin.getString("fileName")).delete()
                }
                val moved = observed.filter { origin ->
                    val target = remote[origin.getString("photoId")] ?: return@filter false
                    target.getString("fileName") != origin.getString("fileName")
                        || target.getString("category") != origin.getString("category")
                        || target.getString("sha256") != origin.getString("sha256")
                }
                // Mark moved origins before any rename, so a run that stops partway leaves the
                // mark set until a later pass settles them.
                if (moved.isNotEmpty()) {
                    val moving = moved.map { it.getString("photoId") }.toSet()
                    val rows = origins()
                    jsonRows(rows).filter {
                            inProject(it, project, number) && it.getString("photoId") in moving
                    }.forEach { it.put("projectionPending", true) }
                    writeOrigins(rows)
                }
                moved.forEach { origin ->
                    val category = origin.getString("category")
                    val uri = Uri.parse(origin.getString("uri"))
                    val current = CollectionPhoto(uri, origin.getString("fileName"), "", savedExact = true)
                    // Renaming first to the per-photo name coop-<photoId>.jpg means that two
                    // photos exchanging names never target a taken name.
                    if (!current.name.startsWith(".coop-") && current.name != "coop-${origin.getString("photoId")}.jpg") {
                        renameExact(project, number, category, current, "coop-${origin.getString("photoId")}.jpg")
                    }
                }
                moved.forEach { observedOrigin ->
                    val origin = jsonRows(origins()).single { inProject(it, project, number) && it.getString("photoId") == observedOrigin.getString("photoId") }
                        val target = remote.getValue(origin.getString("photoId"))
                        if (origin.getString("category") == target.getString("category")) {
                            renameExact(project, number, origin.getString("category"), CollectionPhoto(Uri.parse(origin.getString("uri")), origin.getString("fileName"), "", savedExact = true), target.getString("fileName"))
                        } else {
                            moveCategory(project, number, origin, target)
                        }
                        val refreshed = jsonRows(origins()).single { inProject(it, project, number) && it.getString("photoId") == observedOrigin.getString("photoId") }
                        if (refreshed.getString("sha256") != target.getString("sha256")) {
                            // A differing hash means this photo had an origin with another hash,
                            // so it was downloaded and pending holds it.
                            val bytes = pending.getValue(target.getString("photoId")).readBytes()
                            val ownerFile = localFile(project, number, refreshed.getString("category"), refreshed.getString("fileName"))
                            val next = File(ownerFile.parentFile, ".${UUID.randomUUID()}.pending")
                            // Stage the new content beside the local file, write it to the media entry, then swap it in.
                            try {
                                next.outputStream().use {
                                    it.write(bytes)
                                    // Sync the staged file to disk before the media entry is
                                    // overwritten and the file is swapped in.
                                    it.fd.sync()
                                }
                                requireCurrent()
                                // "rwt" truncates the media entry first, so old bytes cannot trail
                                // the new content.
                                resolver.openOutputStream(Uri.parse(refreshed.getString("uri")), "rwt")?.use {
                                    it.write(bytes)
                                    it.flush()
                                } ?: error("照片目录未能同步，请检查相册权限后重试。")
                                // The staged file sits in the same directory, so the atomic
                                // replace never leaves a half-written photo.
                                Files.move(next.toPath(), ownerFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                                // The row takes the new hash only after both the media entry and
                                // the file hold the new bytes.
                                val rows = origins()
                                jsonRows(rows).single { inProject(it, project, number) && it.getString("photoId") == refreshed.getString("photoId") }
                                    .put("sha256", target.getString("sha256"))
                                    .put("sizeBytes", target.getLong("sizeBytes"))
                                    .put("capturedAt", target.getString("capturedAt"))
                                writeOrigins(rows)
                            } finally {
                                // After a successful move this finds nothing to delete. On failure
                                // it removes the staged copy.
                                next.delete()
                            }
                        }
                    }
                // Clear the pending mark on origins that now match the server roster.
                val rows = origins()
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
                val present = jsonRows(origins()).filter {
                    it.getString("accountId") == project.accountId
                        && it.getString("projectId") == project.id
                        && it.getString("number") == number
                }.map { it.getString("photoId") }.toSet()
                // Own photos without an origin were staged in the download step, so getValue finds
                // their bytes.
                remote.values.filter { it.optJSONObject("owner")?.optBoolean("mine") == true && it.getString("photoId") !in present }.forEach { photo ->
                    val bytes = pending.getValue(photo.getString("photoId")).readBytes()
                    savePhoto(project, number, photo.getString("category"), photo.getString("fileName"), bytes, photo)
                }
                // The result holds own photos of this number whose origins are no longer marked as
                // pending.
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

    /**
     * One lock in the companion serializes origin writes across every instance in the process.
     */
    companion object {
        // Serialize all origin mutations.
        private val originLock = ReentrantLock()
    }
}
