/*
 * Derives stable record ids and content digests for collection data, and decides whether a survey
 * is complete, a position fix is fresh, or a list row passes the current filters. digest and
 * surveyDigest hash the sorted-key text from canonical, so equal content hashes equally whatever
 * its key order. hasSurvey gates surveyState: a document with no user-entered value is "empty"
 * before any form is checked. No function here keeps state.
 */
package com.selterio.anyfield.mapgocollection

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CollectionDataRules {
    /**
     * The NUL byte between project and number keeps pairs like ("a","bc") and ("ab","c") from
     * hashing alike.
     */
    fun recordId(project: String, number: String) = CollectionRules.sha256((project + '\u0000' + number).toByteArray())

    // Deterministic JSON text: object keys are sorted so equal content yields equal digests.
    fun canonical(value: Any?): String = when(value){
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",","{","}"){k->JSONObject.quote(k)+":"+canonical(value.get(k))}
        is JSONArray -> List(value.length()){canonical(value.get(it))}.joinToString(",","[","]")
        is String -> JSONObject.quote(value)
        // JSON null and Kotlin null both render as null, while numbers and booleans fall through
        // to toString.
        null,JSONObject.NULL -> "null"
        else -> value.toString()
    }

    fun digest(value: JSONObject) = CollectionRules.sha256(canonical(value).toByteArray())

    /**
     * True when any record holds a non-blank value for an editable field that counts as
     * user-supplied: either the record is confirmed, or the field was not auto-filled and has no
     * automatic default source. A multi_choice value must also decode to at least one choice.
     */
    fun hasSurvey(project: CollectionProject, doc: SurveyDocument): Boolean = project.configuration.forms.any { form ->
        doc.forms[form.id].orEmpty().any { record ->
            form.fields.any { field ->
                !field.readOnly && (
                    record.confirmed || (field.id !in record.autoFilled && field.defaultSource !in setOf("objectNumber","recordNumber","today","fixed","currentUser"))
                    ) &&
                    record.values[field.id].orEmpty().isNotBlank() &&
                    (field.type != "multi_choice" || SurveyFieldPolicy.decodeChoices(record.values[field.id].orEmpty()).isNotEmpty())
            }
        }
    }

    fun surveyState(project: CollectionProject, doc: SurveyDocument): String {
        if (!hasSurvey(project, doc)) return "empty"
        for (form in project.configuration.forms) {
            val records = doc.forms[form.id]
            if (records == null) {
                // A missing record list is tolerated only for many-cardinality or hidden forms.
                if (form.cardinality != "many" && !form.hidden) return "partial"
                continue
            }
            if (!form.hidden && form.cardinality == "one" && records.size != 1) return "partial"
            val numbers = linkedSetOf<String>()
            records.forEach { record ->
                if (!record.confirmed && !form.hidden && record.autoFilled.any { id -> form.fields.any { it.id == id && !it.hidden } }) return "partial"
                val number = record.values[form.numberField].orEmpty()
                if (form.numberField.isNotEmpty() && number.isNotBlank() && !numbers.add(number)) return "partial"
                form.fields.forEach { field ->
                    val required = field.required && !field.hidden && !form.hidden
                    val value = record.values[field.id].orEmpty()
                    // Required-ness is waived when the field or its form is hidden, and any
                    // non-null result from validate marks the record as failing.
                    if (SurveyFieldPolicy.validate(field, value, record.values, required) != null) return "partial"
                    if (field.defaultSource == "objectNumber" && value != doc.objectNumber) return "partial"
                }
            }
        }
        return "complete"
    }

    @Throws(JSONException::class)
    fun surveyDigest(doc: SurveyDocument): String {
        // UpdatedAt is dropped here, and record Ids and AutoFilledFields order are normalised
        // below, so documents differing only in those produce the same digest.
        val value = doc.json().apply { remove("UpdatedAt") }
        val forms = value.getJSONObject("Forms")
        forms.keys().forEach { id ->
            val records = forms.getJSONArray(id)
            for (i in 0 until records.length()) {
                val record = records.getJSONObject(i)
                record.remove("Id")
                val autoFilled = record.getJSONArray("AutoFilledFields")
                record.put("AutoFilledFields", JSONArray((0 until autoFilled.length()).map { autoFilled.getString(it) }.sorted()))
            }
        }
        return digest(value)
    }

    /**
     * Any missing key or parse failure yields false. With the default window, a fix recorded
     * exactly 120 s before now passes, while one at 121 s or in the future fails.
     */
    fun fresh(position: JSONObject, now: Instant = Instant.now(), seconds: Long = 120): Boolean {
        return try {
            val recorded = Instant.parse(position.getString("recordedAt"))
            val latitude = position.getDouble("latitude")
            val longitude = position.getDouble("longitude")
            val accuracy = position.getDouble("accuracyMeters")
            !latitude.isInfinite() && !latitude.isNaN() && latitude in -90.0..90.0 &&
                !longitude.isInfinite() && !longitude.isNaN() && longitude in -180.0..180.0 &&
                !accuracy.isInfinite() && !accuracy.isNaN() && accuracy >= 0 &&
                recorded <= now && recorded >= now.minusSeconds(seconds)
        } catch (_: Throwable) { false }
    }

    @Throws(JSONException::class)
    fun visible(
        row: JSONObject,
        search: String,
        dateFilter: Int,
        date: LocalDate,
        state: Int,
        today: LocalDate = LocalDate.now()
    ): Boolean {
        val number = row.getString("number")
        // Matching is case-insensitive, and a blank search matches every number.
        val searchMatches = number.contains(search.trim(), true)
        if (!searchMatches) return false
        // The timestamp becomes a calendar day in the system default zone, so the date filters
        // compare local days.
        val rowDate = Instant.parse(row.getString("updatedAt")).atZone(ZoneId.systemDefault()).toLocalDate()
        val dateMatches = when(dateFilter) {
            1->rowDate==today
            // Filter 2 covers seven days including today: if today is day 10, rows from day 4 to
            // day 10 match.
            2->rowDate>=today.minusDays(6)&&rowDate<=today
            3->rowDate==date
            else->true
        }
        if (!dateMatches) return false
        // State 1 keeps rows not yet submitted, 2 keeps only submitted rows, and any other value
        // keeps all.
        return when(state) {
            1->row.optString("state")!="submitted"
            2->row.optString("state")=="submitted"
            else->true
        }
    }
}
