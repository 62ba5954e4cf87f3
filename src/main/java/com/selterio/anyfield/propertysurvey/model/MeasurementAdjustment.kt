/*
 * Records a measurement's original and adopted values in meters with their difference and a basis
 * label, and round-trips them through JSON.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject

data class MeasurementAdjustment(
    val measurementId: String,
    val originalMeters: Double,
    val adoptedMeters: Double,
    val differenceMeters: Double,
    val basis: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("measurementId", measurementId)
        .put("originalMeters", originalMeters)
        .put("adoptedMeters", adoptedMeters)
        .put("differenceMeters", differenceMeters)
        .put("basis", basis)

    companion object {
        // The three numbers must be present or getDouble throws; differenceMeters is read as
        // stored, not recomputed, and basis defaults to empty text.
        fun fromJson(o: JSONObject) = MeasurementAdjustment(
            measurementId = o.getString("measurementId"),
            originalMeters = o.getDouble("originalMeters"),
            adoptedMeters = o.getDouble("adoptedMeters"),
            differenceMeters = o.getDouble("differenceMeters"),
            basis = o.optString("basis"),
        )
    }
}
