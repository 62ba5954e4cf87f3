package com.selterio.anyfield.generic

import com.selterio.anyfield.project.SurveyAnswerKey
import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.propertysurvey.media.GenericMediaRecord
import com.selterio.anyfield.template.TemplateDigest
import com.selterio.anyfield.template.TemplateParser
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * The cloud form of one generic form record: its key, its number index and its content snapshot.
 */
object GenericRecordSnapshot {
    /**
     * The hex SHA-256 of page, section and record id, so the key is safe as a URL segment and a
     * file name whatever the ids hold.
     */
    fun recordKey(pageId: String, sectionId: String, recordId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$pageId/$sectionId/$recordId".toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Null when the section has no number field or the record has no number yet.
     */
    fun indexPayload(project: SurveyProject, pageId: String, sectionId: String, recordId: String): JSONObject? {
        val section = TemplateParser.parse(project.runtimeSnapshot).definition.pages
            .firstOrNull { it.id == pageId }?.sections?.firstOrNull { it.id == sectionId } ?: return null
        val number = section.numberFieldId?.let { project.answer(pageId, sectionId, recordId, it) }.orEmpty()
        if (number.isBlank()) return null
        return JSONObject()
            .put("surveyNumber", number)
            .put("pageId", pageId)
            .put("sectionId", sectionId)
            .put("localRecordId", recordId)
    }

    /** SHA-256 of the canonical JSON text, so key order never changes the digest. */
    fun contentDigest(payload: JSONObject): String = TemplateDigest.serverDigest(payload)

    /**
     * Blank answers are left out, as a missing answer reads the same as a blank one.
     */
    fun build(
        project: SurveyProject,
        pageId: String,
        sectionId: String,
        recordId: String,
        media: List<GenericMediaRecord>,
    ): JSONObject {
        val prefix = SurveyAnswerKey.of(pageId, sectionId, recordId, "")
        val fields = JSONObject()
        project.answers.keys().asSequence().filter { it.startsWith(prefix) }.sorted().forEach { key ->
            val value = project.answers.optString(key)
            if (value.isNotBlank()) fields.put(key.removePrefix(prefix), value)
        }
        val geometryRefs = JSONArray()
        for (index in 0 until project.spatialFeatures.length()) {
            val feature = project.spatialFeatures.getJSONObject(index)
            if (feature.optString("surveyPageId") == pageId &&
                feature.optString("sectionId") == sectionId &&
                feature.optString("recordId") == recordId
            ) {
                geometryRefs.put(
                    JSONObject()
                        .put("featureId", feature.getString("id"))
                        .put("mapPageId", feature.optString("mapPageId"))
                        .put("layerId", feature.optString("layerId"))
                        .put("geometryType", feature.getString("geometryType"))
                        .put("geometry", feature.getJSONObject("geometry")),
                )
            }
        }
        val mediaRefs = JSONArray()
        media.sortedBy { it.mediaId }.forEach { record ->
            mediaRefs.put(
                JSONObject()
                    .put("mediaId", record.mediaId)
                    .put("fieldId", record.owner.fieldId)
                    .put("kind", record.kind.name.lowercase())
                    .put("fileName", record.storedName)
                    .put("mimeType", record.mimeType)
                    .put("sha256", record.sha256)
                    .put("sizeBytes", record.sizeBytes),
            )
        }
        return JSONObject()
            .put("pageId", pageId)
            .put("sectionId", sectionId)
            .put("localRecordId", recordId)
            .put("fields", fields)
            .put("geometryRefs", geometryRefs)
            .put("mediaRefs", mediaRefs)
    }
}
