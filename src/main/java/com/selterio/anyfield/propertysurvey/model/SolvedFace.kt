/*
 * Holds one solved face as its vertex list, per-edge adjustments and area, and converts it to and
 * from org.json, passing each list element to the SolvedVertex and EdgeAdjustment converters.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONArray
import org.json.JSONObject

data class SolvedFace(
    val faceId: String,
    val vertices: List<SolvedVertex>,
    val edgeAdjustments: List<EdgeAdjustment>,
    val areaSquareMeters: Double
) {
    fun toJson(): JSONObject = JSONObject()
        .put("faceId", faceId)
        .put("vertices", JSONArray().also { array -> vertices.forEach { array.put(it.toJson()) } })
        .put("edgeAdjustments", JSONArray().also { array -> edgeAdjustments.forEach { array.put(it.toJson()) } })
        .put("areaSquareMeters", areaSquareMeters)

    companion object {
        // Only faceId is required, since getString throws JSONException if it is absent. Missing
        // arrays become empty lists, and a missing area reads as NaN from optDouble.
        fun fromJson(o: JSONObject): SolvedFace = SolvedFace(
            faceId = o.getString("faceId"),
            vertices = buildList {
                o.optJSONArray("vertices")?.objects()?.forEach { add(SolvedVertex.fromJson(it as JSONObject)) }
            },
            edgeAdjustments = buildList {
                o.optJSONArray("edgeAdjustments")?.objects()?.forEach { add(EdgeAdjustment.fromJson(it as JSONObject)) }
            },
            areaSquareMeters = o.optDouble("areaSquareMeters")
        )
    }
}
