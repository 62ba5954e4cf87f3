/*
 * Holds one survey project: its template identity and snapshot, timestamps, cloud and
 * collaboration settings, spatial features as a JSON array, and answers in a JSON object keyed by
 * SurveyAnswerKey strings.
 */
package com.selterio.anyfield.project

import org.json.JSONArray
import org.json.JSONObject

data class SurveyProject(
    val id: String,
    val name: String,
    val templateId: String,
    val templateVersion: String,
    val templateName: String,
    val templateAccess: String,
    val templateSha256: String,
    val templateSnapshot: String,
    val createdAt: Long,
    val updatedAt: Long,
    val answers: JSONObject,
    val spatialFeatures: JSONArray,
    val cloudProjectId: String? = null,
    val cloudOwnerAccountId: String? = null,
    val localAccountBinding: String? = null,
    val runtimeSnapshot: String = "",
    val runtimeDigest: String = "",
    val collaborationEnabled: Boolean = false
) {
    /** Builds the page-scoped field answer identifier. */
    fun answerKey(pageId: String, sectionId: String, recordId: String, fieldId: String): String =
        SurveyAnswerKey.of(pageId, sectionId, recordId, fieldId)

    /**
     * Resolves the key through answerKey; optString returns an empty string when no answer is
     * stored under that key.
     */
    fun answer(pageId: String, sectionId: String, recordId: String, fieldId: String): String =
        answers.optString(answerKey(pageId, sectionId, recordId, fieldId))
}
