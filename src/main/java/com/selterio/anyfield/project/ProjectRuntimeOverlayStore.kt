/*
 * Keeps a per-project runtime overlay on disk and refreshes it from the server, together with an
 * optional frame reference file it names. Files live under the app's files directory as
 * <projectId>/manifest.json, the verified <sha256>.json content, and <sha256>.dxf for the frame.
 * read trusts a cached overlay only after the manifest and content checks pass again. refresh
 * fetches the manifest and downloads content only when the revision moves forward. It re-checks
 * project and session under the shared lock before each write, so a stale or concurrent refresh
 * cannot roll the stored revision back.
 */
package com.selterio.anyfield.project

import android.content.Context
import android.util.AtomicFile
import android.util.Log

import com.selterio.anyfield.AccountSession
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.propertysurvey.data.ProjectDictionaryOverlay
import com.selterio.anyfield.telemetry.TelemetryQueue
import com.selterio.anyfield.template.SurveyTemplate
import com.selterio.anyfield.template.TemplateDigest

import java.io.File
import java.security.MessageDigest
import java.util.UUID

import org.json.JSONObject

class ProjectRuntimeOverlayStore(context: Context) {
    private val app = context.applicationContext
    private val root = File(app.filesDir, "project-runtime-overlays-v2")

    /**
     * Any missing file, parse error or failed check makes this return null instead of throwing.
     * Frame assets are attached only if a matching .dxf is already cached.
     */
    fun read(project: SurveyProject, template: SurveyTemplate): CachedRuntimeOverlay? = synchronized(lock) {
        runCatching {
            val manifest = JSONObject(index(project.id).readText(Charsets.UTF_8))
            manifest.validateIdentity(project, template)
            val file = File(index(project.id).parentFile, manifest.getString("sha256") + ".json")
            val overlay = manifest.verify(file.readBytes(), project, template)
            overlay.copy(frameAssets = cachedFrameAssets(project, overlay.content))
        }.getOrNull()
    }

    /**
     * Runs refresh on a daemon thread and swallows its failures. onUpdated is called on that
     * thread only when a new revision was stored.
     */
    fun refreshAsync(project: SurveyProject, template: SurveyTemplate, onUpdated: (Int) -> Unit = {}) {
        val cloudId = project.cloudProjectId
        if (cloudId.isNullOrBlank() || !template.usesObjectWorkspace) return
        Thread {
            val revision = runCatching { refresh(project, template) }.getOrNull() ?: return@Thread
            onUpdated(revision)
        }.apply { isDaemon = true; name = "AnyField-project-runtime" }.start()
    }

    fun refresh(project: SurveyProject, template: SurveyTemplate): Int? {
        val sessionClient = AnyWebClient(app)
        val base = sessionClient.captureSession()
        // The project must be bound to the signed-in account; otherwise nothing is fetched.
        if (base.accountId.isBlank() || base.accessToken.isBlank() || project.localAccountBinding != base.accountId) return null
        val client = AnyWebClient(app, base)
        val cloudId = requireNotNull(project.cloudProjectId)
        val manifest = client.request("/api/v1/projects/$cloudId/runtime-overlay", authenticated = true)
        manifest.validateIdentity(project, template)
        val current = synchronized(lock) {
            requireCurrentProject(sessionClient, base, project, cloudId)
            // The cached overlay is reused only at the same revision, where digest and size must
            // match. A higher server revision yields null and forces a download, and a lower one
            // throws.
            read(project, template)?.takeIf {
                val newer = manifest.getInt("revision")
                when {
                    newer < it.revision -> throw IllegalArgumentException("项目配置修订不能回退")
                    newer == it.revision -> {
                        require(
                            manifest.getString("sha256") == it.digest &&
                                manifest.getInt("sizeBytes") == it.sizeBytes,
                        ) { "同一项目修订内容不一致" }
                        true
                    }
                    else -> false
                }
            }
        }
        // A reused overlay goes on only when it has a propertyPlan whose frame file is still
        // missing. This lets a later call fetch a frame that failed earlier without downloading
        // the content again.
        if (current != null && (!current.content.has("propertyPlan") || current.frameAssets.isNotEmpty())) return null
        val downloaded = if (current == null) client.download(manifest.getString("downloadUrl"), authenticated = true, maxBytes = MAX_BYTES) else null
        val candidate = current ?: manifest.verify(requireNotNull(downloaded), project, template)
        // A frame fetch failure is logged and treated as no assets, so the overlay itself is still
        // stored.
        val frameAssets = runCatching { client.obtainFrameAssets(project, candidate.content) }
            .onFailure { Log.w("AnyFieldProjectFrame", "Project frame original pending", it) }.getOrDefault(emptyMap())
        synchronized(lock) {
            // The stored overlay may have changed while downloading; never move back to an older revision.
            requireCurrentProject(sessionClient, base, project, cloudId)
            val stored = read(project, template)
            if (stored != null) {
                require(candidate.revision >= stored.revision) { "项目配置修订不能回退" }
                // Another refresh may already have stored this revision. In that case only the
                // frame file is written.
                if (candidate.revision == stored.revision) {
                    require(candidate.digest == stored.digest) { "同一项目修订内容不一致" }
                    saveFrameAssets(project, candidate.content, frameAssets)
                    return null
                }
            }
            saveFrameAssets(project, candidate.content, frameAssets)
            val file = File(index(project.id).parentFile, "${candidate.digest}.json")
            // The content file is written before the manifest, so the manifest never points at a
            // content file that has not been written yet.
            TelemetryQueue.atomicWrite(file, requireNotNull(downloaded).toString(Charsets.UTF_8))
            TelemetryQueue.atomicWrite(index(project.id), manifest.toString())
        }
        return candidate.revision
    }

    /**
     * The cached file is accepted only if its size is within 1..MAX_REFERENCE_BYTES and its hash
     * equals the sha256 named in the content.
     */
    private fun cachedFrameAssets(project: SurveyProject, content: JSONObject): Map<String, ByteArray> {
        val frame = ProjectFrameOriginal.frame(content) ?: return emptyMap()
        val file = File(index(project.id).parentFile, "${frame.sha256}.dxf")
        if (!file.isFile || file.length() !in 1L..MAX_REFERENCE_BYTES) return emptyMap()
        val bytes = file.readBytes()
        return if (sha256(bytes) == frame.sha256) mapOf(frame.fileName to bytes) else emptyMap()
    }

    /**
     * The server catalog is consulted only when no valid cached copy exists. resolved.verify
     * checks the downloaded bytes before they are returned.
     */
    private fun AnyWebClient.obtainFrameAssets(project: SurveyProject, content: JSONObject): Map<String, ByteArray> {
        val frame = ProjectFrameOriginal.frame(content) ?: return emptyMap()
        cachedFrameAssets(project, content).takeIf { it.isNotEmpty() }?.let { return it }
        val catalog = request("/api/v1/projects/${project.cloudProjectId}/reference-files", authenticated = true)
        val resolved = ProjectFrameOriginal.match(catalog, requireNotNull(project.cloudProjectId), frame)
        val bytes = download(
            "/api/v1/projects/${project.cloudProjectId}/reference-files/propertyFrame/versions/${resolved.version}/file",
            authenticated = true, maxBytes = MAX_REFERENCE_BYTES,
        )
        resolved.verify(bytes)
        return mapOf(frame.fileName to bytes)
    }

    private fun saveFrameAssets(project: SurveyProject, content: JSONObject, assets: Map<String, ByteArray>) {
        val frame = ProjectFrameOriginal.frame(content) ?: return
        val bytes = assets[frame.fileName] ?: return
        // A hash mismatch throws to the caller, while I/O failures below are only logged.
        require(sha256(bytes) == frame.sha256) { "项目图框原件校验失败" }
        runCatching {
            val file = File(index(project.id).parentFile, "${frame.sha256}.dxf")
            file.parentFile!!.let { check(it.isDirectory || it.mkdirs()) { "项目图框保存目录无法创建" } }
            val target = AtomicFile(file)
            // AtomicFile keeps the previous file until finishWrite. fd.sync forces the bytes to
            // disk first, and failWrite discards a partial write.
            val output = target.startWrite()
            try {
                output.write(bytes)
                output.fd.sync()
                target.finishWrite(output)
            } catch (error: Exception) {
                target.failWrite(output)
                throw error
            }
        }.onFailure { Log.w("AnyFieldProjectFrame", "Project frame original write pending", it) }
    }

    /**
     * Throws if, since the start, the session changed, or the stored project has a different cloud
     * id, account binding or runtime snapshot.
     */
    private fun requireCurrentProject(client: AnyWebClient, base: AccountSession, project: SurveyProject, cloudId: String) {
        val current = ProjectRepository(app).find(project.id)
        require(
            client.captureSession() == base && current?.cloudProjectId == cloudId &&
                current.localAccountBinding == base.accountId && current.runtimeSnapshot == project.runtimeSnapshot,
        ) { "项目或账号已变化" }
    }

    /**
     * Size and hash are checked before the bytes are parsed. The content must name the same
     * project, template, version and revision as the manifest. Results of apply and frame are
     * discarded; any exception they raise rejects the overlay.
     */
    private fun JSONObject.verify(bytes: ByteArray, project: SurveyProject, template: SurveyTemplate): CachedRuntimeOverlay {
        validateIdentity(project, template)
        require(bytes.size == getInt("sizeBytes") && sha256(bytes) == getString("sha256")) { "项目配置校验失败" }
        val content = JSONObject(TemplateDigest.decodeUtf8(bytes))
        ProjectDictionaryOverlay.validate(content)
        require(
            content.getString("projectId") == project.cloudProjectId &&
                content.getString("templateId") == template.id &&
                content.getString("templateVersion") == template.version &&
                content.getInt("revision") == getInt("revision"),
        ) { "项目配置归属不一致" }
        ProjectDictionaryOverlay.apply(project.runtimeSnapshot, content)
        ProjectFrameOriginal.frame(content)
        return CachedRuntimeOverlay(content.getInt("revision"), getString("sha256"), bytes.size, content)
    }

    private fun JSONObject.validateIdentity(project: SurveyProject, template: SurveyTemplate) {
        // The manifest's downloadUrl must be this project's fixed content path, so the download
        // never goes to another location.
        require(getString("schema") == "any.project-runtime-manifest/v2") { "项目配置清单不受支持" }
        require(
            getString("projectId") == project.cloudProjectId && getString("templateId") == template.id &&
                getString("templateVersion") == template.version,
        ) { "项目配置不属于当前项目" }
        require(
            getInt("revision") > 0 && getInt("sizeBytes") in 1..MAX_BYTES &&
                getString("sha256").matches(Regex("[a-f0-9]{64}")),
        ) { "项目配置清单无效" }
        require(
            getString("downloadUrl") == "/api/v1/projects/${project.cloudProjectId}/runtime-overlay/content",
        ) { "项目配置下载地址无效" }
    }

    private fun index(projectId: String): File {
        // Only canonical lowercase UUID text passes. An uppercase id fails because toString
        // lowercases it, which keeps the path to a single directory name.
        require(UUID.fromString(projectId).toString() == projectId) { "项目标识无效" }
        return File(root, "$projectId/manifest.json")
    }

    /**
     * 32 digest bytes become 64 lowercase hex characters, the form the manifest regex requires.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * 8 × 1024 × 1024 bytes; the reference limit is 5 × 1024 × 1024.
         */
        const val MAX_BYTES = 8_388_608
        private const val MAX_REFERENCE_BYTES = 5_242_880
        /**
         * A single lock shared by every instance, so all stores in the process serialise their
         * reads and writes.
         */
        private val lock = Any()
    }
}
