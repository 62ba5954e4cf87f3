/*
 * Holds a business marker record, tied to a group and optionally to a record, with its geometry as
 * a list of x/y points, and converts it to and from org.json objects. toJson writes every field
 * and each point as an object with x and y keys. fromJson reads that same shape back, rejecting
 * unknown keys and non-numeric coordinates with IllegalArgumentException.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONArray
import org.json.JSONObject

data class BusinessMarker(
    val markerId: String = id("bm"),
    var businessNumber: String,
    val groupId: String,
    var recordId: String? = null,
    val geometryType: String,
    val points: List<PPoint>,
) {
    /**
     * A null recordId is written as JSONObject.NULL so the key stays present, since putting a
     * plain null removes the mapping.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("markerId", markerId).put("businessNumber", businessNumber).put("groupId", groupId)
        .put("recordId", recordId ?: JSONObject.NULL).put("geometryType", geometryType)
        .put("points", JSONArray().also { array -> points.forEach { array.put(JSONObject().put("x", it.x).put("y", it.y)) } })

    companion object {
        // Only extra keys are checked against this set; a missing key fails later in getString or
        // getJSONArray with a JSONException.
        private val fields = setOf("markerId", "businessNumber", "groupId", "recordId", "geometryType", "points")

        fun fromJson(value: JSONObject): BusinessMarker {
            // Runs before any field is read, so an object with an extra key such as "color" is
            // rejected outright.
            require(value.keys().asSequence().all(fields::contains)) { "业务标记包含未知属性" }
            val pointArray = value.getJSONArray("points")
            return BusinessMarker(
                markerId = value.getString("markerId"), businessNumber = value.getString("businessNumber"),
                groupId = value.getString("groupId"), recordId = if (value.isNull("recordId")) null else value.getString("recordId"),
                geometryType = value.getString("geometryType"),
                points = (0 until pointArray.length()).map { index ->
                    val point = pointArray.getJSONObject(index)
                    // Each point needs exactly the keys x and y; {"x":1,"y":2,"z":0} fails the
                    // length check.
                    require(point.length() == 2 && point.has("x") && point.has("y")) { "业务标记坐标包含未知属性" }
                    // A numeric string such as "1.5" is rejected here rather than being converted
                    // by getDouble.
                    require(point.get("x") is Number && point.get("y") is Number) { "业务标记坐标必须为数值" }
                    PPoint(point.getDouble("x").toFloat(), point.getDouble("y").toFloat())
                },
            )
        }
    }
}
