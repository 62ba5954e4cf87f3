/*
 * One photo linked to a form, record and item by their ids, which round-trips through a JSONObject
 * via toJson and fromJson.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject

data class SurveyPhoto(
    val id: String = id("photo"),
    val uri: String,
    val formId: String,
    val recordId: String,
    val itemId: String,
    val createdAt: Long = System.currentTimeMillis(),
    val fileName: String? = null
) {
    /**
     * With org.json, putting a null fileName removes that key, so it is left out of the output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("uri", uri)
        .put("formId", formId)
        .put("recordId", recordId)
        .put("itemId", itemId)
        .put("createdAt", createdAt)
        .put("fileName", fileName)

    companion object {
        fun fromJson(o: JSONObject): SurveyPhoto = SurveyPhoto(
            id = o.getString("id"),
            uri = o.getString("uri"),
            formId = o.getString("formId"),
            recordId = o.getString("recordId"),
            itemId = o.getString("itemId"),
            createdAt = o.optLong("createdAt"),
            fileName = o.optionalString("fileName")
        )
    }
}
