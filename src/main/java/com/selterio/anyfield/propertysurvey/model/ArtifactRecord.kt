/*
 * Converts an artifact record to and from org.json: toJson writes every constructor field under
 * its own key, with pageFiles as a nested object, and fromJson reads them back, filling absent
 * keys with defaults so partial JSON still loads.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject

data class ArtifactRecord(
    val kind: String,
    val fileName: String,
    val sha256: String,
    val sourceRevision: Long,
    val createdAt: Long = System.currentTimeMillis(),
    var checked: Boolean = false,
    var valid: Boolean = true,
    val versionNumber: Int = 0,
    val modelFileName: String = "",
    val modelSha256: String = "",
    val handDraftFileName: String = "",
    val handDraftSha256: String = "",
    val diagnosticFileName: String = "",
    val diagnosticSha256: String = "",
    val pageFiles: Map<String, String> = emptyMap()
) {
    /**
     * Key names here must match those read in fromJson; a renamed key would load as its default.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind)
        .put("fileName", fileName)
        .put("sha256", sha256)
        .put("sourceRevision", sourceRevision)
        .put("createdAt", createdAt)
        .put("checked", checked)
        .put("valid", valid)
        .put("versionNumber", versionNumber)
        .put("modelFileName", modelFileName)
        .put("modelSha256", modelSha256)
        .put("handDraftFileName", handDraftFileName)
        .put("handDraftSha256", handDraftSha256)
        .put("diagnosticFileName", diagnosticFileName)
        .put("diagnosticSha256", diagnosticSha256)
        .put("pageFiles", JSONObject(pageFiles))

    companion object {
        // Absent keys give "", 0 or false, except valid, which gives true; a missing createdAt
        // loads as 0, not the current time, because the constructor default is bypassed.
        fun fromJson(o: JSONObject): ArtifactRecord {
            val pages = o.optJSONObject("pageFiles")?.let { page ->
                page.keys().asSequence().associateWith { page.getString(it) }
            } ?: emptyMap()
            // Arguments are passed by position, so reordering or inserting a constructor parameter
            // would shift values into the wrong fields.
            return ArtifactRecord(
                o.optString("kind"),
                o.optString("fileName"),
                o.optString("sha256"),
                o.optLong("sourceRevision"),
                o.optLong("createdAt"),
                o.optBoolean("checked"),
                o.optBoolean("valid", true),
                o.optInt("versionNumber", 0),
                o.optString("modelFileName"),
                o.optString("modelSha256"),
                o.optString("handDraftFileName"),
                o.optString("handDraftSha256"),
                o.optString("diagnosticFileName"),
                o.optString("diagnosticSha256"),
                pages
            )
        }
    }
}
