/*
 * Holds one solver run's outcome (status, message, issues, solved faces, diagnostics, measurement
 * adjustments and digit settings) together with the input revision it came from, and converts it
 * to and from org.json objects. Each nested list is written and read through its element type's
 * own toJson and fromJson, so the key names in both methods must stay matched.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONArray
import org.json.JSONObject

data class SolveRecord(
    val inputRevision: Long,
    val status: String,
    val message: String,
    val issues: List<String> = emptyList(),
    val faces: List<SolvedFace> = emptyList(),
    val diagnostics: List<SolveDiagnostic> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val solverVersion: String = "",
    val toleranceMeters: Double = 0.05,
    val measurementAdjustments: List<MeasurementAdjustment> = emptyList(),
    val lengthDigits: Int = -1,
    val areaDigits: Int = -1
) {
    fun toJson(): JSONObject = JSONObject()
        .put("inputRevision", inputRevision)
        .put("status", status)
        .put("message", message)
        .put("issues", JSONArray(issues))
        .put("faces", JSONArray().also { array -> faces.forEach { array.put(it.toJson()) } })
        .put("diagnostics", JSONArray().also { array -> diagnostics.forEach { array.put(it.toJson()) } })
        .put("createdAt", createdAt)
        .put("solverVersion", solverVersion)
        .put("toleranceMeters", toleranceMeters)
        .put("lengthDigits", lengthDigits)
        .put("areaDigits", areaDigits)
        .put("measurementAdjustments", JSONArray().also { array -> measurementAdjustments.forEach { array.put(it.toJson()) } })

    companion object {
        // Missing top-level keys never throw: optLong gives 0, optString gives "", and tolerance
        // and digits fall back to the constructor defaults of 0.05 and -1. An absent createdAt
        // reads as 0, not the current time.
        fun fromJson(o: JSONObject): SolveRecord = SolveRecord(
            inputRevision = o.optLong("inputRevision"),
            status = o.optString("status"),
            message = o.optString("message"),
            issues = o.optJSONArray("issues")?.strings().orEmpty(),
            faces = buildList {
                // A missing or non-array key yields an empty list; an element that is not a
                // JSONObject makes the cast throw ClassCastException.
                o.optJSONArray("faces")?.objects()?.forEach { add(SolvedFace.fromJson(it as JSONObject)) }
            },
            diagnostics = buildList {
                o.optJSONArray("diagnostics")?.objects()?.forEach { add(SolveDiagnostic.fromJson(it as JSONObject)) }
            },
            createdAt = o.optLong("createdAt"),
            solverVersion = o.optString("solverVersion"),
            toleranceMeters = o.optDouble("toleranceMeters", 0.05),
            lengthDigits = o.optInt("lengthDigits", -1),
            areaDigits = o.optInt("areaDigits", -1),
            measurementAdjustments = buildList {
                o.optJSONArray("measurementAdjustments")?.objects()?.forEach { add(MeasurementAdjustment.fromJson(it as JSONObject)) }
            }
        )
    }
}
