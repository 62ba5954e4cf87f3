/*
 * Keeps the last committed value of each field marked rememberLast, as one small JSON file under
 * root per field and, for dependent fields, per combination of parent values. commit writes or
 * deletes these files from a record, and get reads one back. get returns null unless the stored
 * type still matches and the value still validates. Both methods are synchronized and call guard
 * before touching the files.
 */
package com.selterio.anyfield.mapgocollection

import java.io.File
import org.json.JSONObject

// Remembers the last committed value of "remember last" fields, one JSON file per field and parent-value context.
open class SurveyValueMemory(private val root: File, private val guard: () -> Unit = {}) {
    @Synchronized
    operator fun get(
        project: CollectionProject,
        form: SurveyForm,
        field: SurveyField,
        values: Map<String, String>,
    ): String? {
        guard()
        if (!field.rememberLast || field.hidden || form.hidden) return null
        val file = path(project, form, field, values)
        // A missing or unreadable file, or text that is not valid JSON, gives null rather than an
        // error.
        val entry = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return null
        guard()
        val stored = entry.optString("Value")
        val decodedValues = if (field.type == "multi_choice") {
            SurveyFieldPolicy.decodeChoices(stored)
        } else {
            listOf(stored)
        }
        // A value saved while the field had another type, or a blank value, is ignored.
        if (entry.optString("Type") != field.type || stored.isBlank()) return null
        // A remembered choice that has since been hidden is not offered again.
        if (decodedValues.any { selected -> field.options.any { option -> option.value == selected && option.hidden } }) {
            return null
        }
        // The value is returned only if it still passes validation against the current values, so
        // changed options or parent values drop it.
        return stored.takeIf { SurveyFieldPolicy.validate(field, it, values) == null }
    }

    @Synchronized
    open fun commit(project: CollectionProject, form: SurveyForm, record: SurveyRecord) {
        guard()
        form.fields
            .filter { it.rememberLast && !it.hidden && !form.hidden }
            .forEach { field ->
                val value = record.values[field.id] ?: return@forEach
                // Auto-filled values are only remembered once the record has been confirmed.
                if (!record.confirmed && field.id in record.autoFilled) return@forEach
                // A multi_choice value that decodes to an empty list counts as empty, like a blank
                // string. A value that cannot be decoded is not empty and goes on to validation.
                val empty = value.isBlank() || field.type == "multi_choice" &&
                    SurveyFieldPolicy.tryDecodeChoices(value)?.isEmpty() == true
                // Invalid non-empty values are skipped, so whatever was remembered before stays.
                if (!empty && SurveyFieldPolicy.validate(field, value, record.values) != null) {
                    return@forEach
                }
                val file = path(project, form, field, record.values)
                if (empty) {
                    guard()
                    // Clearing a field deletes its remembered value. check throws if the file
                    // cannot be deleted, which also stops the remaining fields.
                    check(!file.exists() || file.delete()) { "常用填写内容未能保存，请重试。" }
                } else {
                    // The type is stored with the value so that get can reject it after the
                    // field's type changes.
                    val payload = JSONObject()
                        .put("Type", field.type)
                        .put("Value", value)
                        .toString()
                    atomicSurveyFile(file, payload, guard)
                }
            }
    }

    private fun path(
        project: CollectionProject,
        form: SurveyForm,
        field: SurveyField,
        values: Map<String, String>,
    ): File {
        val base = listOf(
            project.accountId,
            project.id,
            project.templateId,
            form.id,
            field.id,
        ).joinToString("\u0000")
        val parents = SurveyFieldPolicy.dependencies(field)
        // Fields depending on other fields are remembered separately for each combination of parent values.
        val context = if (parents.isEmpty()) {
            base
        } else {
            // For example, parents a and b, with a="x" and b unset, add
            // "[[quote(a),quote(x)],[quote(b),quote("")]]", so an unset parent counts as an empty
            // string.
            base + "\u0000parent-values/v1:" + parents.joinToString(",", prefix = "[", postfix = "]") {
                "[${SurveyFieldPolicy.quote(it)},${SurveyFieldPolicy.quote(values[it] ?: "")}]"
            }
        }
        // Hashing the context gives a fixed-length file name whatever characters the ids contain.
        return File(root, "SurveyValueMemory/${CollectionRules.sha256(context.toByteArray(Charsets.UTF_8))}.json")
    }
}
