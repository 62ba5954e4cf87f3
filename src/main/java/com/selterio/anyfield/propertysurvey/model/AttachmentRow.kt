/*
 * Converts an attachment row, an id plus string values, to and from org.json; fromJson requires an
 * id and fills values in key order.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject
import java.util.UUID

data class AttachmentRow(
    val id: String = UUID.randomUUID().toString(),
    val values: MutableMap<String, String> = mutableMapOf()
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("values", JSONObject(values))

    companion object {
        fun fromJson(o: JSONObject): AttachmentRow {
            val values = linkedMapOf<String, String>()
            o.optJSONObject("values")?.let { v ->
                v.keys().forEach { values[it] = v.optString(it) }
            }
            // getString throws JSONException if id is absent.
            return AttachmentRow(o.getString("id"), values)
        }
    }
}
