/*
 * Deletes a house's survey data in two phases. stage renames the house directory to a
 * .deleting-house- tombstone in the project directory, and restore renames it back. finish removes
 * the tombstone together with the export files, survey artifact directory and photos that no live
 * house model still references. After a stop, recoverInterrupted runs under
 * ProjectStorageLifecycle.lock and, based on the record tombstone and the project.json index,
 * either finishes or restores each leftover tombstone. Paths are built through houseDirectory or
 * checked against their canonical parents before any rename or delete.
 */
package com.selterio.anyfield.propertysurvey.data

import java.io.File
import java.net.URI
import java.util.UUID
import org.json.JSONObject

internal object HouseDeletionStorage {
    /**
     * Pairs the house's live path with its tombstone path and the parsed model.json, which finish
     * reads to find what to clean up.
     */
    data class Staged(val original: File, val tombstone: File, val model: JSONObject)

    /**
     * Canonicalizes each level of filesDir/projects/<project>/houses/<house> and requires it to
     * sit directly in the previous level, so a link or a segment that resolves elsewhere throws
     * IllegalArgumentException.
     */
    fun houseDirectory(filesDir: File, projectId: String, houseId: String): File {
        val projectsDir = File(filesDir, "projects").canonicalFile
        val projectDir = File(projectsDir, safeSegment(projectId)).canonicalFile
        require(projectDir.parentFile == projectsDir) { "项目目录不安全" }
        val housesDir = File(projectDir, "houses").canonicalFile
        require(housesDir.parentFile == projectDir) { "房屋目录不安全" }
        val houseDir = File(housesDir, safeSegment(houseId)).canonicalFile
        require(houseDir.parentFile == housesDir) { "房屋目录不安全" }
        return houseDir
    }

    /**
     * Requires an existing house whose model.json has a matching houseId, then moves the whole
     * directory to a fresh UUID name; the returned Staged must later go to finish or restore.
     */
    fun stage(filesDir: File, projectId: String, houseId: String): Staged {
        val houseDir = houseDirectory(filesDir, projectId, houseId)
        require(houseDir.isDirectory && File(houseDir, "model.json").isFile) { "房屋已不存在" }
        val model = JSONObject(File(houseDir, "model.json").readText())
        require(model.getString("houseId") == houseId) { "对象编号与资料不一致" }
        // Two parents up from the house directory is the project directory, so the tombstone lands
        // beside houses/, which is where recoverInterrupted scans.
        val housesDir = requireNotNull(houseDir.parentFile?.parentFile)
        val tombstone = File(housesDir, ".deleting-house-${UUID.randomUUID()}").canonicalFile
        require(tombstone.parentFile == housesDir) { "删除目录不安全" }
        // renameTo reports failure as false rather than throwing, so check turns a failed move
        // into IllegalStateException and leaves the house in place.
        check(houseDir.renameTo(tombstone)) { "房屋资料暂时无法移入删除区" }
        return Staged(houseDir, tombstone, model)
    }

    fun restore(staged: Staged) {
        // A false result from renameTo becomes IllegalStateException, and the tombstone stays
        // where it is.
        check(staged.tombstone.renameTo(staged.original)) { "房屋索引保存失败，资料恢复失败" }
    }

    // Finishes house deletions that were committed before the process stopped and moves
    // uncommitted ones back into place. Returns the finished (houseId, surveyRecordId) pairs.
    fun recoverInterrupted(
        filesDir: File,
        exportsDir: File,
        projectId: String
    ): List<Pair<String, String>> = synchronized(ProjectStorageLifecycle.lock) {
        // Resolving any valid house id and taking its grandparent gives the canonical project
        // directory that holds the tombstones.
        val projectsDir = houseDirectory(filesDir, projectId, "recovery-probe").parentFile!!.parentFile!!.canonicalFile
        // map is eager, so every tombstone is checked (real directory, not a link, same projectId)
        // before any is finished or restored; one bad entry aborts recovery with nothing moved.
        val staged = projectsDir.listFiles().orEmpty()
            .filter { it.name.startsWith(".deleting-house-") }
            .map { tombstone ->
                require(tombstone.isDirectory &&
                    tombstone.canonicalFile.parentFile == projectsDir &&
                    tombstone.canonicalFile.toPath() == tombstone.absoluteFile.toPath().normalize()) {
                    "房屋删除恢复目录不安全，原件已保留"
                }
                val model = JSONObject(File(tombstone, "model.json").readText())
                require(model.getString("projectId") == projectId) {
                    "房屋删除恢复项目身份不一致，原件已保留"
                }
                tombstone to model
            }
        // Two tombstones with one surveyRecordId would share the same record tombstone path, so
        // recovery refuses to continue.
        require(staged.map { it.second.getString("surveyRecordId") }.distinct().size == staged.size) {
            "房屋删除恢复存在重复对象，原件已保留"
        }
        staged.mapNotNull { (tombstone, model) ->
            val houseId = model.getString("houseId")
            val surveyRecordId = model.getString("surveyRecordId")
            // Allows 36 to 80 lowercase letters, digits or hyphens (a 36-character UUID fits), so
            // the id can serve as a path segment below.
            require(surveyRecordId.matches(Regex("[a-z0-9-]{36,80}"))) { "房屋删除恢复对象标识无效" }
            val recordTombstone = File(projectsDir, ".deleted-records/$surveyRecordId")
            val houseDir = houseDirectory(filesDir, projectId, houseId)
            val targetModelFile = File(houseDir, "model.json").takeIf { it.isFile }
            val targetSurveyId = targetModelFile?.let { file ->
                JSONObject(file.readText()).getString("surveyRecordId")
            }
            // Committed: the record tombstone exists and the house is gone from the project
            // index or its directory now belongs to another survey record.
            val committed = if (recordTombstone.isFile) {
                // If the index is missing or belongs to another project, this throws instead of
                // guessing, and the tombstone is kept.
                val projectFile = File(projectsDir, "project.json")
                require(projectFile.isFile) { "房屋删除提交依据缺失，暂存原件已保留" }
                val project = JSONObject(projectFile.readText())
                require(project.getString("id") == projectId) { "房屋删除提交项目身份不一致，原件已保留" }
                val houseIds = project.getJSONArray("houses")
                val indexContainsTarget = (0 until houseIds.length()).any {
                    houseIds.getString(it) == houseId
                }
                // && binds before ||. For example, with index [h1,h2], h3 is committed; if h3 is
                // still listed, it counts as committed only when houses/h3 holds a model for a
                // different survey record.
                !indexContainsTarget || targetSurveyId != null && targetSurveyId != surveyRecordId
            } else {
                false
            }
            if (committed) {
                finish(filesDir, exportsDir, Staged(houseDir, tombstone, model))
                houseId to surveyRecordId
            } else {
                // Uncommitted delete: move the house back and drop its record tombstone.
                val original = houseDir
                // A directory already at the house path means the id is in use again, so recovery
                // throws instead of renaming over it.
                require(!original.exists()) { "房屋删除恢复存在编号目录冲突，原件已保留" }
                restore(Staged(original, tombstone, model))
                // A failed delete here throws even though the house has already been moved back.
                check(!recordTombstone.exists() || recordTombstone.delete()) { "未提交的房屋删除标记恢复失败" }
                null
            }
        }
    }

    /**
     * Because the house directory has already been renamed away, the staged model is absent from
     * liveModels, and only names that another house in any project still uses survive. Exports and
     * photos are removed before the tombstone, so if any step throws, the tombstone stays for
     * recoverInterrupted to find again.
     */
    fun finish(filesDir: File, exportsDir: File, staged: Staged) {
        val liveProjects = File(filesDir, "projects").listFiles().orEmpty().filter(File::isDirectory)
        val liveModels = liveProjects.flatMap { project ->
            File(project, "houses").listFiles().orEmpty().map { File(it, "model.json") }
        }.filter(File::isFile).map { JSONObject(it.readText()) }
        val retainedArtifacts = liveModels.flatMapTo(mutableSetOf(), ::artifactNames)
        artifactNames(staged.model).filterNot(retainedArtifacts::contains).forEach { name ->
            val file = safeChild(exportsDir, name)
            if (file?.exists() == true) check(file.delete()) { "房屋成果文件清理失败" }
        }
        // Remove the survey record's artifact directory unless a live model still uses it.
        val staleProjectId = staged.original.parentFile!!.parentFile!!.name
        val staleSurveyId = staged.model.getString("surveyRecordId")
        // If ArtifactStorage rejects the scope, it becomes null and the directory removal is
        // skipped.
        val staleScope = runCatching {
            ArtifactStorage.scope(staleProjectId, staleSurveyId, "11111111-1111-1111-1111-111111111111")
        }.getOrNull()
        // The directory is kept if a live model has the same project and survey ids, or if a
        // retained artifact name lies under projectId/surveyId/.
        val staleScopeIsOwnedElsewhere = liveModels.any { model ->
            model.optString("projectId") == staleProjectId && model.optString("surveyRecordId") == staleSurveyId
        } || retainedArtifacts.any { name -> name.startsWith("$staleProjectId/$staleSurveyId/") }
        if (staleScope != null && !staleScopeIsOwnedElsewhere) {
            // Resolving a reference inside the scope and climbing two parents gives the survey
            // directory; both of its names are checked before anything is deleted.
            val scopeDirectory = requireNotNull(
                ArtifactStorage.resolve(
                    exportsDir,
                    staleProjectId,
                    ArtifactStorage.reference(staleScope, "probe")
                ).parentFile
            )
            val surveyDirectory = requireNotNull(scopeDirectory.parentFile)
            require(surveyDirectory.name == staleSurveyId &&
                requireNotNull(surveyDirectory.parentFile).name == staleProjectId) {
                "房屋成果目录身份不一致"
            }
            // An entry whose canonical path differs from its normalized path is a link, and
            // finding one stops the cleanup before deleteRecursively runs.
            surveyDirectory.walkTopDown().forEach { child ->
                require(child.canonicalFile.toPath() == child.absoluteFile.toPath().normalize()) {
                    "房屋成果包含外部链接，已停止清理"
                }
            }
            check(!surveyDirectory.exists() || surveyDirectory.deleteRecursively()) { "房屋成果目录清理失败" }
        }
        val retainedPhotos = liveModels.flatMapTo(mutableSetOf(), ::photoUris)
        val photoRoot = File(filesDir, "survey-photos").canonicalFile
        photoUris(staged.model).filterNot(retainedPhotos::contains).forEach { uri ->
            val file = runCatching {
                // Only file: URIs count; a malformed URI, or one that File rejects, becomes null,
                // and only files directly in survey-photos are deleted.
                URI(uri).takeIf { it.scheme == "file" }?.let(::File)?.canonicalFile
            }.getOrNull()
            if (file != null && file.parentFile == photoRoot && file.exists()) {
                check(file.delete()) { "房屋照片清理失败" }
            }
        }
        val expectedRoot = staged.original.parentFile!!.parentFile!!.canonicalFile
        val actualTombstone = staged.tombstone.canonicalFile
        require(actualTombstone.parentFile == expectedRoot &&
            actualTombstone.name.startsWith(".deleting-house-")
        ) { "删除目录不安全" }
        // Unlike the artifact walk, links are allowed here as long as they resolve inside the
        // tombstone.
        actualTombstone.walkTopDown().forEach { child ->
            val canonical = child.canonicalFile
            require(canonical.toPath().startsWith(actualTombstone.toPath())) {
                "房屋资料包含外部链接，已停止清理"
            }
        }
        check(actualTombstone.deleteRecursively()) { "房屋资料清理失败" }
    }

    /**
     * Chooses the selection after a delete: the active house if it remains, otherwise the id that
     * followed the deleted one, otherwise the last remaining id. For example, [a,b,c] deleting an
     * active b gives c, deleting c gives b, and deleting the only house gives null.
     */
    fun nextHouseId(houseIds: List<String>, deleted: String, active: String?): String? {
        val remaining = houseIds.filterNot { it == deleted }
        return when {
            active != deleted && active in remaining -> active
            else -> remaining.getOrNull(houseIds.indexOf(deleted).coerceAtLeast(0)) ?: remaining.lastOrNull()
        }
    }

    /**
     * Replaces Windows-reserved characters with _, so 'a/b' becomes 'a_b', and caps the result at
     * 80 characters; blank, '.' and '..' are rejected because they do not name a child directory.
     */
    private fun safeSegment(value: String): String {
        val safe = value.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80)
        require(safe.isNotBlank() && safe != "." && safe != "..") { "资料编号不安全" }
        return safe
    }

    private fun safeChild(root: File, name: String): File? {
        // File(name).name differs from name when it contains '/', so together with the backslash
        // test only single-segment names get through.
        if (name.isBlank() || File(name).name != name || name.contains('\\')) return null
        val canonicalRoot = root.canonicalFile
        val file = File(canonicalRoot, name).canonicalFile
        return file.takeIf { it.parentFile == canonicalRoot && !it.isDirectory }
    }

    /**
     * Collects export names from resultArtifact and from each resultVersions entry: four named
     * fields, the keys of pageFiles, and the companion log of a DXF result, so 'A-成果图.dxf' also
     * adds 'A-生成记录.json'.
     */
    private fun artifactNames(model: JSONObject): Set<String> {
        val result = linkedSetOf<String>()
        fun add(record: JSONObject?) {
            record ?: return
            listOf("fileName", "modelFileName", "handDraftFileName", "diagnosticFileName").forEach { key ->
                record.optString(key).takeIf(String::isNotBlank)?.let(result::add)
            }
            record.optJSONObject("pageFiles")?.keys()?.forEach { result += it }
            (record.optString("fileName").takeIf { it.endsWith("-成果图.dxf") }?.removeSuffix("-成果图.dxf")?.plus("-生成记录.json"))
                ?.let(result::add)
        }
        add(model.optJSONObject("resultArtifact"))
        val versions = model.optJSONArray("resultVersions")
        if (versions != null) repeat(versions.length()) { index -> add(versions.optJSONObject(index)) }
        return result
    }

    private fun photoUris(model: JSONObject): Set<String> {
        val result = linkedSetOf<String>()
        val photos = model.optJSONArray("photos")
        // getJSONObject and getString throw JSONException when an entry or its uri is missing,
        // which aborts finish.
        if (photos != null) repeat(photos.length()) { index -> result += photos.getJSONObject(index).getString("uri") }
        return result
    }
}
