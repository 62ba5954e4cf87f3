/*
 * Parses a JSON array of attachment input definitions into validated SurveyInputField values and
 * turns each into a TemplateField keyed by type id. Parsing walks the array in order and throws on
 * the first bad entry, so one invalid item rejects the whole list. Duplicate-id checks and
 * visibility conditions look only at fields already added, so array order matters.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONArray

data class SurveyInputField(
    val fieldId: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val unit: String = "",
    val placeholder: String = "",
    val formWidth: String = "auto",
    val defaultValue: String? = null,
    val options: List<Pair<String, String>> = emptyList(),
    val conditionField: String? = null,
    val conditionOperator: String = "equals",
    val conditionValue: String = "",
    val readOnly: Boolean = false
) {
    /**
     * Builds the field key from the type id and field id, e.g. typeId "well" and fieldId "depth"
     * give "attachmentInput:well:depth".
     */
    fun key(typeId: String) = "attachmentInput:$typeId:$fieldId"

    /**
     * Maps the field type to an input mode: number becomes decimal, single_choice becomes select,
     * and any other type falls back to text. A null default becomes an empty string. Options are
     * split into a list of values and a value-to-label map.
     */
    fun templateField(typeId: String) = TemplateField(
        id = key(typeId),
        label = label,
        hint = placeholder,
        required = required,
        inputMode = when (type) {
            "multiline" -> "multiline"
            "number" -> "decimal"
            "single_choice" -> "select"
            else -> "text"
        },
        formWidth = formWidth,
        defaultValue = defaultValue.orEmpty(),
        options = options.map { it.first },
        unit = unit,
        readOnly = readOnly,
        optionLabels = options.toMap()
    )

    companion object {
        // A null array gives an empty list. A failed check throws from require, error or a JSON
        // getter.
        fun parse(array: JSONArray?): List<SurveyInputField> {
            array ?: return emptyList()
            require(array.length() <= 80) { "附属物录入项过多" }
            return buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    val id = item.getString("fieldId")
                    // The id must start with a letter or digit and have at most 80 characters. The
                    // none check covers only fields already added, so a repeated id fails on its
                    // second occurrence.
                    require(Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,79}").matches(id) && none { it.fieldId == id }) {
                        "附属物字段标识无效或重复"
                    }
                    val type = item.getString("type")
                    require(type in setOf("text", "multiline", "number", "single_choice")) {
                        "附属物字段类型未实现"
                    }
                    val label = item.getString("label").trim()
                    // The label is trimmed before the checks, so a label of only spaces is
                    // rejected.
                    require(label.isNotEmpty() && label.length <= 120)
                    val optionRows = item.optJSONArray("options")
                    val parsedOptions = optionRows?.let { rows ->
                        (0 until rows.length()).map { optionIndex ->
                            val option = rows.getJSONObject(optionIndex)
                            option.getString("value") to option.getString("label")
                        }
                    }.orEmpty()
                    // A single_choice field needs 1 to 80 options with distinct values. Any other
                    // type must have no options, though an empty options array is accepted.
                    require(if (type == "single_choice") {
                        parsedOptions.isNotEmpty() && parsedOptions.size <= 80 &&
                            parsedOptions.map { it.first }.toSet().size == parsedOptions.size
                    } else parsedOptions.isEmpty())
                    // A JSON null counts as absent. Other values are stringified, so a numeric 5
                    // becomes "5".
                    val defaultValue = if (item.has("defaultValue") && !item.isNull("defaultValue")) {
                        item.get("defaultValue").toString()
                    } else null
                    require(defaultValue == null || validValue(type, defaultValue, parsedOptions)) {
                        "附属物默认值无效"
                    }
                    val formWidth = item.optString("formWidth", "auto")
                    // A readOnly given as the string "true" is rejected here, not coerced.
                    require(!item.has("readOnly") || item.get("readOnly") is Boolean) { "附属物只读设置无效" }
                    require(formWidth in setOf("auto", "half", "full"))
                    val visibility = item.optJSONObject("visibility")
                    if (visibility != null) {
                        // A condition may only refer to a field declared earlier in the same list.
                        val target = firstOrNull { it.fieldId == visibility.getString("fieldId") }
                            ?: error("条件只能引用同类型先前字段")
                        require(visibility.getString("operator") in setOf("equals", "not_equals"))
                        // The condition value is checked against the target's own type and
                        // options. For a number target, "abc" fails.
                        require(validValue(target.type, visibility.get("value").toString(), target.options))
                    }
                    add(SurveyInputField(
                        fieldId = id,
                        label = label,
                        type = type,
                        required = item.optBoolean("required"),
                        unit = item.optString("unit"),
                        placeholder = item.optString("placeholder"),
                        formWidth = formWidth,
                        defaultValue = defaultValue,
                        options = parsedOptions,
                        conditionField = visibility?.getString("fieldId"),
                        conditionOperator = visibility?.getString("operator") ?: "equals",
                        conditionValue = visibility?.get("value")?.toString().orEmpty(),
                        readOnly = item.optBoolean("readOnly")))
                }
            }
        }

        // "NaN" and "Infinity" parse as doubles, but isFinite rejects them. Any other type accepts
        // strings of up to 4000 characters.
        private fun validValue(type: String, value: String, options: List<Pair<String, String>>) =
            when (type) {
                "number" -> value.toDoubleOrNull()?.isFinite() == true
                "single_choice" -> options.any { it.first == value }
                else -> value.length <= 4000
            }
    }
}
