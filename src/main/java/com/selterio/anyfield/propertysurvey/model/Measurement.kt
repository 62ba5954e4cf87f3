/*
 * Holds one survey measurement, its length in meters and the edges and nodes it is tied to, and
 * converts it to and from a JSON object.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONArray
import org.json.JSONObject

data class Measurement(
    val id: String = id("m"),
    var rawText: String,
    var valueMeters: Double? = rawText.toDoubleOrNull(),
    var edgeIds: MutableList<String> = mutableListOf(),
    var nodeIds: MutableList<String> = mutableListOf(),
    var anchorX: Float,
    var anchorY: Float,
    var kind: String = "segment",
    var source: String = "manual",
    var confirmed: Boolean = false,
    var targetEdgeId: String? = null,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("rawText", rawText)
        .put("valueMeters", valueMeters)
        .put("edgeIds", JSONArray(edgeIds))
        .put("nodeIds", JSONArray(nodeIds))
        .put("anchorX", anchorX.toDouble())
        .put("anchorY", anchorY.toDouble())
        .put("kind", kind)
        .put("source", source)
        .put("confirmed", confirmed)
        .put("targetEdgeId", targetEdgeId)

    companion object {
        // Only id is required and a missing one throws; every other key falls back to a default,
        // and a blank targetEdgeId becomes null.
        fun fromJson(o: JSONObject) = Measurement(
            id = o.getString("id"),
            rawText = o.optString("rawText"),
            valueMeters = if (o.isNull("valueMeters")) null else o.optDouble("valueMeters"),
            edgeIds = o.optJSONArray("edgeIds")?.strings() ?: mutableListOf(),
            nodeIds = o.optJSONArray("nodeIds")?.strings() ?: mutableListOf(),
            anchorX = o.optDouble("anchorX").toFloat(),
            anchorY = o.optDouble("anchorY").toFloat(),
            kind = o.optString("kind", "segment"),
            source = o.optString("source", "manual"),
            confirmed = o.optBoolean("confirmed"),
            targetEdgeId = o.optionalString("targetEdgeId"),
        )
    }
}
