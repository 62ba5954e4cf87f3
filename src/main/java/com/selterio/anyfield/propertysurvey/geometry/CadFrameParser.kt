/*
 * Checks a JSON frame description against a fixed schema and returns the same object, then checks
 * that a caller's value map covers the frame's visible attribute tags. read checks the root
 * fields, then each drawing object by kind, then the viewports. It stops at the first failure,
 * through require or a JSONException from a missing or mistyped field. validateBindings expects a
 * frame that read has already accepted, because it reads through lenient opt getters.
 */
package com.selterio.anyfield.propertysurvey.geometry

import org.json.JSONArray
import org.json.JSONObject

object CadFrameParser {
    const val SCHEMA = "any.cad-frame/v1"

    fun read(text: String): JSONObject {
        val root = JSONObject(text)
        // The schema string must match exactly, so any other version is rejected before the
        // remaining fields are read.
        require(root.getString("schema") == SCHEMA) { "图框配置不受支持" }
        // Each of the three values must be finite and strictly positive, so zero, negative, NaN or
        // infinite values fail.
        listOf("baseScale", "innerWidth", "innerHeight").forEach {
            val value = root.getDouble(it)
            require(value.isFinite() && value > 0.0) { "图框尺寸或比例无效" }
        }
        require(root.getString("scaleMode") in setOf("自动", "固定")) { "图框比例方式无效" }
        require(root.getInt("scaleStep") > 0) { "图框比例步长无效" }
        require(root.getString("sourceFormat") == "ASCII-DXF" && root.getString("block").isNotBlank()) { "图框来源无效" }
        require(
            root.getInt("fixedScale") > 0 &&
                root.getDouble("viewportCenterX").isFinite() &&
                root.getDouble("viewportCenterY").isFinite()
        ) { "图框比例或中心无效" }
        val objects = root.getJSONArray("objects")
        // An empty list fails, and so does one with more than 20,000 objects.
        require(objects.length() in 1..20_000) { "图框没有有效图形" }
        for (index in 0 until objects.length()) {
            val geometry = objects.getJSONObject(index)
            require(geometry.getString("layer").isNotBlank()) { "图框图层无效" }
            require(geometry.getInt("color") in 1..255) { "图框图层无效" }
            when (geometry.getString("kind")) {
                "line" -> {
                    checkPair(geometry, "start")
                    checkPair(geometry, "end")
                }
                "attribute", "text" -> checkText(geometry)
                "polyline" -> {
                    val points = geometry.getJSONArray("points")
                    // Points are a flat list of alternating coordinates, so at least four values
                    // and an even count mean two or more whole pairs; six values give three
                    // points, while five fail.
                    require(points.length() >= 4 && points.length() % 2 == 0) { "图框线坐标无效" }
                    for (pointIndex in 0 until points.length()) require(points.getDouble(pointIndex).isFinite()) { "图框线坐标无效" }
                    // This is read only to confirm that closed exists as a boolean; its value is
                    // not used.
                    geometry.getBoolean("closed")
                }
                else -> error("图框图形类型不受支持")
            }
        }
        require(root.getJSONArray("textStyles").length() <= 200) { "图框文字样式过多" }
        val viewports = root.getJSONArray("viewports")
        require(viewports.length() <= 64) { "图框绘图区过多" }
        val viewportIds = mutableSetOf<Int>()
        for (index in 0 until viewports.length()) {
            val viewport = viewports.getJSONObject(index)
            // add returns false for an index already seen, so a repeated index fails, as does zero
            // or a negative index.
            require(viewport.getInt("index") > 0 && viewportIds.add(viewport.getInt("index"))) { "图框绘图区无效" }
            listOf("minX", "minY", "maxX", "maxY").forEach { require(viewport.getDouble(it).isFinite()) { "图框绘图区无效" } }
            require(viewport.getDouble("maxX") > viewport.getDouble("minX") && viewport.getDouble("maxY") > viewport.getDouble("minY")) { "图框绘图区无效" }
        }
        return root
    }

    private fun checkPair(geometry: JSONObject, key: String) {
        val value = geometry.getJSONArray(key)
        require(value.length() == 2) { "图框坐标无效" }
        require(value.getDouble(0).isFinite() && value.getDouble(1).isFinite()) { "图框坐标无效" }
    }

    private fun checkText(geometry: JSONObject) {
        checkPair(geometry, "insert")
        checkPair(geometry, "align")
        val height = geometry.getDouble("height")
        require(height.isFinite() && height > 0.0) { "图框文字尺寸无效" }
        val width = geometry.getDouble("widthFactor")
        require(width.isFinite() && width > 0.0) { "图框文字尺寸无效" }
        // These lookups only require the fields to be present; their values are discarded.
        geometry.getString("tag")
        geometry.getString("text")
        geometry.getString("style")
        geometry.getBoolean("invisible")
        val rotation = geometry.getDouble("rotation")
        require(rotation.isFinite()) { "图框文字方向无效" }
        val oblique = geometry.getDouble("oblique")
        require(oblique.isFinite()) { "图框文字方向无效" }
        geometry.getInt("hAlign")
        geometry.getInt("vAlign")
    }

    fun validateBindings(frame: JSONObject, values: Map<String, String>) {
        val objects = frame.getJSONArray("objects")
        val geometry = (0 until objects.length()).map { objects.getJSONObject(it) }
        val usedTags = geometry
            .filter { it.optString("kind") == "attribute" && !it.optBoolean("invisible") }
            .map { it.optString("tag") }
            .toSet()
        // CONFIG is exempt; every other visible attribute tag needs a key in values, even if its
        // value is blank.
        val unboundTags = usedTags.filter { tag -> tag != "CONFIG" && tag !in values }
        require(unboundTags.isEmpty()) {
            "图框属性未绑定调查项或计算值：${unboundTags.joinToString("、")}"
        }
        val structureTag = Regex("结构[1-9][0-9]*")
        // Frames with no attribute tag matching the structure pattern skip the capacity check.
        if (usedTags.none { it.matches(structureTag) }) return
        // A non-blank structure value whose tag has no visible attribute cannot be placed; values
        // holding 结构3 against a frame with only 结构1 and 结构2 is rejected.
        val overflowReferences = values
            .filter { (tag, value) -> tag.matches(structureTag) && value.isNotBlank() && tag !in usedTags }
        require(overflowReferences.isEmpty()) {
            "结构汇总超过本DXF明细区容量，请增加结构/面积属性行后重新发布图框"
        }
    }
}
