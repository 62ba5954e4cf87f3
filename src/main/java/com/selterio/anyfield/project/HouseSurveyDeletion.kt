/*
 * Removes one house's entries from a survey answer map and from a feature list. Both are matched
 * by the same record id derived from the house id. Each function builds and returns a new object
 * and does not modify its source.
 */
package com.selterio.anyfield.project

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

internal object HouseSurveyDeletion {
    /**
     * The UTF-8 bytes are Base64-encoded with the URL-safe alphabet and no padding, so "ab" gives
     * "property-YWI".
     */
    fun recordId(houseId: String): String =
        "property-" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(houseId.toByteArray(Charsets.UTF_8))

    fun answers(source: JSONObject, houseId: String): JSONObject {
        val id = recordId(houseId)
        return JSONObject(source.toString()).apply {
            // Matching keys are collected into a list before removal, so the key iterator is not
            // changed while it runs.
            keys().asSequence().filter { key ->
                val parts = key.split('/')
                // Only keys of the form "answer/x/y/<id>/z" match; a key with any other part count
                // is kept.
                parts.size == 5 && parts[0] == "answer" && parts[3] == id
            }.toList().forEach(::remove)
        }
    }

    fun features(source: JSONArray, houseId: String): JSONArray {
        val id = recordId(houseId)
        return JSONArray().also { result ->
            for (index in 0 until source.length()) {
                val feature = source.getJSONObject(index)
                // A feature without "recordId" reads as an empty string and is kept.
                if (feature.optString("recordId") != id) result.put(feature)
            }
        }
    }
}
