/*
 * Describes one solver finding, optionally tied to a face with related edge and measurement ids,
 * and converts it to and from JSONObject.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONArray
import org.json.JSONObject

data class SolveDiagnostic(
    val faceId: String? = null,
    val kind: String,
    val message: String,
    val edgeIds: List<String> = mutableListOf(),
    val measurementIds: List<String> = mutableListOf()
) {
    /**
     * A null faceId makes put drop that key, so the JSON omits it.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("faceId", faceId)
        .put("kind", kind)
        .put("message", message)
        .put("edgeIds", JSONArray(edgeIds))
        .put("measurementIds", JSONArray(measurementIds))

    companion object {
        // A missing kind reads as general, a missing message as an empty string, and absent id
        // arrays as empty lists.
        fun fromJson(o: JSONObject): SolveDiagnostic =
            SolveDiagnostic(
                faceId = o.optionalString("faceId"),
                kind = o.optString("kind", "general"),
                message = o.optString("message"),
                edgeIds = o.optJSONArray("edgeIds")?.strings() ?: mutableListOf(),
                measurementIds = o.optJSONArray("measurementIds")?.strings() ?: mutableListOf()
            )
    }
}
