/*
 * Serializes a draft node's id and position to and from JSON.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject

/** 调绘节点：只有语义标记与位置。 */
data class DraftNode(
    val id: String = id("n"),
    var x: Float,
    var y: Float
) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("x", x).put("y", y)

    companion object {
        // A missing id, x or y makes the getter throw a JSONException.
        fun fromJson(o: JSONObject) = DraftNode(o.getString("id"), o.getDouble("x").toFloat(), o.getDouble("y").toFloat())
    }
}
