/*
 * Builds and compares JSON snapshots of a numbered survey record, shaped as survey.forms (form id
 * to an array of rows) plus a photos array. fromDocument turns a SurveyDocument into this shape.
 * content reduces a snapshot to an order-independent view, which sameContent compares.
 * currentFields drops row fields that the project configuration no longer declares. checkTemplate
 * throws ConfigurationUpdateRequired when a snapshot uses forms or fields that the configuration
 * lacks.
 */
package com.selterio.anyfield.mapgocollection

import org.json.JSONArray
import org.json.JSONObject

internal object NumberSnapshot {
    fun empty(number: String, recordId: String, version: Int = 0) = JSONObject()
        .put("schema", "mapgo.number-version/v2")
        .put("number", number)
        .put("recordId", recordId)
        .put("version", version)
        .put("deleted", false)
        .put("survey", JSONObject().put("forms", JSONObject()))
        .put("photos", JSONArray())

    fun forms(snapshot: JSONObject): JSONObject = snapshot.getJSONObject("survey").getJSONObject("forms")
    fun rows(snapshot: JSONObject, form: String): List<JSONObject> = forms(snapshot).optJSONArray(form).jsonRows()

    /**
     * Keeps five keys and writes JSON null for any key the photo lacks, so a missing key and a
     * null key compare the same.
     */
    fun photoValue(photo: JSONObject) = JSONObject().apply {
        listOf("photoId", "category", "fileName", "rowId", "sha256").forEach { key ->
            put(key, photo.opt(key) ?: JSONObject.NULL)
        }
    }

    /**
     * Forms are sorted by id, rows by rowId and photos by photoId, and only survey and trimmed
     * photos are kept, so key order, version, number and deleted never affect sameContent.
     */
    fun content(snapshot: JSONObject): JSONObject = JSONObject()
        .put("survey", JSONObject().put("forms", JSONObject().also { forms ->
            forms(snapshot).keys().asSequence().sorted().forEach { form ->
                val rows = rows(snapshot, form).sortedBy { it.getString("rowId") }
                // An empty form is left out, so a form with no rows equals a form that is absent.
                if (rows.isNotEmpty()) forms.put(form, JSONArray(rows))
            }
        })).put("photos", JSONArray(snapshot.optJSONArray("photos").jsonRows().sortedBy { it.getString("photoId") }.map { photoValue(it) }))

    fun same(a: Any?, b: Any?) = CollectionDataRules.canonical(a) == CollectionDataRules.canonical(b)
    fun sameContent(a: JSONObject, b: JSONObject) = same(content(a), content(b))

    fun currentFields(project: CollectionProject, snapshot: JSONObject, local: Boolean = false): JSONObject {
        val copy = copyJson(snapshot)
        // Fields are trimmed when local is set or when templateVersion is not newer than the
        // project version. A missing templateVersion counts as Int.MAX_VALUE, so such snapshots
        // are trimmed only when local is set. For example, templateVersion 3 with project version
        // 5 is trimmed; 6 is left as it is.
        if (local || snapshot.optInt("templateVersion", Int.MAX_VALUE) <= project.version) {
            project.configuration.forms.forEach { form ->
                rows(copy, form.id).forEach { row ->
                    val fields = row.getJSONObject("fields")
                    // The unknown keys are collected into a list first, so fields are not removed
                    // while their key set is being iterated.
                    fields.keys().asSequence().filter { key -> form.fields.none { it.id == key } }.toList().forEach(fields::remove)
                }
            }
        }
        return copy
    }

    /**
     * With confirmedOnly, unconfirmed records are skipped. Otherwise an unconfirmed record keeps
     * only values that were not auto-filled and are either non-empty or have a modifiedAt entry,
     * and the row is dropped if no field remains. Forms with cardinality "one" always use rowId
     * "main".
     */
    fun fromDocument(project: CollectionProject, doc: SurveyDocument, photos: List<JSONObject>, confirmedOnly: Boolean = true): JSONObject {
        val snapshot = empty(doc.objectNumber, CollectionDataRules.recordId(project.id, doc.objectNumber))
        project.configuration.forms.forEach { form ->
            forms(snapshot).put(form.id, JSONArray((doc.forms[form.id] ?: emptyList()).mapNotNull { record ->
                if (confirmedOnly && !record.confirmed) null
                else JSONObject()
                    .put("rowId", if (form.cardinality == "one") "main" else record.id)
                    .put("fields", JSONObject().apply {
                        form.fields.filter { it.id in record.values && (record.confirmed || (!confirmedOnly && it.id !in record.autoFilled)) }.forEach { field ->
                            record.values[field.id]?.takeIf { record.confirmed || it.isNotEmpty() || field.id in record.modifiedAt }?.let { put(field.id, it) }
                        }
                    })
                    .takeIf { record.confirmed || it.getJSONObject("fields").length() > 0 }
            }))
        }
        snapshot.put("photos", JSONArray(photos.map { photo ->
            copyJson(photo).also { value ->
                if (!value.has("owner")) value.put("owner", JSONObject().put("mine", true).put("person", "本人"))
                // When zero or several forms share the photo's category, singleOrNull gives null
                // and the rowId becomes JSON null. A rowId that is already present is never
                // replaced.
                val form = project.configuration.forms.singleOrNull { it.photoCategory == value.getString("category") }
                if (!value.has("rowId")) {
                    value.put("rowId", form?.let { AttachmentPhotoRules.linked(it, doc.forms[it.id].orEmpty(), value.getString("category"), value.getString("fileName"))?.id } ?: JSONObject.NULL)
                }
            }
        }))
        return snapshot
    }

    /**
     * Throws on the first form id or field key that the configuration lacks, and leaves the
     * snapshot unchanged.
     */
    fun checkTemplate(project: CollectionProject, snapshot: JSONObject) = snapshot.getJSONObject("survey").getJSONObject("forms").run {
        keys().forEach { id ->
            val form = project.configuration.forms.singleOrNull { it.id == id } ?: throw ConfigurationUpdateRequired()
            rows(snapshot, id).forEach { row -> if (row.getJSONObject("fields").keys().asSequence().any { key -> form.fields.none { it.id == key } }) throw ConfigurationUpdateRequired() }
        }
    }
}
