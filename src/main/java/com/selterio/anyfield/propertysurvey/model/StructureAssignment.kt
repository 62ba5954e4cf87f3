/*
 * Represents one structure entry with its raw text, standard code, floor, optional face and anchor
 * point. It maps that entry to and from an org.json object under matching keys, so toJson and
 * fromJson must change together.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject

data class StructureAssignment(
    val id: String = id("s"),
    var rawText: String,
    var standardCode: String,
    var floorText: String = "1",
    var faceId: String? = null,
    var anchorX: Float,
    var anchorY: Float,
    var confirmed: Boolean = true,
    var manualAnchor: Boolean = false,
    var sortIndex: Int = 0
) {
    /**
     * Throws IllegalArgumentException for a negative sortIndex, including one read back by
     * fromJson.
     */
    init { require(sortIndex >= 0) { "结构原序号不能为负数" } }

    /**
     * A null faceId leaves its key out rather than storing null, and anchors are widened to
     * Double.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("rawText", rawText)
        .put("standardCode", standardCode)
        .put("floorText", floorText)
        .put("faceId", faceId)
        .put("anchorX", anchorX.toDouble())
        .put("anchorY", anchorY.toDouble())
        .put("confirmed", confirmed)
        .put("manualAnchor", manualAnchor)
        .put("sortIndex", sortIndex)

    companion object {
        // Only id is required: a missing anchor reads as NaN and a missing floor as "1".
        fun fromJson(o: JSONObject): StructureAssignment = StructureAssignment(
            id = o.getString("id"),
            rawText = o.optString("rawText"),
            standardCode = o.optString("standardCode"),
            floorText = o.optString("floorText", "1"),
            faceId = o.optionalString("faceId"),
            anchorX = o.optDouble("anchorX").toFloat(),
            anchorY = o.optDouble("anchorY").toFloat(),
            confirmed = o.optBoolean("confirmed", true),
            manualAnchor = o.optBoolean("manualAnchor", false),
            sortIndex = o.optInt("sortIndex", 0)
        )
    }
}
