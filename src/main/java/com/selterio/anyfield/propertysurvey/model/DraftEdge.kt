/*
 * Connects a start and an end draft node by their IDs, with optional curve control point,
 * direction hint, style, color and measurement IDs, and converts to and from JSON under matching
 * keys. fromJson tolerates absent optional fields, while id, startNodeId and endNodeId are
 * required.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONArray
import org.json.JSONObject

/** Connects two draft nodes while optional control point and measurements describe the edge. */
data class DraftEdge(
    val id: String = id("e"),
    var startNodeId: String,
    var endNodeId: String,
    var kind: EdgeKind = EdgeKind.LINE,
    var controlX: Float? = null,
    var controlY: Float? = null,
    var directionHint: String? = null,
    var lineStyle: String = "solid",
    var color: Int? = null,
    var measurementIds: MutableList<String> = mutableListOf(),
) {
    /**
     * In org.json, putting a null value removes the key, so unset optional fields are left out of
     * the output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("startNodeId", startNodeId)
        .put("endNodeId", endNodeId)
        .put("kind", kind.name)
        .put("controlX", controlX)
        .put("controlY", controlY)
        .put("directionHint", directionHint)
        .put("lineStyle", lineStyle)
        .put("color", color)
        .put("measurementIds", JSONArray(measurementIds))

    companion object {
        // An absent or unknown kind falls back to LINE, and an absent or null controlX, controlY
        // or color becomes null, because isNull is true for a missing key.
        fun fromJson(o: JSONObject): DraftEdge = DraftEdge(
            id = o.getString("id"),
            startNodeId = o.getString("startNodeId"),
            endNodeId = o.getString("endNodeId"),
            kind = runCatching { EdgeKind.valueOf(o.optString("kind", "LINE")) }.getOrDefault(EdgeKind.LINE),
            controlX = if (o.isNull("controlX")) null else o.optDouble("controlX").toFloat(),
            controlY = if (o.isNull("controlY")) null else o.optDouble("controlY").toFloat(),
            directionHint = o.optionalString("directionHint"),
            lineStyle = o.optString("lineStyle", "solid"),
            color = if (o.isNull("color")) null else o.optInt("color"),
            measurementIds = o.optJSONArray("measurementIds")?.strings() ?: mutableListOf(),
        )
    }
}
