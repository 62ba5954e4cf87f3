/*
 * Stores a constraint tying one node to two edges, and writes and reads it as a JSONObject under
 * the same keys.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject

data class RightAngleConstraint(
    val id: String = id("ra"),
    var nodeId: String,
    var edgeAId: String,
    var edgeBId: String,
    var source: String = "angle_mark",
    var confirmed: Boolean = true,
    var createdAt: Long = System.currentTimeMillis()
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("nodeId", nodeId)
        .put("edgeAId", edgeAId)
        .put("edgeBId", edgeBId)
        .put("source", source)
        .put("confirmed", confirmed)
        .put("createdAt", createdAt)

    companion object {
        // Arguments go positionally in constructor order; a missing id, nodeId or edge id throws
        // JSONException, and a missing createdAt reads as 0, not the current time.
        fun fromJson(o: JSONObject): RightAngleConstraint =
            RightAngleConstraint(
                o.getString("id"),
                o.getString("nodeId"),
                o.getString("edgeAId"),
                o.getString("edgeBId"),
                o.optString("source", "angle_mark"),
                o.optBoolean("confirmed", true),
                o.optLong("createdAt")
            )
    }
}
