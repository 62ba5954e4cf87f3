/*
 * Builds the JSON for one survey-only template in two forms, a source payload and a compiled
 * runtime, and parses them into an InstalledTemplate for tests. runtime copies the id, version and
 * name from the source it is given and stores that source's digest, so the two forms stay linked.
 * installed parses the runtime text together with the source text. The runtime's single page has a
 * house section with a numbered text field and a choice field, plus a repeating members section
 * split by variant.
 */
package com.selterio.anyfield.template

import org.json.JSONArray
import org.json.JSONObject

/** A small survey-only template: its source payload and the runtime compiled from it. */
object TemplateFixture {
    /**
     * All five modules are listed, and only survey is enabled. templateFiles gets a drawing frame
     * only when bytes are given, so by default it is an empty object.
     */
    fun source(id: String = "house-survey", version: String = "1.0", frame: ByteArray? = null): JSONObject = JSONObject()
        .put("schema", "anyfield.survey-template/v2")
        .put("templateId", id).put("version", version).put("minClientVersionCode", 1)
        .put("name", "房屋调查").put("description", "测试模板").put("templateType", "survey")
        .put("access", "free").put("templateCategory", "property")
        .put("modules", JSONObject().apply {
            listOf("survey", "photo", "sketch", "map", "propertyPlan").forEach {
                put(it, JSONObject().put("enabled", it == "survey"))
            }
        })
        .put("templateFiles", JSONObject().apply { if (frame != null) put("drawingFrame", frameEntry(frame)) })
        .put("pages", JSONArray().put(JSONObject().put("module", "survey").put("capabilityId", "survey.form.v1")))
        .put("roles", JSONObject())

    /**
     * The object section numbers objects through field no in section house on page home, with
     * prefix H, four digits and auto-increment. The module flags match the source: only survey is
     * on.
     */
    fun runtime(source: JSONObject = source(), page: JSONObject = surveyPage()): JSONObject = JSONObject()
        .put("schema", TemplateParser.SCHEMA)
        .put("templateId", source.getString("templateId")).put("version", source.getString("version"))
        .put("name", source.getString("name")).put("minClientVersionCode", 1)
        .put("sourceDigest", TemplateDigest.sourceDigest(source))
        .put("compiler", "anyweb.template-compiler/2.1.0")
        .put("modules", JSONObject().put("survey", true).put("photo", false).put("sketch", false).put("map", false).put("propertyPlan", false))
        .put("pages", JSONArray().put(page))
        .put("object", JSONObject()
            .put("numberField", JSONObject().put("pageId", "home").put("sectionId", "house").put("fieldId", "no"))
            .put("numberRule", JSONObject().put("prefix", "H").put("digits", 4).put("autoIncrement", true))
            .put("term", "房屋").put("numberLabel", "房屋编号")
            .put("listSummaryFields", JSONArray()).put("searchFields", JSONArray()))
        .put("roles", JSONObject())
        .put("workspace", JSONObject()
            .put("title", JSONObject().put("softwareTitle", "AnyField").put("projectTitle", "项目").put("objectLabel", "房屋"))
            .put("texts", JSONObject().put("listTitle", "房屋").put("searchPlaceholder", "搜索").put("newProjectLabel", "新建").put("emptyText", "暂无"))
            .put("projectMenu", JSONArray().put("project.settings")))

    /**
     * The members section repeats a record. kind picks the variant and name is common to both:
     * adult adds job and child adds school. All four fields are declared on the record.
     */
    fun surveyPage(capabilityId: String = "survey.form.v1"): JSONObject = JSONObject()
        .put("id", "home").put("title", "调查").put("module", "survey").put("capabilityId", capabilityId).put("access", "free")
        .put("sections", JSONArray()
            .put(JSONObject().put("id", "house").put("title", "房屋").put("fields", JSONArray()
                .put(field("no", "text")).put(field("use", "single_choice").put("options", JSONArray()
                    .put(JSONObject().put("value", "home").put("label", "住宅"))))))
            .put(JSONObject().put("id", "members").put("title", "成员").put("cardinality", "many")
                .put("record", JSONObject().put("id", "member").put("label", "成员").put("addLabel", "添加成员")
                    .put("variantSelector", JSONObject().put("fieldId", "kind").put("commonFieldIds", JSONArray().put("name"))
                        .put("variants", JSONArray()
                            .put(JSONObject().put("value", "adult").put("label", "成人").put("fieldIds", JSONArray().put("job")))
                            .put(JSONObject().put("value", "child").put("label", "儿童").put("fieldIds", JSONArray().put("school"))))))
                .put("fields", JSONArray().put(field("kind", "text")).put(field("name", "text"))
                    .put(field("job", "text")).put(field("school", "text")))))

    /**
     * Lowercase hex with two characters per byte, so 64 characters for the 32-byte digest.
     */
    fun sha256(bytes: ByteArray): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The digest serves as the asset id and the checksum, and it is part of the download path, so
     * different frame bytes get different entries.
     */
    private fun frameEntry(bytes: ByteArray): JSONObject = sha256(bytes).let { digest ->
        JSONObject().put("kind", "drawing_frame").put("assetId", digest).put("sha256", digest)
            .put("fileName", "frame.dxf").put("sizeBytes", bytes.size)
            .put("downloadUrl", "/api/v1/anyfield/template-assets/$digest/frame.dxf")
    }

    /**
     * The label repeats the id.
     */
    private fun field(id: String, type: String) = JSONObject().put("id", id).put("label", id).put("type", type)

    /**
     * Parses the runtime compiled from the given source and passes the source text along.
     */
    fun installed(source: JSONObject = source()): InstalledTemplate =
        TemplateParser.parse(runtime(source).toString(), sourceJson = source.toString())
}
