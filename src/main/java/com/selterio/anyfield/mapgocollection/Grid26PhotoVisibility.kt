/*
 * Restores own photos of one fixed project that a retained list still records but that no origin
 * record for the number covers, by finding their bytes on disk or through the number photo cache
 * and importing them. candidates decides which snapshot photos qualify. sourceBytes searches the
 * live store and the backup under Grid26Once's directory for a same-size, same-hash file filed
 * under a second fixed project. restore runs both per number: it gets the bytes outside any lock,
 * then re-checks the candidate under CollectionPhotos.originLock and the project's state lock
 * before it imports the photo and marks it materialized.
 */
package com.selterio.anyfield.mapgocollection

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

object Grid26PhotoVisibility {
    /**
     * Returns an empty list unless the state belongs to this project and account and carries no
     * delete, hold, rename, recreation or recycle marker. A photo qualifies only when all of these
     * hold: its owner is marked mine; no origin for the same account, project and number names its
     * photoId; and the retained list holds the same photoId with the same sha256. A photo whose
     * content changed after it was retained is therefore skipped, and a missing retained list
     * yields nothing.
     */
    fun candidates(project: CollectionProject, state: JSONObject, origins: List<JSONObject>): List<JSONObject> {
        if (project.id != "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea" || state.optString("accountId") != project.accountId ||
            state.optString("projectId") != project.id || state.optBoolean("deleteLocal") || state.optBoolean("grid26Held") ||
            listOf("renamePreparing", "renamePending", "renamedTo", "recreation", "serverRecycleRequest")
                .any { state.has(it) }
        ) return emptyList()
        val retained = jsonRows(state.optJSONArray("grid26RetainedPhotos"))
        val numbered = origins.filter {
            it.optString("accountId") == project.accountId && it.optString("projectId") == project.id &&
                it.optString("number") == state.optString("number")
        }.map { it.getString("photoId") }.toSet()
        return jsonRows(state.optJSONObject("localSnapshot")?.optJSONArray("photos")).filter { photo ->
            val owner = photo.optJSONObject("owner")
            owner != null && owner.optBoolean("mine") && photo.getString("photoId") !in numbered &&
                retained.any { it.getString("photoId") == photo.getString("photoId") && it.getString("sha256") == photo.getString("sha256") }
        }
    }

    /**
     * Returns null for any other project or when no matching copy exists. The directories to
     * search come from the second fixed project's rows in projects.json, read from both the live
     * root and the backup, deduplicated and kept only when validNumber accepts them.
     */
    fun sourceBytes(root: File, project: CollectionProject, photo: JSONObject): ByteArray? {
        if (project.id != "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea") return null
        val hash = CollectionRules.sha256(project.accountId.toByteArray())
        val backup = File(Grid26Once.directory(root, project.accountId), "backup")
        val snapshotFiles = listOf(
            File(root, "mapgo-collection-projects-v1/$hash/projects.json"),
            File(backup, "mapgo-collection-projects-v1/$hash/projects.json"),
        ).filter(File::isFile)
        val directories = snapshotFiles.flatMap { jsonRows(JSONObject(it.readText()).getJSONArray("projects")) }
            .filter { it.optString("projectId") == "70b8aafb2bdebf725c1fdbffe15e6a915e6f88a207303b5a4cd4d1ad7b0c4ffc" }
            .map { it.getString("directory") }.distinct().filter(CollectionRules::validNumber)
        val contentFile = File(backup, "mapgo-collection-photos-v1/photos.json")
        val contentRows = if (contentFile.isFile) jsonRows(JSONArray(contentFile.readText()))
        else emptyList()
        // Origins come from Grid26Once plus the backup's photos.json, and each must match the
        // photo's category, sha256 and byte size, so only copies of the same content are looked
        // for.
        val origins = (Grid26Once.origins(root) + contentRows).filter {
            it.optString("accountId") == project.accountId && it.optString("projectId") == "70b8aafb2bdebf725c1fdbffe15e6a915e6f88a207303b5a4cd4d1ad7b0c4ffc" &&
                it.optString("category") == photo.getString("category") && it.optString("sha256") == photo.getString("sha256") &&
                it.optLong("sizeBytes") == photo.getLong("sizeBytes")
        }
        for (origin in origins) {
            val number = origin.getString("number")
            val category = origin.getString("category")
            val fileName = origin.getString("fileName")
            // An origin with an invalid number, an unknown category or an unsafe file name is
            // skipped before any path is built from its values.
            if (!CollectionRules.validNumber(number) || category !in CollectionRules.directories || !CollectionPhotoNames.safeFile(fileName)) continue
            for (directory in directories) {
                // Same relative path is tried in the live store and in the backup copy.
                val relative = "mapgo-collection-photos-v1/$hash/$directory/$number/$category/$fileName"
                for (file in listOf(File(root, relative), File(backup, relative))) {
                    // The length check avoids reading files that cannot match. The hash then
                    // decides, and the first match wins, with the live copy tried before the
                    // backup.
                    if (file.isFile && file.length() == photo.getLong("sizeBytes")) {
                        val bytes = file.readBytes()
                        if (CollectionRules.sha256(bytes) == photo.getString("sha256")) return bytes
                    }
                }
            }
        }
        return null
    }

    /**
     * Does nothing unless the project is the fixed one, Grid26Once has completed for the account
     * and the gallery grants full access. guard runs before each number, before each photo and
     * again under the locks, so a throwing guard stops the run at any of those points.
     */
    internal fun restore(
        context: Context,
        project: CollectionProject,
        sync: CollectionSync,
        transport: NumberFileTransport,
        priority: String = "",
        guard: () -> Unit = {},
        failed: (Throwable) -> Unit = {},
        changed: (String) -> Unit = {},
    ) {
        val root = context.filesDir
        if (project.id != "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea" || !Grid26Once.completed(root, project.accountId)) return
        val photos = CollectionPhotos(context, requireCurrent = guard)
        if (!photos.fullGalleryAccess()) return
        // sortedBy on a Boolean puts false first, so the priority number, if known, is handled
        // first and the rest keep their order. For example, [b, a, c] with priority a becomes [a,
        // b, c].
        sync.knownNumbers().sortedBy { it != priority }.forEach { number ->
            guard()
            var imported = 0
            try {
                val state = sync.read(number)
                candidates(project, state, Grid26Once.origins(root)).forEach { photo ->
                    guard()
                    // Local copies are preferred, and the cache fetches through the transport only
                    // when none is found. The bytes are obtained before the locks are taken, so
                    // the state may change in the meantime, which is why the candidate is looked
                    // up again below.
                    val bytes = sourceBytes(root, project, photo) ?: NumberPhotoCache(context.cacheDir, project, transport, guard)
                        .get(number, photo, true).readBytes()
                    CollectionPhotos.originLock.withLock {
                        synchronized(CollectionDataLocks.state(root, project)) {
                            guard()
                            val currentState = sync.read(number)
                            // The state is re-read under both locks, and the same photoId must
                            // still qualify and equal the earlier row. A photo that changed or
                            // stopped being a candidate meanwhile is therefore skipped, not
                            // imported.
                            val current = candidates(project, currentState, Grid26Once.origins(root))
                                .firstOrNull { it.getString("photoId") == photo.getString("photoId") } ?: return@synchronized
                            if (!NumberSnapshot.same(current, photo)) return@synchronized
                            // The imported copy is tagged with account, project, number and a
                            // repair flag. The snapshot row itself is not modified.
                            val marked = copyJson(current).put("accountId", project.accountId).put("projectId", project.id)
                                .put("number", number).put("grid26VisibilityRepair", true)
                            photos.importGrid26Photo(project, marked, bytes)
                            sync.photosMaterialized(number, setOf(current.getString("photoId")), currentState.getJSONObject("localSnapshot"))
                            imported += 1
                        }
                    }
                }
                // changed fires once for each number that imported anything. The catch block also
                // calls it, so imports made before a failure are still reported.
                if (imported > 0) {
                    imported = 0
                    changed(number)
                }
            } catch (error: Throwable) {
                if (imported > 0) changed(number)
                // Cancellation and interruption propagate and end the whole run. Any other error
                // goes to failed, and the loop moves on to the next number.
                if (error is CancellationException || error is InterruptedException) throw error
                failed(error)
            }
        }
    }
}
