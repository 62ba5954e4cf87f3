/*
 * Deletes a project's data on disk in two phases. Under the shared storage lock, stage writes a
 * deletion marker and renames the project directory to a uniquely named tombstone beside it.
 * restore undoes one stage, and recoverUncommitted rolls back every stage whose marker still
 * exists for a project listed as live. finish then removes the tombstone and any photos, export
 * artifacts, pending-upload folder and runtime overlay that no remaining project still references.
 * Before deleting, each target is checked against its expected parent in canonical form, and trees
 * whose entries' canonical and normalized absolute paths differ are refused.
 */
package com.selterio.anyfield.project

import com.selterio.anyfield.propertysurvey.data.ProjectStorageLifecycle
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

object ProjectDeletionStorage {
    /**
     * Holds what stage captured, so restore and finish can work from the project as it was before
     * the move. Artifact names and photo URIs must be read before the rename, because afterwards
     * nothing remains at original.
     */
    data class Staged(
        val original: File,
        val tombstone: File,
        val artifactNames: Set<String>,
        val deletionMarker: File? = null,
        val photoUris: Set<String> = emptySet(),
    )

    /**
     * If the project directory is missing, this still returns a Staged whose tombstone does not
     * exist. Any failure removes the marker again and rethrows. A model.json that fails to parse
     * makes photoUris throw before the marker or any rename happens.
     */
    fun stage(filesDir: File, projectId: String): Staged = synchronized(ProjectStorageLifecycle.lock) {
        val original = projectDirectory(filesDir, projectId)
        val artifacts = artifactNames(original)
        val photos = photoUris(original)
        /**
         * The random suffix keeps each tombstone distinct. For example, project folder "site" gets
         * ".deleting-site-<uuid>" in the same parent, which recoverUncommitted later finds by its
         * ".deleting-site-" prefix.
         */
        val tombstone = File(
            requireNotNull(original.parentFile),
            ".deleting-${original.name}-${UUID.randomUUID()}",
        )
        /**
         * The marker is written before the rename, so a crash between the two leaves a marker that
         * recoverUncommitted can act on.
         */
        val marker = ProjectStorageLifecycle.markDeleted(filesDir, projectId)
        try {
            if (original.exists()) {
                check(original.renameTo(tombstone)) { "项目资料暂时无法移入删除区" }
            }
            Staged(original, tombstone, artifacts, marker, photos)
        } catch (error: Throwable) {
            marker.delete()
            throw error
        }
    }

    fun restore(staged: Staged?) {
        synchronized(ProjectStorageLifecycle.lock) {
            if (staged == null) return
            // A null staged is ignored. If the rename back fails, this throws before touching the
            // marker, so the marker stays for a later recovery pass.
            if (staged.tombstone.exists() && !staged.tombstone.renameTo(staged.original)) {
                error("项目索引保存失败，且项目资料恢复失败")
            }
            staged.deletionMarker?.let { marker ->
                check(!marker.exists() || marker.delete()) { "项目删除标记恢复失败" }
            }
        }
    }

    /**
     * For each live id that has a marker file, the tombstone is moved back and then the marker is
     * deleted. The marker goes last, so a failure keeps it for the next pass.
     */
    fun recoverUncommitted(filesDir: File, liveProjectIds: List<String>) = synchronized(ProjectStorageLifecycle.lock) {
        liveProjectIds.forEach { projectId ->
            val marker = ProjectStorageLifecycle.marker(filesDir, projectId)
            if (!marker.isFile) return@forEach
            val original = projectDirectory(filesDir, projectId)
            val parent = requireNotNull(original.parentFile)
            val tombstones = parent.listFiles().orEmpty()
                .filter { it.name.startsWith(".deleting-${original.name}-") }
            // With two tombstones it is unclear which one to restore, so this throws and stops the
            // whole pass, leaving later ids unprocessed.
            require(tombstones.size <= 1) { "项目删除暂存区存在多个版本，原件已保留，请先核实" }
            // The tombstone is renamed back only when original is absent, the tombstone is a
            // directory directly in parent, and its canonical path equals its normalized absolute
            // path. With no tombstone, only the marker is cleared.
            tombstones.singleOrNull()?.let { tombstone ->
                require(!original.exists() && tombstone.isDirectory &&
                    tombstone.canonicalFile.parentFile == parent.canonicalFile &&
                    tombstone.canonicalFile.toPath() == tombstone.absoluteFile.toPath().normalize()) {
                    "项目删除恢复存在目录冲突，原件已保留"
                }
                check(tombstone.renameTo(original)) { "未提交的项目删除恢复失败，原件已保留" }
            }
            check(marker.delete()) { "未提交的项目删除标记恢复失败" }
        }
    }

    fun finish(
        filesDir: File,
        exportsDir: File,
        pendingRoot: File,
        projectId: String,
        remainingProjectIds: List<String>,
        staged: Staged?,
    ) {
        // Files still named by any remaining project are kept, so only what staged recorded and
        // nobody else uses gets deleted. With staged null, only the folders derived from projectId
        // are cleaned.
        val remainingArtifacts = remainingProjectIds
            .flatMap { artifactNames(projectDirectory(filesDir, it)) }
            .toSet()
        val remainingPhotos = remainingProjectIds
            .flatMap { id -> photoUris(projectDirectory(filesDir, id)).mapNotNull { safePhoto(filesDir, it) } }
            .mapTo(mutableSetOf()) { it.path }
        // Photos go through safePhoto and are deduplicated by path, so one file listed twice is
        // deleted once.
        staged?.photoUris
            ?.mapNotNull { safePhoto(filesDir, it) }
            ?.distinctBy { it.path }
            ?.filterNot { it.path in remainingPhotos }
            ?.forEach { photo ->
                check(!photo.exists() || photo.delete()) { "项目照片清理失败" }
            }
        (staged?.artifactNames ?: emptySet()).filterNot(remainingArtifacts::contains).forEach { name ->
            val artifact = safeArtifact(exportsDir, name) ?: return@forEach
            check(!artifact.exists() || artifact.delete()) { "项目成果文件清理失败" }
        }
        // A parsed UUID prints in lowercase, so this folder is removed only for ids already in
        // lowercase UUID form. An uppercase UUID id fails here but passes the test at 120, which
        // lowercases projectId first.
        if (runCatching { UUID.fromString(projectId).toString() == projectId }.getOrDefault(false)) {
            val exports = exportsDir.canonicalFile
            val folder = File(exports, projectId).canonicalFile
            require(folder.parentFile == exports &&
                folder.toPath() == File(exports, projectId).absoluteFile.toPath().normalize()) {
                "项目成果目录不安全"
            }
            // Refuses the whole clean-up if any entry under the folder resolves elsewhere.
            require(folder.walkTopDown().all { child -> child.canonicalFile.toPath() == child.absoluteFile.toPath().normalize() }) {
                "项目成果包含外部链接，已停止清理"
            }
            check(!folder.exists() || folder.deleteRecursively()) { "项目成果目录清理失败" }
        }
        staged?.tombstone?.let { tombstone ->
            require(tombstone.canonicalFile.parentFile == staged.original.canonicalFile.parentFile &&
                tombstone.name.startsWith(".deleting-")) { "项目删除暂存目录不安全" }
            removeTreeIfPresent(tombstone, "项目资料")
        }
        // The folder name is the 64-character hex SHA-256 of the id, so any id maps to a single
        // flat name under pendingRoot.
        val pending = File(pendingRoot.canonicalFile, sha256(projectId))
        require(pending.canonicalFile.parentFile == pendingRoot.canonicalFile) { "项目待传目录不安全" }
        removeTreeIfPresent(pending, "项目待传资料")
        if (runCatching { UUID.fromString(projectId).toString() == projectId.lowercase(Locale.ROOT) }.getOrDefault(false)) {
            val overlay = File(filesDir, "project-runtime-overlays-v2/$projectId")
            val root = File(filesDir, "project-runtime-overlays-v2").canonicalFile
            require(overlay.canonicalFile.parentFile == root) { "项目配置目录不安全" }
            removeTreeIfPresent(overlay, "项目配置")
        }
    }

    // Refuses to delete a tree that contains links leading outside of it.
    private fun removeTreeIfPresent(target: File, label: String) {
        if (!target.exists()) return
        require(target.walkTopDown().all { child -> child.canonicalFile.toPath() == child.absoluteFile.toPath().normalize() }) {
            "$label 包含外部链接，已停止清理"
        }
        // deleteRecursively can remove part of the tree and still return false, so a failure here
        // may leave the tree partly deleted.
        check(target.deleteRecursively()) { "$label 清理失败" }
    }

    /**
     * Ids are sanitized first, so "a/b" becomes "a_b". An id of ".." resolves to filesDir itself,
     * so its parent is not projectsRoot and it is rejected.
     */
    fun projectDirectory(filesDir: File, projectId: String): File {
        val projectsRoot = File(filesDir, "projects").canonicalFile
        val directory = File(projectsRoot, sanitize(projectId)).canonicalFile
        require(directory.parentFile == projectsRoot) { "项目资料目录不安全" }
        return directory
    }

    /**
     * Scans every model.json at any depth. An unreadable or invalid file contributes nothing
     * instead of failing the scan.
     */
    fun artifactNames(projectDirectory: File): Set<String> {
        if (!projectDirectory.isDirectory) return emptySet()
        return projectDirectory.walkTopDown()
            .filter { it.isFile && it.name == "model.json" }
            .flatMap { model ->
                runCatching {
                    val json = JSONObject(model.readText())
                    artifactNames(json)
                }.getOrDefault(emptySet()).asSequence()
            }
            .toSet()
    }

    private fun artifactNames(project: JSONObject): Set<String> {
        return buildSet {
            addRecord(project.optJSONObject("resultArtifact"))
            val history = project.optJSONArray("resultVersions")
            for (index in 0 until (history?.length() ?: 0)) {
                addRecord(history?.optJSONObject(index))
            }
        }
    }

    /**
     * Collects four filename fields and the keys of pageFiles. A fileName ending in "-成果图.dxf"
     * also adds its companion name, so "A-成果图.dxf" adds "A-生成记录.json".
     */
    private fun MutableSet<String>.addRecord(record: JSONObject?) {
        record ?: return
        listOf("fileName", "modelFileName", "handDraftFileName", "diagnosticFileName").forEach { field ->
            val value = record.optString(field)
            if (value.isNotBlank()) add(value)
        }
        record.optJSONObject("pageFiles")?.keys()?.forEach(::add)
        record.optString("fileName")
            .takeIf { it.endsWith("-成果图.dxf") }
            ?.removeSuffix("-成果图.dxf")
            ?.let { add("$it-生成记录.json") }
    }

    private fun safeArtifact(exportsDir: File, name: String): File? {
        // Names containing a path separator are rejected, because File(name).name then differs
        // from name.
        if (name.isBlank() || File(name).name != name) return null
        val root = exportsDir.canonicalFile
        return File(root, name).canonicalFile.takeIf { it.parentFile == root }
    }

    /**
     * Unlike artifactNames, a model.json that fails to parse throws here instead of being skipped.
     */
    private fun photoUris(projectDirectory: File): Set<String> {
        if (!projectDirectory.isDirectory) return emptySet()
        return projectDirectory.walkTopDown()
            .filter { it.isFile && it.name == "model.json" }
            .flatMap { model ->
                val photos = JSONObject(model.readText()).optJSONArray("photos")
                (0 until (photos?.length() ?: 0)).mapNotNull { index ->
                    photos?.optJSONObject(index)?.optString("uri")?.takeIf(String::isNotBlank)
                }
            }.toSet()
    }

    /**
     * Returns only file: URIs whose canonical file sits directly in survey-photos and whose own
     * path is not a symbolic link. Any parse failure, including one from the require, yields null.
     */
    private fun safePhoto(filesDir: File, uri: String): File? = runCatching {
        val parsed = URI(uri)
        if (parsed.scheme != "file") return@runCatching null
        val root = File(filesDir, "survey-photos").canonicalFile
        require(root.parentFile == filesDir.canonicalFile)
        val rawPath = File(parsed)
        val canonical = rawPath.canonicalFile
        if (canonical.parentFile != root || Files.isSymbolicLink(rawPath.toPath())) return@runCatching null
        canonical
    }.getOrNull()

    /**
     * Replaces reserved path characters with underscores, keeps at most 80 characters and falls
     * back to a default name when the result is blank.
     */
    private fun sanitize(value: String): String =
        value.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80).ifBlank { "新项目" }

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
