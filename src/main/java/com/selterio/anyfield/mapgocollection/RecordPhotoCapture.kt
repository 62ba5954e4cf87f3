/*
 * Holds a photo count for one form record and converts it to and from a JSONObject, where read
 * reverses json using the same four keys.
 */
package com.selterio.anyfield.mapgocollection

import org.json.JSONObject

data class RecordPhotoCapture(
    val formId: String,
    val recordId: String,
    val recordNumber: String,
    val count: Int
) {
    fun json(): JSONObject = JSONObject()
        .put("formId", formId)
        .put("recordId", recordId)
        .put("recordNumber", recordNumber)
        .put("count", count)

    companion object {
        // getString and getInt throw JSONException on a missing or uncoercible key, so the input
        // needs all four keys.
        fun read(json: JSONObject): RecordPhotoCapture {
            return RecordPhotoCapture(
                json.getString("formId"),
                json.getString("recordId"),
                json.getString("recordNumber"),
                json.getInt("count")
            )
        }
    }
}
