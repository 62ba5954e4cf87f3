/*
 * Builds an immutable runtime package. It overlays an optional project dictionary onto template
 * runtime text, then zips the result with its assets and a manifest into one archive. A SHA-256 of
 * that archive becomes `digest`. `loadConfigured` stamps the digest onto the template it parses,
 * and the asset and frame accessors accept only a template carrying that same id, version and
 * digest. `fromPackage` reverses the packing by reading an archive back and rebuilding a bundle
 * from it.
 */
package com.selterio.anyfield.propertysurvey.data

import com.selterio.anyfield.propertysurvey.geometry.CadFrameParser
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/** Immutable project-effective runtime package: dictionary overlay + governed template runtime. */
class ProjectRuntimeBundle(
    runtimeText: String,
    assets: Map<String, ByteArray>,
    val sourceDigest: String,
    dictionary: JSONObject? = null,
    private val dictionaryRevision: Int = dictionary?.getInt("revision") ?: 1
) {
    /**
     * Each byte array is copied, so later changes to the caller's arrays cannot alter the bundle
     * or its digest.
     */
    private val resources = assets.mapValues { (_, value) -> value.copyOf() }
    private val effectiveRuntime: String
    val templateId: String
    val templateVersion: String
    private val archive: ByteArray
    val digest: String

    init {
        require(sourceDigest.matches(Regex("[a-f0-9]{64}"))) { "运行模板来源摘要无效" }
        // The revision defaults to the dictionary's own `revision`, or to 1 without a dictionary;
        // `fromPackage` supplies it from the manifest instead.
        require(dictionaryRevision >= 1) { "项目配置修订无效，请重新打开项目" }
        if (dictionary != null) ProjectDictionaryOverlay.validate(dictionary)
        // A copy of the dictionary is passed, so the caller's JSON objects are not shared into the
        // runtime tree.
        effectiveRuntime = ProjectDictionaryOverlay.apply(runtimeText, dictionary?.let { JSONObject(it.toString()) })
        val runtime = JSONObject(effectiveRuntime)
        require(runtime.getString("schema") == "any.template-runtime/v2") { "运行模板格式不支持" }
        templateId = runtime.getString("templateId")
        templateVersion = runtime.getString("version")
        val files = linkedMapOf("runtime.json" to effectiveRuntime.toByteArray(Charsets.UTF_8))
        // `files` already holds runtime.json, so an asset with that path is rejected as a
        // duplicate. manifest.json is reserved for the generated manifest.
        resources.toSortedMap().forEach { (path, bytes) ->
            if (!isSafeRuntimeAssetPath(path) || files.containsKey(path) || path == "manifest.json") throw IllegalArgumentException("运行模板资源路径无效：$path")
            files[path] = bytes
        }
        val manifest = JSONObject()
            .put("schema", "anyfield.configured-runtime/v2")
            .put("id", templateId)
            .put("version", templateVersion)
            .put("sourceDigest", sourceDigest)
            .put("dictionaryRevision", dictionaryRevision)
        val output = ByteArrayOutputStream()
        // Entries are written in sorted path order, and every timestamp is zeroed. Equal inputs
        // therefore give identical archive bytes and the same digest.
        ZipOutputStream(output).use { zip ->
            (mapOf("manifest.json" to manifest.toString().toByteArray(Charsets.UTF_8)) + files).toSortedMap().forEach { (path, bytes) ->
                zip.putNextEntry(ZipEntry(path).apply { time = 0 })
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        archive = output.toByteArray()
        // Each byte becomes two lowercase hex digits, 64 characters in all, the same shape
        // required of `sourceDigest`.
        digest = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }
    }

    fun runtimeText(): String = effectiveRuntime

    fun packageBytes(): ByteArray = archive.copyOf()

    /**
     * Copying in this bundle's digest and revision lets the returned template pass the identity
     * checks in `asset` and the frame methods.
     */
    fun loadConfigured(): ProjectTemplate =
        TemplateLoader.parse(effectiveRuntime).copy(packageSha256 = digest, dictionaryRevision = dictionaryRevision)

    fun asset(template: ProjectTemplate, path: String): ByteArray {
        require(isSafeRuntimeAssetPath(path)) { "模板资产路径无效" }
        require(template.id == templateId && template.version == templateVersion && template.packageSha256 == digest) { "模板资产身份或摘要不一致" }
        return resources[path]?.copyOf() ?: throw IllegalArgumentException("模板缺少资产：$path")
    }

    /**
     * The returned frame comes from the parsed JSON embedded in the property plan, not from the
     * asset bytes. A blank frame asset returns null before any identity check.
     */
    fun loadFrame(template: ProjectTemplate): String? {
        if (template.frameAsset.isBlank()) return null
        require(template.id == templateId && template.version == templateVersion && template.packageSha256 == digest) { "图框归属不一致" }
        val parsed = JSONObject(effectiveRuntime).getJSONObject("propertyPlan").getJSONObject("frame").getJSONObject("parsed").toString()
        return CadFrameParser.read(parsed).toString()
    }

    fun frameSourceSha256(template: ProjectTemplate): String {
        require(template.id == templateId && template.version == templateVersion && template.packageSha256 == digest) { "图框归属不一致" }
        return JSONObject(effectiveRuntime).getJSONObject("propertyPlan").getJSONObject("frame")
            .getJSONObject("asset").getString("sha256").also {
                require(it.matches(Regex("[a-f0-9]{64}"))) { "图框原件摘要无效" }
            }
    }

    /**
     * A missing asset or a hash mismatch gives null. An identity mismatch or a malformed recorded
     * hash throws from `frameSourceSha256`.
     */
    fun frameSourceBytes(template: ProjectTemplate): ByteArray? {
        if (template.frameAsset.isBlank()) return null
        val expected = frameSourceSha256(template)
        val bytes = resources[template.frameAsset] ?: return null
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return if (actual == expected) bytes.copyOf() else null
    }

    companion object {
        /**
         * The input is capped at 32 MiB (33,554,432 bytes). Decompressed output across all entries
         * is capped at 64 MiB, counted as it is read, so an oversized entry stops early.
         */
        fun fromPackage(bytes: ByteArray): ProjectRuntimeBundle {
            require(bytes.size <= 33_554_432) { "运行配置包过大" }
            val files = mutableMapOf<String, ByteArray>()
            var uncompressed = 0
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    require(!entry.isDirectory && isSafeRuntimeAssetPath(entry.name) && !files.containsKey(entry.name)) {
                        "运行配置包路径无效"
                    }
                    val content = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = zip.read(buffer)
                        if (read < 0) break
                        uncompressed += read
                        require(uncompressed <= 64 * 1024 * 1024) { "运行配置包解压过大" }
                        content.write(buffer, 0, read)
                    }
                    files[entry.name] = content.toByteArray()
                }
            }
            // Removing the manifest and runtime entries leaves only assets in `files`. A missing
            // manifest or runtime entry throws.
            val manifest = JSONObject(String(requireNotNull(files.remove("manifest.json")), Charsets.UTF_8))
            require(manifest.getString("schema") == "anyfield.configured-runtime/v2")
            val runtime = String(requireNotNull(files.remove("runtime.json")), Charsets.UTF_8)
            // No dictionary is passed because runtime.json already holds the overlaid runtime. The
            // digest is recomputed from the rebuilt archive, not taken from the input bytes.
            val bundle = ProjectRuntimeBundle(
                runtime,
                files,
                manifest.getString("sourceDigest"),
                dictionaryRevision = manifest.getInt("dictionaryRevision")
            )
            require(manifest.getString("id") == bundle.templateId && manifest.getString("version") == bundle.templateVersion) { "运行配置包模板身份不一致" }
            return bundle
        }
    }
}
