/*
 * Holds a freehand stroke's region, color, width and ordered points, and round-trips it through
 * JSON.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONArray
import org.json.JSONObject

/** 手写批注/调绘线。 */
data class InkStroke(
    val id: String = id("i"),
    var region: String = "drawing",
    var color: Int = 0xFF17201D.toInt(),
    var width: Float = 2.2f,
    val points: MutableList<PPoint> = mutableListOf()
) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("region", region).put("color", color)
        .put("width", width).put("points", JSONArray().apply { points.forEach { put(it.toJson()) } })

    companion object {
        // An absent region, color or width falls back to the constructor defaults, and a missing
        // points array gives an empty list; each entry from objects() is cast to JSONArray for
        // PPoint.fromJson.
        fun fromJson(o: JSONObject) = InkStroke(
            o.getString("id"), o.optString("region", "drawing"), o.optInt("color", 0xFF17201D.toInt()),
            o.optDouble("width", 2.2).toFloat(), mutableListOf<PPoint>().also { p ->
                o.optJSONArray("points")?.objects()?.forEach { p.add(PPoint.fromJson(it as JSONArray)) }
            })
    }
}
