/*
 * Builds the JSON metadata body for a project: a fixed schema tag, name, template id and version,
 * and the creation time as an ISO-8601 UTC string.
 */
package com.selterio.anyfield

import com.selterio.anyfield.project.SurveyProject
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

internal object ProjectMetadataContract {
    @Throws(JSONException::class)
    fun payload(project: SurveyProject): JSONObject = JSONObject()
        .put("schema", "anyfield.project-metadata/v1")
        .put("name", project.name)
        .put("templateId", project.templateId)
        .put("templateVersion", project.templateVersion)
        .put("createdAt", Instant.ofEpochMilli(project.createdAt).toString())
}
