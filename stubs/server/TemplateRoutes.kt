// Replacement server (stub, not part of the app): the template catalog on templates.example and on the
// portal base (the app fetches the same paths both ways). The templates are the server's data
// (stubs/server-data/templates: a source, a runtime and its files per template); on loading, the server
// publishes them as a template compiler would: it fills each file's digest, size and download path,
// binds the runtime to its source (identity and sourceDigest) and computes the digests over canonical
// JSON (RFC 8785, here with org.erdtman.jcs). The runtime is served as its canonical text.
package com.selterio.anyfield.stubserver

import org.erdtman.jcs.JsonCanonicalizer
import org.json.JSONArray
import org.json.JSONObject

object TemplateRoutes : StubArea {
    private val hosts = setOf(StubHosts.TEMPLATES, StubHosts.PORTAL)

    class Published(val payload: JSONObject, val runtimeText: String, val digest: String, val runtimeDigest: String, val sourceDigest: String, val publishedAt: String) {
        val templateId: String get() = payload.getString("templateId")
        val version: String get() = payload.getString("version")
    }

    private val assets = mutableMapOf<String, Pair<String, ByteArray>>()

    val published: List<Published> by lazy {
        JSONArray(resource("index.json").toString(Charsets.UTF_8)).objects().map { entry ->
            publish(entry.getString("folder"), entry.getString("publishedAt"))
        }
    }

    override fun register(server: StubServer) {
        // Published at start, so faulty data stops the server at once.
        check(published.isNotEmpty()) { "no templates published" }
        server.route("GET", "/api/v1/anyfield/templates", hosts) { call ->
            val client = call.query["clientVersionCode"]?.toIntOrNull() ?: Int.MAX_VALUE
            val templates = published.filter { it.payload.getInt("minClientVersionCode") <= client }.map {
                JSONObject().put("templateId", it.templateId).put("name", it.payload.getString("name"))
                    .put("description", it.payload.optString("description")).put("version", it.version).put("digest", it.digest)
                    .put("minClientVersionCode", it.payload.getInt("minClientVersionCode")).put("access", it.payload.getString("access"))
                    .put("publishedAt", it.publishedAt).put("runtimeDigest", it.runtimeDigest).put("sourceDigest", it.sourceDigest)
            }
            StubReply.json(JSONObject().put("schema", "anyfield.template-catalog/v1").put("templates", JSONArray(templates)))
        }
        server.route("GET", "/api/v1/anyfield/templates/{templateId}/versions/{version}", hosts) { call ->
            val template = find(call)
            StubReply.json(
                JSONObject().put("templateId", template.templateId).put("version", template.version).put("digest", template.digest)
                    .put("runtimeDigest", template.runtimeDigest).put("sourceDigest", template.sourceDigest).put("payload", template.payload)
            )
        }
        server.route("GET", "/api/v1/anyfield/templates/{templateId}/versions/{version}/runtime", hosts) { call ->
            StubReply.text(find(call).runtimeText)
        }
        server.route("GET", "/api/v1/anyfield/template-assets/{sha256}/{fileName}", hosts) { call ->
            val (fileName, bytes) = assets[call.param("sha256")]?.takeIf { it.first == call.param("fileName") }
                ?: throw StubError(404, "TEMPLATE_ASSET_NOT_FOUND", "模板资源不存在")
            StubReply(200, bytes, if (fileName.endsWith(".dxf")) "application/dxf" else "application/octet-stream")
        }
    }

    /** The canonical JSON text of a value, as both ends digest it. */
    fun canonical(value: Any): String = JsonCanonicalizer(value.toString()).encodedString

    fun digest(value: Any): String = StubStore.sha256(canonical(value))

    private fun find(call: StubCall): Published =
        published.firstOrNull { it.templateId == call.param("templateId") && it.version == call.param("version") }
            ?: throw StubError(404, "TEMPLATE_NOT_FOUND", "模板版本不存在")

    private fun publish(folder: String, publishedAt: String): Published {
        val source = JSONObject(resource("$folder/source.json").toString(Charsets.UTF_8))
        val files = source.getJSONObject("templateFiles")
        files.keys().asSequence().toList().forEach { slot ->
            val declared = files.getJSONObject(slot)
            val fileName = declared.getString("file")
            val bytes = resource("$folder/$fileName")
            val sha256 = StubStore.sha256(bytes)
            assets[sha256] = fileName to bytes
            files.put(slot, JSONObject().put("kind", declared.getString("kind")).put("assetId", sha256).put("sha256", sha256)
                .put("fileName", fileName).put("sizeBytes", bytes.size).put("downloadUrl", "/api/v1/anyfield/template-assets/$sha256/$fileName"))
        }
        val sourceDigest = sourceDigest(source)
        val runtime = JSONObject(resource("$folder/runtime.json").toString(Charsets.UTF_8))
            .put("templateId", source.getString("templateId")).put("version", source.getString("version"))
            .put("name", source.getString("name")).put("minClientVersionCode", source.getInt("minClientVersionCode"))
            .put("sourceDigest", sourceDigest)
        runtime.optJSONObject("propertyPlan")?.getJSONObject("frame")?.getJSONObject("asset")?.let { asset ->
            asset.put("sha256", files.getJSONObject("drawingFrame").getString("sha256"))
        }
        val runtimeText = canonical(runtime)
        return Published(source, runtimeText, digest(source), StubStore.sha256(runtimeText), sourceDigest, publishedAt)
    }

    /** The digest of the source's declared files (template and desktop roles), listed by role. */
    private fun sourceDigest(source: JSONObject): String {
        val roles = JSONObject(source.getJSONObject("templateFiles").toString())
        source.optJSONObject("desktop")?.optJSONObject("files")?.let { desktop -> desktop.keys().forEach { roles.put(it, desktop.get(it)) } }
        val entries = roles.keys().asSequence().flatMap { role ->
            when (val entry = roles.get(role)) {
                is JSONArray -> entry.objects().mapIndexed { index, file -> "$role.$index" to file }.asSequence()
                else -> sequenceOf(role to entry as JSONObject)
            }
        }.sortedBy { it.first }.map { (role, file) ->
            JSONObject().put("role", role).put("fileName", file.getString("fileName")).put("sha256", file.getString("sha256")).put("sizeBytes", file.getLong("sizeBytes"))
        }.toList()
        return digest(JSONArray(entries))
    }

    private fun resource(path: String): ByteArray =
        StubServer::class.java.getResourceAsStream("/stubserver/templates/$path")?.use { it.readBytes() }
            ?: error("template data missing: $path")
}
