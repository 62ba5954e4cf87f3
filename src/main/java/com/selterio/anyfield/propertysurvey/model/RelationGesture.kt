/*
 * Records a line between two coordinates that can also carry source and target edge ids, a
 * relation type, a label and a resolved flag, and converts it to and from a JSON object keyed by
 * property name.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject

data class RelationGesture(
    val id: String = id("r"),
    var fromEdgeId: String? = null,
    var toEdgeId: String? = null,
    var fromX: Float, var fromY: Float,
    var toX: Float, var toY: Float,
    var relationType: String = "unresolved",
    var label: String = "",
    var resolved: Boolean = false
) {
    /**
     * JSONObject.put with a null value removes the key, so a null fromEdgeId or toEdgeId is left
     * out of the output.
     */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("fromEdgeId", fromEdgeId).put("toEdgeId", toEdgeId)
        .put("fromX", fromX).put("fromY", fromY).put("toX", toX).put("toY", toY)
        .put("relationType", relationType).put("label", label).put("resolved", resolved)
    companion object {
        // The id and all four coordinates are required, and getString or getDouble throws if one
        // is missing; relationType falls back to "unresolved", label to empty and resolved to
        // false.
        fun fromJson(o: JSONObject) = RelationGesture(
            o.getString("id"), o.optionalString("fromEdgeId"), o.optionalString("toEdgeId"),
            o.getDouble("fromX").toFloat(), o.getDouble("fromY").toFloat(),
            o.getDouble("toX").toFloat(), o.getDouble("toY").toFloat(),
            o.optString("relationType", "unresolved"), o.optString("label"), o.optBoolean("resolved")
        )
    }
}
