/*
 * Records a completed draft's revision, completion time and model digest, and converts it to and
 * from JSON under the same three keys.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject

/** Records the revision, completion time and model digest of a completed draft. */
data class CompletionSnapshot(
    val revision: Long,
    val completedAt: Long,
    val modelSha256: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("revision", revision)
        .put("completedAt", completedAt)
        .put("modelSha256", modelSha256)

    companion object {
        // Opt getters never throw, so a missing key yields 0 or an empty string.
        fun fromJson(o: JSONObject): CompletionSnapshot = CompletionSnapshot(
            revision = o.optLong("revision"),
            completedAt = o.optLong("completedAt"),
            modelSha256 = o.optString("modelSha256"),
        )
    }
}
