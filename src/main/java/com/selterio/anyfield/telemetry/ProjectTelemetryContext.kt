package com.selterio.anyfield.telemetry

import com.selterio.anyfield.project.ProjectAccountBinding
import com.selterio.anyfield.project.SurveyProject
import org.json.JSONObject

/**
 * The project scope of telemetry: the local project id always, the cloud project id only when the
 * project may be sent for the session's account (anonymous records never name it).
 */
object ProjectTelemetryContext {
    fun sameForegroundScope(active: SurveyProject?, next: SurveyProject?, sessionAccount: String, account: String): Boolean =
        sessionAccount == account &&
            active?.id == next?.id &&
            active?.cloudProjectId == next?.cloudProjectId &&
            active?.localAccountBinding == next?.localAccountBinding

    fun apply(value: JSONObject, project: SurveyProject?, sessionAccount: String, version: Boolean): JSONObject {
        if (project == null) return value
        value.put("clientProjectId", project.id)
        project.cloudProjectId?.takeIf { ProjectAccountBinding.canSend(project, sessionAccount) }?.let { value.put("projectId", it) }
        if (version) value.put("templateId", project.templateId).put("templateVersion", project.templateVersion)
        return value
    }
}
