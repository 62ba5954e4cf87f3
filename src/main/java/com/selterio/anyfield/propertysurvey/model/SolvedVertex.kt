/*
 * Holds one solved vertex position in meters, tied to the id of its source node.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject

data class SolvedVertex(val sourceNodeId: String, val xMeters: Double, val yMeters: Double) {
    fun toJson(): JSONObject = JSONObject()
        .put("sourceNodeId", sourceNodeId)
        .put("xMeters", xMeters)
        .put("yMeters", yMeters)

    companion object {
        // Every key is required here: getString and getDouble throw JSONException when one is
        // missing.
        fun fromJson(o: JSONObject): SolvedVertex = SolvedVertex(
            o.getString("sourceNodeId"),
            o.getDouble("xMeters"),
            o.getDouble("yMeters")
        )
    }
}
