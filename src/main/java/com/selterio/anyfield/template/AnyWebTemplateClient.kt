/*
 * Fetches a versioned template catalog over HTTP, then downloads and verifies each listed template
 * before passing it to the runtime loader. fetchPublishedCatalog validates catalog entries,
 * downloadPublishedTemplate verifies one entry's version document, payload and files, and
 * downloadPublishedTemplates chains both across the catalog. Failed entries or downloads are
 * skipped and recorded in lastFailures. The transport functions are injectable; the defaults cap
 * response sizes, refuse redirects and require HTTP 200.
 */
package com.selterio.anyfield.template

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/** Connects an Android client to AnyWeb's versioned template catalog. */
class AnyWebTemplateClient(
    private val baseUrl: String,
    private val getBytes: (String) -> ByteArray = { url -> httpGetBytes(url) },
    private val get: (String) -> String = { url -> httpGet(url) },
    private val clientVersionCode: Int = 138,
) {
    // Holds failures from the latest completed call: a catalog fetch sets entry failures, a batch
    // download adds download failures. If the catalog request or schema check throws, the previous
    // value stays.
    var lastFailures: List<TemplateLoadFailure> = emptyList()
        private set

    // Returns only entries that pass every check, in catalog order; a wrong schema or unparsable
    // document throws instead.
    fun fetchPublishedCatalog(): List<PublishedTemplateSummary> {
        val catalog = JSONObject(get("${baseUrl.trimEnd(*charArrayOf())}/api/v1/anyfield/templates?clientVersionCode=$clientVersionCode"))
        require(catalog.getString("schema") == CATALOG_SCHEMA) { "" }
        val items = catalog.getJSONArray("templates")
        val identifiers = mutableSetOf<String>()
        val loadedFailures = mutableListOf<TemplateLoadFailure>()
        return (0 until items.length()).mapNotNull { index ->
            runCatching {
                val item = items.getJSONObject(index)
                // A duplicate id fails the later entry, and an id counts as seen once it matches
                // the pattern, before the other fields are checked.
                val id = item.requiredStableId("templateId").also { require(identifiers.add(it)) { "$it" } }
                PublishedTemplateSummary(
                    templateId = id,
                    name = item.optString("name").ifBlank { id },
                    description = item.optString("description"),
                    version = item.requiredPathPart("version"),
                    digest = item.requiredDigest("digest"),
                    minClientVersionCode = item.optInt("minClientVersionCode", 1).coerceAtLeast(1),
                    access = AccessPolicy.fromWire(item.optString("access", "free")),
                    publishedAt = item.optString("publishedAt"),
                    runtimeDigest = item.requiredDigest("runtimeDigest"),
                    sourceDigest = item.requiredDigest("sourceDigest"),
                )
            }.recoverCatching { failure ->
                val candidateId = items.optJSONObject(index)?.optString("templateId")?.takeIf(String::isNotBlank) ?: "entry-$index"
                // Uses the entry's non-blank templateId as the failure's id, or its position such
                // as entry-3. Rethrowing keeps the result failed, so getOrNull drops the entry.
                loadedFailures += TemplateLoadFailure(candidateId, failure.message ?: "模板目录项无效")
                throw failure
            }.getOrNull()
        }.also { lastFailures = loadedFailures }
    }

    // Any mismatch throws before the loader sees the template, in this order: client version,
    // catalog versus version digest, recomputed payload digest, payload identity, runtime and
    // source digests, each file's size and hash, then the compiled source digest.
    fun downloadPublishedTemplate(summary: PublishedTemplateSummary): RemoteTemplate {
        require(summary.minClientVersionCode <= clientVersionCode) { "${summary.name} 需要更新 AnyField 后使用" }
        val version = JSONObject(get("${baseUrl.trimEnd(*charArrayOf())}/api/v1/anyfield/templates/${summary.templateId}/versions/${summary.version}"))
        val payload = version.getJSONObject("payload")
        require(version.requiredDigest("digest") == summary.digest) { "AnyWeb 模板目录与版本摘要不一致：${summary.templateId}" }
        // Recomputes the digest from the payload itself, so a version document that only repeats
        // the catalog digest does not pass.
        val serverDigest = TemplateDigest.serverDigest(payload)
        require(serverDigest == summary.digest) { "AnyWeb 模板内容摘要不匹配：${summary.templateId}$serverDigest" }
        require(payload.getString("templateId") == summary.templateId && payload.getString("version") == summary.version) { "AnyWeb 模板身份不匹配：${summary.templateId}" }
        val runtimeText = get("${baseUrl.trimEnd(*charArrayOf())}/api/v1/anyfield/templates/${summary.templateId}/versions/${summary.version}/runtime")
        require(version.getString("runtimeDigest") == summary.runtimeDigest && version.getString("sourceDigest") == summary.sourceDigest) { "模板目录与运行配置不一致" }
        val runtimeReferences = TemplateParser.parseTemplateFiles(payload).all
        val runtimeFiles = runtimeReferences.map { reference ->
            val bytes = getBytes("${baseUrl.trimEnd(*charArrayOf())}${reference.downloadUrl}")
            require(bytes.size.toLong() == reference.sizeBytes) { "模板文件大小不匹配：${reference.fileName}" }
            // Formats each of the 32 hash bytes as two lowercase hex digits, for example byte 0x0a
            // as 0a, giving a 64-character string.
            val digest = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            require(digest == reference.sha256) { "模板文件摘要不匹配：${reference.fileName}" }
            DownloadedTemplateFile(reference, bytes)
        }
        val loaded = RuntimeLoader.load(payload.toString(), summary.digest, runtimeText, summary.runtimeDigest, runtimeFiles, clientVersionCode)
        // A null compiled runtime also fails this check, because null never equals the source
        // digest.
        require(loaded.compiledRuntime?.sourceSha256 == summary.sourceDigest) { "模板来源校验失败" }
        return RemoteTemplate(loaded, summary.digest, runtimeFiles, payload.toString())
    }

    // Appends download failures to the catalog failures. An empty result throws only when
    // something failed, so an empty catalog returns an empty list.
    fun downloadPublishedTemplates(): List<RemoteTemplate> {
        val summaries = fetchPublishedCatalog()
        val failures = lastFailures.toMutableList()
        return summaries.mapNotNull { summary ->
            runCatching { downloadPublishedTemplate(summary) }
                .onFailure { failures += TemplateLoadFailure(summary.templateId, it.message ?: "模板下载失败") }
                .getOrNull()
        }.also {
            lastFailures = failures
            if (it.isEmpty() && failures.isNotEmpty()) require(false) { failures.joinToString("") { item -> "${item.templateId}${item.message}" } }
        }
    }

    private fun JSONObject.requiredStableId(name: String): String = getString(name).also {
        // Accepts 2 to 64 characters that start with a letter or digit, so a one-character id such
        // as a fails.
        require(STABLE_ID.matches(it)) { "" }
    }

    private fun JSONObject.requiredPathPart(name: String): String = getString(name).also {
        require(PATH_PART.matches(it)) { "AnyWeb 模板版本不合法" }
    }

    // Lowercases before matching, so uppercase hex passes and is stored lowercase for later
    // equality checks.
    private fun JSONObject.requiredDigest(name: String): String = getString(name).lowercase().also {
        require(DIGEST.matches(it)) { "AnyWeb 模板摘要不合法" }
    }

    private companion object {
        const val CATALOG_SCHEMA = "anyfield.template-catalog/v1"
        val STABLE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{1,63}$")
        val PATH_PART = Regex("^[A-Za-z0-9._-]+$")
        val DIGEST = Regex("^[a-f0-9]{64}$")

        /** Downloads JSON with bounded time, bounded size, and conservative HTTP semantics. */
        fun httpGet(url: String): String = TemplateDigest.decodeUtf8(httpGetBytes(url, MAX_RESPONSE_BYTES))

        /** Downloads the bytes of one template file. */
        fun httpGetBytes(url: String): ByteArray = httpGetBytes(url, MAX_TEMPLATE_FILE_BYTES)

        /**
         * Both public fetchers use this. maximumBytes sets the size limit, and when it equals
         * MAX_RESPONSE_BYTES it also turns on the JSON content-type check.
         */
        private fun httpGetBytes(url: String, maximumBytes: Int): ByteArray {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.useCaches = false
            // Redirects are not followed, so a 3xx response fails the HTTP 200 check below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "AnyField-Android/1")
            return try {
                require(connection.responseCode == HttpURLConnection.HTTP_OK) { "${connection.responseCode}" }
                require(maximumBytes != MAX_RESPONSE_BYTES || connection.contentType.orEmpty().lowercase().startsWith("application/json")) { "AnyWeb 返回了非 JSON 内容" }
                // A value of -1 means no declared length. Such responses pass here and are limited
                // by the read loop.
                require(connection.contentLengthLong in -1..maximumBytes.toLong()) { "AnyWeb 模板响应过大" }
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before each write, so the buffer never grows past maximumBytes
                        // even when the declared length is absent or wrong.
                        require(output.size() + read <= maximumBytes) { "AnyWeb 模板响应过大" }
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            } finally {
                // Runs whether the body was read or a check threw.
                connection.disconnect()
            }
        }

        /**
         * 1 MiB for catalog and version JSON, 5 MiB for each template file.
         */
        const val MAX_RESPONSE_BYTES = 1_048_576
        const val MAX_TEMPLATE_FILE_BYTES = 5 * 1_048_576
    }
}
