/*
 * Records one edge's original length in meters (if known), the adopted length, their difference
 * and the basis, and converts all of it to and from JSON.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject

/** 实测边长与图斑边长的差值处理。原图边长保留，并记录采用依据。 */
data class EdgeAdjustment(
    val edgeId: String,
    val originalMeters: Double?,
    val adoptedMeters: Double,
    val differenceMeters: Double,
    val basis: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("edgeId", edgeId)
        .put("originalMeters", originalMeters)
        .put("adoptedMeters", adoptedMeters)
        .put("differenceMeters", differenceMeters)
        .put("basis", basis)

    companion object {
        // Because put with a null value drops the key, isNull reads a missing originalMeters back
        // as null.
        fun fromJson(o: JSONObject) = EdgeAdjustment(
            o.getString("edgeId"),
            if (o.isNull("originalMeters")) null else o.getDouble("originalMeters"),
            o.getDouble("adoptedMeters"),
            o.getDouble("differenceMeters"),
            o.optString("basis")
        )
    }
}
