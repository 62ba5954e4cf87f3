/*
 * Holds one survey object's recorded form data for an account and project, and turns it into JSON
 * in two shapes. json and read make a round trip under a fixed schema tag. formsJson and request
 * build an outgoing payload that keeps only the forms and fields named in the supplied
 * configuration. The mutable forms map, keyed by form id, is the state that both shapes read.
 */
package com.selterio.anyfield.mapgocollection

import java.time.Instant
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

data class SurveyDocument(
    val accountId: String,
    val projectId: String,
    val objectNumber: String,
    var templateId: String,
    var templateVersion: String,
    var digest: String,
    var updatedAt: String = Instant.now().toString(),
    val forms: MutableMap<String, MutableList<SurveyRecord>> = mutableMapOf(),
    var collaborationVersion: Int? = 0,
    var registrationVersion: Int = 0,
) {
    /**
     * A null collaborationVersion is written as JSON null, so read can restore null instead of 0.
     */
    fun json() = JSONObject()
        .put("Schema", "mapgoapp.survey/v1").put("AccountId", accountId)
        .put("ProjectId", projectId).put("ObjectNumber", objectNumber)
        .put("TemplateId", templateId).put("TemplateVersion", templateVersion)
        .put("ConfigurationDigest", digest).put("UpdatedAt", updatedAt)
        .put("CollaborationVersion", collaborationVersion ?: JSONObject.NULL)
        .put("RegistrationVersion", registrationVersion)
        .put("Forms", JSONObject().apply {
            forms.forEach { (formId, records) ->
                put(formId, JSONArray(records.map { it.json() }))
            }
        })

    /**
     * Forms missing from config are dropped, and configured forms with no stored records are
     * skipped. Each record becomes an object holding every configured field, with missing values
     * as empty strings. Example: fields a and b with record values {a:"1", c:"x"} give
     * {"a":"1","b":""}.
     */
    fun formsJson(config: List<SurveyForm>) = JSONObject().apply {
        config.filter { forms.containsKey(it.id) }.forEach { form ->
            put(form.id, JSONArray(forms[form.id].orEmpty().map { record ->
                JSONObject().apply {
                    form.fields.forEach { put(it.id, record.values[it.id].orEmpty()) }
                }
            }))
        }
    }

    /**
     * Each call makes a fresh random requestId. templateVersion.toInt() throws if the version
     * string is not an integer.
     */
    fun request(config: List<SurveyForm>, expectedRevision: Int) =
        JSONObject()
            .put("requestId", UUID.randomUUID().toString())
            .put("expectedRevision", expectedRevision)
            .put("capturedAt", updatedAt)
            .put("templateVersion", templateVersion.toInt())
            .put("forms", formsJson(config))
            .put("recordState", JSONObject().apply {
                // Uses the same filtering and order as formsJson, so each recordState entry lines
                // up with its record. Auto-filled field ids that the configured form does not
                // contain are removed.
                config.filter { forms.containsKey(it.id) }.forEach { form ->
                    put(form.id, JSONArray(forms[form.id].orEmpty().map { record ->
                        JSONObject().put("confirmed", record.confirmed)
                            .put("autoFilledFields", JSONArray(record.autoFilled.filter { f -> form.fields.any { it.id == f } }))
                    }))
                }
            })

    companion object {
        fun read(json: JSONObject): SurveyDocument {
            // Any other schema tag throws IllegalArgumentException with this message. A missing
            // required key makes getString throw.
            require(json.getString("Schema") == "mapgoapp.survey/v1") {
                "调查资料无法读取，请保留资料并联系管理员。"
            }
            val formsJson = json.getJSONObject("Forms")
            val forms = formsJson.keys().asSequence().associateWith { formId ->
                val array = formsJson.getJSONArray(formId)
                (0 until array.length()).map { item -> SurveyRecord.read(array.getJSONObject(item)) }.toMutableList()
            }.toMutableMap()

            // collaborationVersion becomes null when the key is absent or null, and
            // registrationVersion defaults to 0 when absent.
            return SurveyDocument(
                accountId = json.getString("AccountId"),
                projectId = json.getString("ProjectId"),
                objectNumber = json.getString("ObjectNumber"),
                templateId = json.getString("TemplateId"),
                templateVersion = json.getString("TemplateVersion"),
                digest = json.getString("ConfigurationDigest"),
                updatedAt = json.getString("UpdatedAt"),
                forms = forms,
                collaborationVersion = if (json.has("CollaborationVersion") && !json.isNull("CollaborationVersion"))
                    json.getInt("CollaborationVersion") else null,
                registrationVersion = json.optInt("RegistrationVersion", 0),
            )
        }
    }
}
