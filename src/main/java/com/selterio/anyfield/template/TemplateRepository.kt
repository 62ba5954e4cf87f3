/*
 * Keeps an on-device cache of downloaded survey templates and rebuilds installed templates from
 * it. A download goes through persistDownloadedFiles, which writes the snapshot JSON, the runtime
 * config and the asset files. persistInstalledIndex then writes catalog.json, and
 * readCachedCatalog later re-reads it, checking paths, digests, ids and versions again before
 * loading each entry. A separate published-catalog.json holds the online summary list. Every write
 * goes through atomicWrite, and lastLoadFailures is the only state kept in memory between calls.
 */
package com.selterio.anyfield.template

import android.content.Context
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.text.Charsets.UTF_8
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apart from lastLoadFailures, all state lives on disk under cacheRoot, so separate instances
 * built on the same Context see the same cache.
 */
class TemplateRepository(private val context: Context) {
    /**
     * Replaced, never appended: set by every readCachedCatalog run, by a catalog-level failure in
     * installedTemplates, and by refreshFromAnyWeb. When catalog.json is absent,
     * installedTemplates leaves the previous value in place.
     */
    var lastLoadFailures: List<TemplateLoadFailure> = emptyList()
        private set

    fun installedTemplates(): List<InstalledTemplate> {
        // Checking for the file first lets a fresh install return an empty list without recording
        // a failure.
        val cached = if (File(cacheRoot(), CACHE_CATALOG).isFile) {
            // Only whole-catalog exceptions land here, such as bad JSON, a wrong schema or a
            // missing "templates" array. They replace lastLoadFailures with one "catalog" entry,
            // and the fallback text is used when the exception has no message.
            runCatching { readCachedCatalog().orEmpty() }
                .onFailure { lastLoadFailures = listOf(TemplateLoadFailure("catalog", it.message ?: "本地模板目录损坏")) }
                .getOrDefault(emptyList())
        } else {
            emptyList()
        }
        // Ordered by definition name, not by id.
        return cached.sortedBy { it.definition.name }
    }

    /**
     * True when catalog.json exists and its top level parses with the right schema, even if every
     * entry failed and the list is empty. Because it runs a full load, it also overwrites
     * lastLoadFailures.
     */
    fun hasVerifiedCatalog(): Boolean =
        runCatching { readCachedCatalog() != null }.getOrDefault(false)

    /**
     * A missing file, a corrupt file and duplicate ids all collapse to an empty list, and none of
     * them is recorded as a failure.
     */
    fun cachedPublishedCatalog(): List<PublishedTemplateSummary> =
        runCatching { readPublishedCatalog().orEmpty() }.getOrDefault(emptyList())

    fun refreshPublishedCatalog(): List<PublishedTemplateSummary> {
        val catalog = AnyWebTemplateClient("https://templates.example").fetchPublishedCatalog()
        // Persisted before returning, so cachedPublishedCatalog reflects this fetch; if the fetch
        // throws, nothing is written.
        persistPublishedCatalog(catalog)
        return catalog.sortedBy { it.name }
    }

    fun downloadTemplate(summary: PublishedTemplateSummary): InstalledTemplate {
        val remote = AnyWebTemplateClient("https://templates.example").downloadPublishedTemplate(summary)
        // Merges into the existing index instead of replacing it.
        persistDownloadedTemplate(remote)
        return remote.template
    }

    fun refreshFromAnyWeb(): List<InstalledTemplate> {
        val client = AnyWebTemplateClient("https://templates.example")
        val remote = client.downloadPublishedTemplates()
        // Client failures are copied before persisting, so they stay recorded even if a later
        // write throws.
        lastLoadFailures = client.lastFailures
        // Replaces the whole installed index with just these templates; earlier entries missing
        // from remote drop out of catalog.json, though their files stay on disk.
        persistRemoteCatalog(remote)
        return remote.map { it.template }.sortedBy { it.definition.name }
    }

    fun parseSnapshot(
        rawJson: String,
        expectedDigest: String,
        runtimeText: String,
        runtimeDigest: String,
    ): InstalledTemplate {
        val fileSlots = TemplateParser.parseTemplateFiles(JSONObject(rawJson))
        // Asset bytes come from the local assets directory, so this throws unless every referenced
        // asset was cached before.
        return RuntimeLoader.load(rawJson, expectedDigest, runtimeText, runtimeDigest, filesForReferences(fileSlots))
    }

    /**
     * 为新项目准备模板快照：校验模板摘要，下载版本描述、运行配置和模板文件，
     * 加载成功后写入本机缓存。
     */
    fun prepareProjectSnapshot(
        rawJson: String,
        expectedDigest: String,
        download: (String) -> ByteArray,
    ): InstalledTemplate {
        val candidate = JSONObject(rawJson)
        // The snapshot digest is checked before any download, so a mismatching rawJson triggers no
        // network calls.
        require(TemplateDigest.serverDigest(candidate) == expectedDigest) { "项目模板校验失败" }
        val templateId = candidate.getString("templateId")
        val version = candidate.getString("version")
        // For example, templateId "t1" and version "3" give ".../templates/t1/versions/3", and the
        // runtime is fetched from ".../versions/3/runtime".
        val base = "/api/v1/anyfield/templates/$templateId/versions/$version"
        val descriptor = JSONObject(TemplateDigest.decodeUtf8(download(base)))
        // The version descriptor must carry the digest already verified for the snapshot.
        require(descriptor.getString("digest") == expectedDigest) { "项目模板版本不一致" }
        val runtimeJson = TemplateDigest.decodeUtf8(download("$base/runtime"))
        val fileSlots = TemplateParser.parseTemplateFiles(candidate)
        // Every file slot is fetched eagerly; a failing download throws before anything is cached.
        val downloadedFiles = fileSlots.all.map { reference ->
            DownloadedTemplateFile(reference, download(reference.downloadUrl))
        }
        val runtimeDigest = descriptor.getString("runtimeDigest")
        val template = RuntimeLoader.load(rawJson, expectedDigest, runtimeJson, runtimeDigest, downloadedFiles)
        // Written only after RuntimeLoader.load succeeded.
        persistDownloadedTemplate(RemoteTemplate(template, expectedDigest, downloadedFiles, rawJson))
        return template
    }

    fun filesFor(template: SurveyTemplate): List<DownloadedTemplateFile> =
        filesForReferences(template.templateFiles)

    private fun filesForReferences(fileSlots: TemplateFileSlots): List<DownloadedTemplateFile> =
        fileSlots.all.map { reference ->
            val file = File(cacheRoot(), "$FILES_DIR/${reference.assetId}${reference.role.extension}")
            // Rejects a missing file and any assetId whose path resolves outside the cache root.
            require(file.isFile && file.canonicalPath.startsWith(cacheRoot().canonicalPath + File.separator)) {
                "本地模板资源缺失，请重新下载模板"
            }
            DownloadedTemplateFile(reference, file.readBytes())
        }

    private fun readCachedCatalog(): List<InstalledTemplate>? {
        val catalogFile = File(cacheRoot(), CACHE_CATALOG)
        // Null means only "no catalog file"; a schema mismatch throws instead.
        if (!catalogFile.isFile) return null
        val root = JSONObject(catalogFile.readText(UTF_8))
        require(root.getString("schema") == CACHE_SCHEMA) { "本地模板目录协议不受支持" }
        val templates = root.getJSONArray("templates")
        val load = VerifiedTemplateLoader.loadCatalog(
            (0 until templates.length()).toList(),
            { index ->
                templates.optJSONObject(index)?.optString("templateId").orEmpty().ifBlank { "entry-$index" }
            },
            { index ->
                val item = templates.getJSONObject(index)
                val file = File(cacheRoot(), item.getString("file"))
                // Cached files must stay inside the cache root
                require(file.isFile && file.canonicalPath.startsWith(cacheRoot().canonicalPath + File.separator)) {
                    "本地模板文件无效"
                }
                val rawJson = file.readText(UTF_8)
                val snapshot = JSONObject(rawJson)
                // The stored snapshot must still hash to the digest recorded in the index.
                require(TemplateDigest.serverDigest(snapshot) == item.getString("digest")) { "本地模板摘要不匹配" }
                val runtimeFile = File(cacheRoot(), item.getString("runtimeFile"))
                require(
                    runtimeFile.isFile &&
                        runtimeFile.canonicalPath.startsWith(cacheRoot().canonicalPath + File.separator)
                ) { "本地模板运行配置缺失" }
                val template = parseSnapshot(
                    rawJson,
                    item.getString("digest"),
                    runtimeFile.readText(UTF_8),
                    item.getString("runtimeDigest"),
                )
                // Rejects an index entry that points at another template's or another version's
                // files.
                require(template.definition.id == item.getString("templateId") &&
                    template.definition.version == item.getString("version")) { "本地模板版本不一致" }
                template
            },
        )
        lastLoadFailures = load.failures
        return load.templates
    }

    private fun persistRemoteCatalog(remote: List<RemoteTemplate>) {
        // Files are written before the index, so a new entry never refers to files that are not
        // there yet.
        val root = cacheRoot().also { it.mkdirs() }
        val entries = JSONArray()
        remote.forEach { downloaded ->
            entries.put(persistDownloadedFiles(root, downloaded))
        }
        persistInstalledIndex(root, entries)
    }

    private fun persistDownloadedTemplate(downloaded: RemoteTemplate) {
        val root = cacheRoot().also { it.mkdirs() }
        // Read without a schema check; unparseable JSON here throws after the download already
        // succeeded.
        val current = File(root, CACHE_CATALOG).takeIf { it.isFile }
            ?.let { JSONObject(it.readText(UTF_8)).getJSONArray("templates") }
            ?: JSONArray()
        val retained = JSONArray()
        for (index in 0 until current.length()) {
            // Drops any entry with the same templateId, keeping one version per id; the others are
            // deep-copied through toString.
            current.getJSONObject(index).takeIf {
                it.optString("templateId") != downloaded.template.definition.id
            }?.let { retained.put(JSONObject(it.toString())) }
        }
        retained.put(persistDownloadedFiles(root, downloaded))
        // Sorted by templateId, so entries "b", "a" are stored as "a", "b".
        val ordered = (0 until retained.length())
            .map { JSONObject(retained.getJSONObject(it).toString()) }
            .sortedBy { it.getString("templateId") }
        persistInstalledIndex(root, JSONArray(ordered))
    }

    private fun persistDownloadedFiles(root: File, downloaded: RemoteTemplate): JSONObject {
        val template = downloaded.template.definition
        // The version is sanitized, but the id is not; fileInsideRoot rejects an id that escapes
        // the root.
        val templateFile = "${template.id}-${safeFilePart(template.version)}.json"
        // Re-checks the published JSON against its server digest before anything is written.
        require(TemplateDigest.serverDigest(JSONObject(downloaded.publishedJson)) == downloaded.serverDigest)
        val runtime = requireNotNull(downloaded.template.compiledRuntime) { "缺少运行配置" }
        atomicWrite(fileInsideRoot(root, templateFile), downloaded.publishedJson)
        // Named by content hash, so templates with identical runtime config share one file.
        val runtimeFile = "$RUNTIME_DIR/${runtime.contentSha256}.json"
        atomicWrite(fileInsideRoot(root, runtimeFile), runtime.rawJson)
        val files = JSONArray()
        downloaded.files.forEach { file ->
            val relativePath = "$FILES_DIR/${file.reference.assetId}${file.reference.role.extension}"
            atomicWrite(fileInsideRoot(root, relativePath), file.bytes)
            files.put(JSONObject().put("role", file.reference.role.wireValue).put("file", relativePath))
        }
        return JSONObject()
            .put("templateId", template.id)
            .put("version", template.version)
            .put("digest", downloaded.serverDigest)
            .put("file", templateFile)
            .put("runtimeFile", runtimeFile)
            .put("runtimeDigest", runtime.contentSha256)
            .put("sourceDigest", runtime.sourceSha256)
            .put("files", files)
    }

    /**
     * Written last, after all files it refers to; updatedAt is wall-clock milliseconds.
     */
    private fun persistInstalledIndex(root: File, entries: JSONArray) {
        val index = JSONObject()
            .put("schema", CACHE_SCHEMA)
            .put("source", "https://templates.example")
            .put("updatedAt", System.currentTimeMillis())
            .put("templates", entries)
        atomicWrite(File(root, CACHE_CATALOG), index.toString())
    }

    private fun readPublishedCatalog(): List<PublishedTemplateSummary>? {
        val root = cacheRoot()
        val file = File(root, PUBLISHED_CATALOG)
        if (!file.isFile) return null
        val index = JSONObject(file.readText(UTF_8))
        require(index.getString("schema") == PUBLISHED_CACHE_SCHEMA) { "在线模板目录缓存协议不受支持" }
        val entries = index.getJSONArray("templates")
        val ids = mutableSetOf<String>()
        return (0 until entries.length()).map { offset ->
            val item = entries.getJSONObject(offset)
            val templateId = item.getString("templateId")
            // A repeated templateId makes the whole cached list unreadable, not just that entry.
            require(ids.add(templateId)) { "在线模板目录缓存包含重复 ID" }
            PublishedTemplateSummary(
                templateId = templateId,
                name = item.getString("name"),
                description = item.optString("description"),
                version = item.getString("version"),
                digest = item.getString("digest"),
                minClientVersionCode = item.optInt("minClientVersionCode", 1),
                access = AccessPolicy.fromWire(item.optString("access", "free")),
                publishedAt = item.optString("publishedAt"),
                runtimeDigest = item.getString("runtimeDigest"),
                sourceDigest = item.getString("sourceDigest"),
            )
        }
    }

    private fun persistPublishedCatalog(catalog: List<PublishedTemplateSummary>) {
        val entries = JSONArray()
        catalog.sortedBy { it.name }.forEach { item ->
            entries.put(
                JSONObject()
                    .put("templateId", item.templateId)
                    .put("name", item.name)
                    .put("description", item.description)
                    .put("version", item.version)
                    .put("digest", item.digest)
                    .put("minClientVersionCode", item.minClientVersionCode)
                    .put("access", item.access.name.lowercase())
                    .put("publishedAt", item.publishedAt)
                    .put("runtimeDigest", item.runtimeDigest)
                    .put("sourceDigest", item.sourceDigest)
            )
        }
        val root = cacheRoot().also { it.mkdirs() }
        atomicWrite(
            File(root, PUBLISHED_CATALOG),
            JSONObject()
                .put("schema", PUBLISHED_CACHE_SCHEMA)
                .put("source", "https://templates.example")
                .put("updatedAt", System.currentTimeMillis())
                .put("templates", entries)
                .toString(),
        )
    }

    /**
     * Recomputed on each call, inside the app's private files directory.
     */
    private fun cacheRoot(): File = File(context.filesDir, CACHE_ROOT)

    private fun fileInsideRoot(root: File, relativePath: String): File {
        val file = File(root, relativePath)
        // The trailing separator makes both the root itself and a sibling such as
        // "anyfield-template-cache-v2x" fail the check.
        require(file.canonicalPath.startsWith(root.canonicalPath + File.separator)) { "模板文件路径无效" }
        return file
    }

    private fun atomicWrite(target: File, content: String) {
        atomicWrite(target, content.toByteArray(UTF_8))
    }

    private fun atomicWrite(target: File, content: ByteArray) {
        target.parentFile?.mkdirs()
        // Readers see either the old or the new whole file, never a partial one; a temp file from
        // a failed write is overwritten on the next attempt.
        val tempFile = File(target.parentFile, "${target.name}.tmp")
        tempFile.outputStream().buffered().use { output ->
            output.write(content)
            output.flush()
        }
        try {
            Files.move(
                tempFile.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Falls back to a plain replace, which may not be atomic, where the filesystem cannot
            // move atomically.
            Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Every character other than ASCII letters, digits, dot, underscore or hyphen becomes "_", so
     * "v1/2 beta" becomes "v1_2_beta".
     */
    private fun safeFilePart(value: String): String = value.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private companion object {
        // Both schema strings are written into their index and compared on read, so changing one
        // makes existing caches be rejected.
        const val CACHE_SCHEMA = "anyfield.local-template-catalog/v2"
        const val PUBLISHED_CACHE_SCHEMA = "anyfield.published-template-catalog/v2"
        const val CACHE_ROOT = "anyfield-template-cache-v2"
        const val CACHE_CATALOG = "catalog.json"
        const val PUBLISHED_CATALOG = "published-catalog.json"
        const val RUNTIME_DIR = "runtime"
        const val FILES_DIR = "assets"
    }
}
