/*
 * Keeps, per account, a local index of joined collection projects and a verified package directory
 * for each, fetching project rows and templates through CollectionTransport. join, refresh and
 * prepareGrid26Target all lead to install, which stages assets in a pending directory, validates
 * them, moves the package into place and rewrites projects.json through atomicIndex. joined,
 * current and select read that index back through read, which re-checks every stored asset.
 * requireCurrent is called between network and disk steps, so anything it throws stops the
 * operation before the next write.
 */
package com.selterio.anyfield.mapgocollection

import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

internal class CollectionRepository(
    private val root: File,
    private val accountId: String,
    private val transport: CollectionTransport,
    private val requireCurrent: () -> Unit
) {
    companion object {
        private val indexLocks = ConcurrentHashMap<String, Any>()

        private const val GRID_26_SOURCE_PROJECT_ID =
            "70b8aafb2bdebf725c1fdbffe15e6a915e6f88a207303b5a4cd4d1ad7b0c4ffc"
        private const val GRID_26_TARGET_PROJECT_ID =
            "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea"
    }

    /**
     * Each account gets its own subdirectory, named by CollectionRules.sha256 over the UTF-8 bytes
     * of the account id rather than by the id itself.
     */
    private val accountRoot: File
        get() = File(root, CollectionRules.sha256(accountId.toByteArray(Charsets.UTF_8)))

    private val index: File
        get() = File(accountRoot, "projects.json")

    private val indexLock: Any
        get() = indexLocks.getOrPut(index.absolutePath) { Any() }

    private fun saved(): JSONObject {
        // With no projects.json yet, an empty state with a blank currentId is returned, so callers
        // can always read both keys.
        return if (index.isFile) {
            JSONObject(index.readText())
        } else {
            JSONObject().put("currentId", "").put("projects", JSONArray())
        }
    }

    @Synchronized
    fun joined(): List<CollectionProject> {
        requireCurrent()
        val values = saved().getJSONArray("projects")
        // read validates every asset on disk, so one damaged package makes the whole call throw.
        val projects = (0 until values.length()).map { read(values.getJSONObject(it)) }
        // The source project is hidden once the grid 26 switch has completed.
        return projects.filterNot { project ->
            project.id == GRID_26_SOURCE_PROJECT_ID &&
                Grid26Once.completed(root.parentFile!!, accountId)
        }
    }

    @Synchronized
    fun current(): CollectionProject? {
        val projects = joined()
        val currentId = saved().getString("currentId")
        // Once the grid 26 switch has completed, a stored selection of the source project is
        // redirected to the target project; this gives null rather than falling back if the target
        // is not joined.
        if (currentId == GRID_26_SOURCE_PROJECT_ID &&
            Grid26Once.completed(root.parentFile!!, accountId)
        ) {
            return projects.firstOrNull { it.id == GRID_26_TARGET_PROJECT_ID }
        }
        // Falls back to the first joined project when currentId is blank or names a project no
        // longer listed, and gives null only when nothing is joined.
        return projects.firstOrNull { it.id == currentId } ?: projects.firstOrNull()
    }

    @Synchronized
    fun select(project: CollectionProject): CollectionProject {
        requireCurrent()
        // The project is looked up again by id, so only a stored, readable project can be
        // selected, and the returned value is the freshly read one, not the argument.
        val selected = joined().firstOrNull { it.id == project.id }
            ?: throw IllegalStateException("项目尚未加入，请输入加入码。")
        synchronized(indexLock) {
            atomicIndex(saved().put("currentId", selected.id))
        }
        return selected
    }

    @Synchronized
    fun join(code: String): CollectionProject {
        // The code passes through CollectionRules.joinCode first, and its result, not the raw
        // input, is what gets sent.
        val value = CollectionRules.joinCode(code)
        requireCurrent()
        val response = transport.request(
            "/api/v1/mapgo/invitations/redeem",
            JSONObject().put("code", value)
        )
        requireCurrent()
        val project = response.getJSONObject("project")
        val rawTemplate = response.getJSONObject("template")
        // The redeem response carries both the project row and its template, so no second fetch is
        // needed; the joined project also becomes current.
        return install(project, rawTemplate, select = true)
    }

    @Synchronized
    fun refresh(project: CollectionProject): CollectionProject {
        return refresh(project, automatic = false)
    }

    @Synchronized
    fun refreshIfChanged(project: CollectionProject): CollectionProject {
        return refresh(project, automatic = true)
    }

    internal fun prepareGrid26Target(): CollectionProject {
        requireCurrent()
        // singleOrNull needs exactly one server row for the target, so a duplicate row fails the
        // same way as a missing one.
        val row = jsonRows(
            transport.request("/api/v1/mapgo/projects").getJSONArray("projects")
        ).singleOrNull { it.getString("projectId") == GRID_26_TARGET_PROJECT_ID }
            ?: throw IllegalStateException(
                "尚未加入1–14网格，本机资料已保留，请联系项目负责人。"
            )
        requireCurrent()
        val role = row.getString("role")
        require(role.isNotBlank()) { "项目权限未能核对，请联系项目负责人。" }
        val raw = transport.request(
            "/api/v1/mapgo/templates/${row.getString("templateId")}/latest"
        )
        requireCurrent()
        // The target is installed without changing the current selection.
        return install(row, raw, select = false)
    }

    private fun refresh(
        project: CollectionProject,
        automatic: Boolean
    ): CollectionProject {
        requireCurrent()
        val values = transport.request("/api/v1/mapgo/projects")
            .getJSONArray("projects")
        val rows = (0 until values.length()).map { values.getJSONObject(it) }
        val row = rows.firstOrNull { it.getString("projectId") == project.id }
            ?: run {
                // A project missing from the server list is treated as left: its field tasks are
                // cleared through CollectionFieldTasks.clearProject before the error is raised.
                CollectionFieldTasks.clearProject(root.parentFile!!, accountId, project.id)
                throw IllegalStateException("你已不在该项目中，请联系项目管理员。")
            }
        requireCurrent()
        // For automatic refreshes, a stored copy whose template id, version, name and role all
        // match the server row is returned without downloading; a stored copy that fails to read
        // counts as absent and forces the full path.
        if (automatic) {
            val current = jsonRows(saved().getJSONArray("projects"))
                .firstOrNull { it.getString("projectId") == project.id }
                ?.let { item -> runCatching { read(item) }.getOrNull() }
            requireCurrent()
            if (current != null &&
                current.templateId == row.getString("templateId") &&
                current.version == row.getInt("templateVersion") &&
                current.name == row.getString("name") &&
                current.role == row.getString("role")
            ) {
                return current
            }
        }
        val raw = transport.request(
            "/api/v1/mapgo/templates/${row.getString("templateId")}/latest"
        )
        requireCurrent()
        val latest = CollectionTemplateValidator.manifest(raw, row.getString("templateId"))
        // The row's version must equal the fetched template's version; for example a row at 5
        // while the latest template still reports 4 fails as a publish in progress.
        require(row.getInt("templateVersion") == latest.version) {
            "项目配置正在更新，请稍后重试。"
        }
        if (automatic) {
            // The index is checked again after the download, since another call may have installed
            // the same version meanwhile; here an unreadable stored copy throws instead of being
            // skipped, and with no stored copy the argument is compared.
            val current = jsonRows(saved().getJSONArray("projects"))
                .firstOrNull { it.getString("projectId") == project.id }
                ?.let(::read)
                ?: project
            if (current.templateId == latest.id &&
                current.version == latest.version &&
                current.name == row.getString("name") &&
                current.role == row.getString("role")
            ) {
                return current
            }
        }
        // Manual refreshes also make the project current; automatic ones leave the selection
        // alone.
        return install(row, raw, select = !automatic)
    }

    private fun install(
        row: JSONObject,
        rawTemplate: JSONObject,
        select: Boolean
    ): CollectionProject {
        val projectId = row.getString("projectId")
        val name = row.getString("name")
        val templateId = row.getString("templateId")
        // Project ids must be exactly 64 lowercase hex characters, and names 1 to 200 characters
        // and not blank.
        require(
            projectId.matches(Regex("[0-9a-f]{64}")) &&
                name.isNotBlank() && name.length <= 200
        ) {
            "项目配置有误，请联系项目管理员。"
        }
        val template = CollectionTemplateValidator.manifest(rawTemplate, templateId)
        require(row.getInt("templateVersion") == template.version) {
            "项目配置正在更新，请稍后重试。"
        }
        requireCurrent()
        val oldState = jsonRows(saved().getJSONArray("projects"))
            .firstOrNull { it.getString("projectId") == projectId }
            ?.let(::read)
        val oldRoot = oldState?.let { File(accountRoot, it.packageName) }
        // Assets of the previous package are reused only when the template id is unchanged;
        // otherwise every asset is downloaded.
        val oldAssets = if (oldState?.templateId == template.id) {
            CollectionTemplateValidator.manifest(
                JSONObject(File(oldRoot, "template.json").readText()),
                template.id
            ).assets
        } else {
            emptyList()
        }
        accountRoot.mkdirs()
        val pending = File(accountRoot, ".pending-${UUID.randomUUID()}")
        pending.mkdirs()
        val packageName = "package-${UUID.randomUUID()}"
        val finalRoot = File(accountRoot, packageName)
        var published = false
        try {
            val assets = template.assets.mapIndexed { index, asset ->
                requireCurrent()
                // An old asset is reused when role, size and sha all match; its file is found by
                // its position in the old manifest, since packages store assets as index.bin.
                val reused = oldAssets.indexOfFirst {
                    it.role == asset.role && it.size == asset.size && it.sha == asset.sha
                }
                val bytes = if (reused >= 0) {
                    File(oldRoot, "$reused.bin").readBytes()
                } else {
                    transport.download(asset)
                }
                // Reused bytes go through the same CollectionTemplateValidator.bytes check as
                // downloaded ones.
                CollectionTemplateValidator.bytes(asset, bytes)
                File(pending, "$index.bin").writeBytes(bytes)
                asset to File(pending, "$index.bin")
            }
            // single requires exactly one asset per configuration role; none or two makes install
            // throw.
            val appBytes = assets.single { it.first.role == "appConfiguration" }.second.readBytes()
            val photoBytes = assets.single { it.first.role == "photoConfiguration" }.second.readBytes()
            val configuration = CollectionTemplateValidator.configuration(appBytes, photoBytes)
            // A project installed before must have its new configuration pass requireRetained
            // against the old one.
            oldState?.let {
                CollectionTemplateValidator.requireRetained(
                    it.configuration,
                    configuration
                )
            }
            // Both configuration files must match, per sameJson, the JSON embedded in the template
            // response.
            require(
                CollectionTemplateValidator.sameJson(
                    JSONObject(String(appBytes, Charsets.UTF_8)),
                    rawTemplate.getJSONObject("appConfiguration")
                ) && CollectionTemplateValidator.sameJson(
                    JSONObject(String(photoBytes, Charsets.UTF_8)),
                    rawTemplate.getJSONObject("photoConfiguration")
                )
            ) { "项目配置与文件不一致，请联系管理员重新发布。" }
            File(pending, "template.json").writeText(rawTemplate.toString())
            synchronized(indexLock) {
                val state = saved()
                val oldRows = jsonRows(state.getJSONArray("projects"))
                val oldRow = oldRows.firstOrNull {
                    it.getString("projectId") == projectId
                }
                // An existing project keeps its directory; a new one gets
                // CollectionRules.directoryName(name), and if another row already uses that name
                // the first eight id characters are appended, so an id starting 0123abcd gives
                // base_0123abcd.
                val directory = oldRow?.getString("directory") ?: run {
                    val base = CollectionRules.directoryName(name)
                    if (
                        oldRows.any { it.getString("directory") == base }
                    ) {
                        "${base}_${projectId.take(8)}"
                    } else {
                        base
                    }
                }
                val item = JSONObject()
                    .put("accountId", accountId)
                    .put("projectId", projectId)
                    .put("name", name)
                    .put("directory", directory)
                    .put("templateId", template.id)
                    .put("templateVersion", template.version)
                    .put("role", row.getString("role"))
                    .put("package", packageName)
                val replacement = JSONArray()
                // The old row is dropped and the new one appended, so a reinstalled project moves
                // to the end of the list.
                oldRows.filterNot { it.getString("projectId") == projectId }
                    .forEach(replacement::put)
                replacement.put(item)
                state.put("projects", replacement)
                if (select) state.put("currentId", projectId)
                requireCurrent()
                // The package is moved into place before the index is rewritten, so the index
                // never names a package absent from disk.
                Files.move(
                    pending.toPath(),
                    finalRoot.toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE
                )
                atomicIndex(state)
                published = true
                    return CollectionProject(
                        accountId,
                        projectId,
                        name,
                        directory,
                        template.id,
                        template.version,
                        item.getString("role"),
                        packageName,
                        configuration
                    )
            }
        } finally {
            // The pending directory is always removed; the new package is removed only when the
            // index was not written, leaving the previous package and index untouched.
            pending.deleteRecursively()
            if (!published) {
                finalRoot.deleteRecursively()
            }
        }
    }

    /**
     * The full state goes to a uniquely named temp file that is fsynced, then atomically replaces
     * projects.json, so readers see either the old or the new index.
     */
    private fun atomicIndex(state: JSONObject) {
        requireCurrent()
        accountRoot.mkdirs()
        // Any collaboration key is stripped from each row before writing, which also changes the
        // caller's state object.
        jsonRows(state.getJSONArray("projects")).forEach {
            it.remove("collaboration")
        }
        val pending = File(accountRoot, "projects-${UUID.randomUUID()}.pending")
        try {
            pending.outputStream().use { stream ->
                stream.write(state.toString().toByteArray(Charsets.UTF_8))
                stream.fd.sync()
            }
            requireCurrent()
            Files.move(
                pending.toPath(),
                index.toPath(),
                java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING
            )
        } finally {
            // After a successful move the temp path no longer exists, so this delete only matters
            // on failure.
            pending.delete()
        }
    }

    private fun read(row: JSONObject): CollectionProject {
        // Rows of another account, or whose package is not "package-" plus 36 hex or dash
        // characters (the shape install builds from a UUID), are rejected.
        require(
            row.getString("accountId") == accountId &&
                row.getString("package").matches(Regex("package-[0-9a-f-]{36}"))
        ) { "项目资料无法读取，请保留资料并联系管理员。" }
        val rootPackage = File(accountRoot, row.getString("package"))
        val template = CollectionTemplateValidator.manifest(
            JSONObject(File(rootPackage, "template.json").readText()),
            row.getString("templateId")
        )
        // The stored template must still report the version recorded in the index row.
        require(template.version == row.getInt("templateVersion"))
        // Every asset is re-validated on each read, so joined and current read all package files
        // every time.
        template.assets.forEachIndexed { index, asset ->
            CollectionTemplateValidator.bytes(asset, File(rootPackage, "$index.bin").readBytes())
        }
        return CollectionProject(
            accountId = accountId,
            id = row.getString("projectId"),
            name = row.getString("name"),
            directory = row.getString("directory"),
            templateId = template.id,
            version = template.version,
            role = row.getString("role"),
            packageName = rootPackage.name,
            configuration = CollectionTemplateValidator.configuration(
                readAssetBytes(rootPackage, template, "appConfiguration"),
                readAssetBytes(rootPackage, template, "photoConfiguration")
            )
        )
    }

    private fun readAssetBytes(
        rootPackage: File,
        template: CollectionTemplate,
        role: String
    ): ByteArray {
        // The first asset with the given role is taken; install already required exactly one per
        // configuration role.
        val index = template.assets.indexOfFirst { it.role == role }
        return File(rootPackage, "$index.bin").readBytes()
    }
}
