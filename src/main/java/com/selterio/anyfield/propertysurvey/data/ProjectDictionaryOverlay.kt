/*
 * Merges a project configuration into a template runtime JSON string and returns the merged text.
 * `validate` checks the configuration's schema, revision and dictionary sizes, and `apply` calls
 * it before merging. `apply` then swaps in whole sketch dictionaries and the property plan, and
 * parses the result through `TemplateLoader`.
 */
package com.selterio.anyfield.propertysurvey.data

import org.json.JSONObject

/**
 * Applies a project dictionary on top of one exact template runtime.
 * Only the listed sketch dictionaries and the property plan are replaced by the project configuration.
 */
object ProjectDictionaryOverlay {
    /**
     * Sketch arrays that are absent pass; when present, structures may hold at most 300 entries
     * and attachment types at most 500.
     */
    fun validate(configuration: JSONObject) {
        require(configuration.getString("schema") == "any.project-runtime/v2") { "项目配置不受支持" }
        require(configuration.getInt("revision") > 0) { "项目配置修订无效" }
        val sketch = configuration.getJSONObject("sketch")
        require(!sketch.has("structures") || sketch.getJSONArray("structures").length() <= 300) { "项目字典超出范围" }
        require(!sketch.has("attachmentTypes") || sketch.getJSONArray("attachmentTypes").length() <= 500) { "项目字典超出范围" }
    }

    /**
     * A null configuration returns the runtime text unchanged. Otherwise every listed key present
     * in the configuration's sketch replaces the runtime's value whole, with no element merge.
     */
    fun apply(runtime: String, configuration: JSONObject?): String {
        if (configuration == null) return runtime
        validate(configuration)
        val runtimeJson = JSONObject(runtime)
        require(runtimeJson.getString("templateId") == configuration.getString("templateId") &&
            runtimeJson.getString("version") == configuration.getString("templateVersion")) {
            "项目配置模板版本不一致"
        }
        val sketch = runtimeJson.getJSONObject("sketch")
        val overlaySketch = configuration.getJSONObject("sketch")
        listOf("structures", "attachmentTypes", "businessMarkers").forEach { key ->
            if (overlaySketch.has(key)) sketch.put(key, overlaySketch.get(key))
        }
        if (configuration.has("propertyPlan")) {
            require(runtimeJson.getJSONObject("modules").getBoolean("propertyPlan")) {
                "当前模板未启用房产平面图"
            }
            // The property plan is copied through its text form, so the runtime tree does not hold
            // the configuration's object.
            runtimeJson.put("propertyPlan", JSONObject(configuration.getJSONObject("propertyPlan").toString()))
        }
        // The parsed template is discarded; a parse failure throws before any merged text is
        // returned.
        TemplateLoader.parse(runtimeJson.toString())
        return runtimeJson.toString()
    }
}
