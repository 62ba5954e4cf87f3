/*
 * Checks a template's source document and its runtime configuration against each other and against
 * the supplied digests. It then parses the runtime and verifies every downloaded file before
 * returning the installed template. load runs validateSource first, then the digest, identity and
 * module checks, then TemplateParser.parse, then size and SHA-256 checks on each file. Any
 * mismatch throws from require with a message. A missing JSON key throws from the getter, so
 * nothing is returned after a failed check.
 */
package com.selterio.anyfield.template

import com.selterio.anyfield.capability.CapabilityRegistry
import com.selterio.anyfield.capability.CapabilityState
import com.selterio.anyfield.propertysurvey.data.TemplateLoader
import org.json.JSONObject
import java.security.MessageDigest

object RuntimeLoader {
    fun load(
        sourceText: String,
        sourcePayloadDigest: String,
        runtimeText: String,
        runtimeDigest: String,
        files: List<DownloadedTemplateFile>,
        version: Int = 138,
    ): InstalledTemplate {
        val source = JSONObject(sourceText)
        validateSource(source)
        require(source.getString("schema") == "anyfield.survey-template/v2") { "模板版本不受支持" }
        require(TemplateDigest.serverDigest(source) == sourcePayloadDigest) { "模板内容校验失败" }

        val runtime = JSONObject(runtimeText)
        require(TemplateDigest.serverDigest(runtime) == runtimeDigest) { "模板运行配置校验失败" }
        // This ties the runtime to the source: the runtime must carry the source's sourceDigest,
        // which is recomputed here from the parsed source.
        require(runtime.getString("sourceDigest") == TemplateDigest.sourceDigest(source)) { "模板源件与运行配置不一致" }
        // Versions are compared as strings, so "2" and "2.0" count as different.
        require(
            runtime.getString("templateId") == source.getString("templateId") &&
                runtime.getString("version") == source.getString("version")
        ) { "模板身份不一致" }
        require(runtime.getInt("minClientVersionCode") == source.getInt("minClientVersionCode")) { "模板版本要求不一致" }

        // The runtime text is what gets parsed. The source's module flags must then agree with the
        // parsed definition.
        val installed = TemplateParser.parse(runtimeText, version, sourceText)
        val modules = source.getJSONObject("modules")
        // Every module key in the parsed definition must exist in the source's modules object, or
        // getJSONObject throws.
        installed.definition.modules.forEach { (key, enabled) ->
            require(modules.getJSONObject(key).getBoolean("enabled") == enabled) { "模板功能配置不一致" }
        }
        val expected = installed.definition.templateFiles.all
        // Both the count and the set of references must match. With expected {A, B}, files [A, A]
        // pass the size check but fail the set check.
        require(files.size == expected.size && files.map { it.reference }.toSet() == expected.toSet()) { "模板资源不完整" }
        files.forEach { file ->
            require(file.bytes.size.toLong() == file.reference.sizeBytes && sha256(file.bytes) == file.reference.sha256) {
                "${file.reference.fileName}校验失败"
            }
        }
        // The result is discarded. Only an exception thrown here affects the outcome.
        if (installed.definition.modules["sketch"] == true) TemplateLoader.parse(runtimeText)
        return installed
    }

    /**
     * Checks only the source's structure and references, not its digests.
     */
    fun validateSource(source: JSONObject) {
        require(source.getString("schema") == "anyfield.survey-template/v2" && !source.has("businessFamily")) {
            "模板配置不受支持"
        }
        val expectedModules = setOf("survey", "photo", "sketch", "map", "propertyPlan")
        val modulesObject = source.getJSONObject("modules")
        // The module keys must be exactly these five. A missing or extra key fails.
        require(modulesObject.keys().asSequence().toSet() == expectedModules) { "模板包含不支持的功能" }
        val modules = expectedModules.associateWith { modulesObject.getJSONObject(it).getBoolean("enabled") }
        // At least one module must be enabled, so all false fails.
        require(modules.values.any { it }) { "模板没有可用功能" }
        // Enabling propertyPlan requires sketch to be enabled and a drawingFrame entry in
        // templateFiles.
        require(modules["propertyPlan"] != true || (modules["sketch"] == true && source.getJSONObject("templateFiles").has("drawingFrame"))) {
            "房产平面图需要草图及图框"
        }
        // Only configuration and drawingFrame keys are allowed. An empty templateFiles passes this
        // check.
        require(source.getJSONObject("templateFiles").keys().asSequence().all { it in setOf("configuration", "drawingFrame") }) {
            "模板包含不支持的资料"
        }
        val pages = source.getJSONArray("pages")
        for (index in 0 until pages.length()) {
            val page = pages.getJSONObject(index)
            // An unknown capabilityId makes find return null, which fails the check just as a
            // non-AVAILABLE state does.
            require(
                modules[page.getString("module")] == true &&
                    CapabilityRegistry.find(page.getString("capabilityId"))?.state == CapabilityState.AVAILABLE,
            ) { "模板引用了不可用功能" }
        }
        val dictionaries = source.optJSONObject("projectDictionaries")
        val markers = dictionaries?.optJSONObject("businessMarkers")
        // optBoolean returns false when enabled is absent. A missing dictionaries or markers
        // object gives null, so in both cases the check is skipped.
        if (markers?.optBoolean("enabled") == true) {
            require(modules["survey"] == true && source.optJSONObject("roles")?.has("markerLink") == true) { "业务标记缺少调查关联" }
        }
        // This runs last and its return value is not kept.
        TemplateParser.parseTemplateFiles(source)
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
