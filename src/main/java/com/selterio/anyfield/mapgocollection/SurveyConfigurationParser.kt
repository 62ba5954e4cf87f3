/*
 * Turns a JSON survey configuration into a list of SurveyForm objects and rejects any
 * configuration that breaks its rules. Forms, fields and options are built in one pass over the
 * "Forms" and "Fields" arrays. Validation runs afterwards over the finished objects, so cross-form
 * and cross-field checks see complete data. Broken rules raise IllegalArgumentException through
 * require, with a message meant for the end user. Required keys such as Id, Label, Name and Value
 * are read with org.json getters, which throw JSONException when the key is missing.
 */
package com.selterio.anyfield.mapgocollection

import java.math.BigDecimal
import org.json.JSONObject

object SurveyConfigurationParser {
    fun parse(config: JSONObject): List<SurveyForm> {
        val formArray = config.getJSONArray("Forms")
        val forms = mutableListOf<SurveyForm>()
        for (formIndex in 0 until formArray.length()) {
            val formJson = formArray.getJSONObject(formIndex)
            val fieldArray = formJson.getJSONArray("Fields")
            val fields = mutableListOf<SurveyField>()
            for (fieldIndex in 0 until fieldArray.length()) {
                val fieldJson = fieldArray.getJSONObject(fieldIndex)
                // optJSONArray yields null when Options is absent, and orEmpty then turns the
                // missing list into an empty one.
                val options = fieldJson.optJSONArray("Options")
                fields.add(
                    SurveyField(
                        id = fieldJson.getString("Id"),
                        label = fieldJson.getString("Label"),
                        type = fieldJson.optString("Type", "text"),
                        required = fieldJson.optBoolean("Required"),
                        readOnly = fieldJson.optBoolean("ReadOnly"),
                        defaultSource = fieldJson.optString("DefaultSource", "manual"),
                        defaultValue = fieldJson.optString("DefaultValue"),
                        inputMode = fieldJson.optString("InputMode"),
                        rememberLast = fieldJson.optBoolean("RememberLast"),
                        min = optionalDecimal(fieldJson, "Min"),
                        max = optionalDecimal(fieldJson, "Max"),
                        integerOnly = fieldJson.optBoolean("IntegerOnly"),
                        decimalPlaces = optionalInt(fieldJson, "DecimalPlaces"),
                        maxLength = optionalInt(fieldJson, "MaxLength"),
                        allowManual = fieldJson.optBoolean("AllowManualWhenNoOptions"),
                        options = options?.let { optionsJson ->
                            (0 until optionsJson.length()).map { index ->
                                val option = optionsJson.getJSONObject(index)
                                // Each WhenAny entry becomes a map from key to string value, so
                                // [{"a":"x"},{"b":"y"}] yields two one-entry maps. The !! below is
                                // reached only when rules is non-null, because the range is empty
                                // otherwise.
                                val rules = option.optJSONArray("WhenAny")
                                SurveyOption(
                                    value = option.getString("Value"),
                                    label = option.optString("Label", option.getString("Value")),
                                    whenAny = (0 until (rules?.length() ?: 0)).map { ruleIndex ->
                                        val rule = rules!!.getJSONObject(ruleIndex)
                                        rule.keys().asSequence().associateWith(rule::getString)
                                    },
                                    group = if (!option.has("Group")) "" else option.getString("Group")
                                        .also {
                                            // A present Group must be non-blank, have no leading
                                            // or trailing whitespace, be at most 80 characters and
                                            // contain no control characters. An absent Group
                                            // becomes "".
                                            require(it.isNotBlank() && it == it.trim() && it.length <= 80 && it.none(Char::isISOControl)) {
                                                "选项分类有误，请联系管理员修改配置。"
                                            }
                                        },
                                    hidden = hidden(option)
                                )
                            }
                        }.orEmpty(),
                        exportLabel = fieldJson.optString("ExportLabel"),
                        hidden = hidden(fieldJson)
                    )
                )
            }
            // The three photo keys are all-or-none: if any one appears, all must be present,
            // non-null and non-blank. For example, setting only photoCategory fails here.
            val photoKeys = listOf("photoCategory", "quantityField", "nameField")
            if (photoKeys.any(formJson::has)) require(photoKeys.all { formJson.has(it) && !formJson.isNull(it) && formJson.getString(it).isNotBlank() }) { "${formJson.getString("Name")}的照片关联配置不完整，请联系项目管理员。" }
            // The photo properties are read only when some photo key exists, and the check above
            // has already ensured that all three are present in that case. Otherwise they stay
            // null.
            forms.add(
                SurveyForm(
                    id = formJson.getString("Id"),
                    name = formJson.getString("Name"),
                    cardinality = formJson.optString("Cardinality", "one"),
                    numberField = formJson.optString("NumberField"),
                    numberPrefix = formJson.optString("NumberPrefix"),
                    fields = fields,
                    photoCategory = if (photoKeys.any(formJson::has)) formJson.getString("photoCategory") else null,
                    quantityField = if (photoKeys.any(formJson::has)) formJson.getString("quantityField") else null,
                    nameField = if (photoKeys.any(formJson::has)) formJson.getString("nameField") else null,
                    hidden = hidden(formJson),
                    exportSheetName = if (formJson.has("ExportSheetName")) formJson.getString("ExportSheetName")
                        .also { require(CollectionWorkbook.sheetNameValid(it)) { "导出工作表名配置有误，请联系管理员。" } } else ""
                )
            )
        }
        // Form ids must be unique across the whole configuration.
        require(forms.map(SurveyForm::id).distinct().size == forms.size) { "调查表重复，请联系项目管理员。" }
        // Forms without a photoCategory are dropped before the uniqueness test, so any number of
        // forms may have no category.
        require(forms.mapNotNull(SurveyForm::photoCategory).let { it.distinct().size == it.size }) { "一个照片分类只能关联一张调查表，请联系项目管理员修改配置。" }
        forms.forEach { form ->
            require(form.id.isNotBlank() && form.name.isNotBlank() && form.cardinality in listOf("one", "many")) {
                "调查表配置有误，请联系项目管理员。"
            }
            // Field ids must be unique within a form. The same id may appear in different forms.
            require(form.fields.map(SurveyField::id).distinct().size == form.fields.size) { "调查表配置有误，请联系项目管理员。" }
            // rememberLast is allowed only on editable fields that do not default from
            // objectNumber or recordNumber. Option values must be unique within the field,
            // decimalPlaces must lie in 0..28 and maxLength in 1..4000.
            form.fields.forEach { field ->
                require(field.id.isNotBlank() && field.label.isNotBlank() &&
                    field.type in listOf("text", "multiline", "number", "date", "single_choice", "multi_choice") &&
                    field.defaultSource in listOf("manual", "objectNumber", "recordNumber", "today", "fixed", "currentUser") &&
                    (!field.rememberLast || !field.readOnly && field.defaultSource !in listOf("objectNumber", "recordNumber")) &&
                    field.options.map(SurveyOption::value).distinct()
                        .size == field.options.size && (field.decimalPlaces == null || field.decimalPlaces in 0..28) &&
                    (field.maxLength == null || field.maxLength in 1..4000)
                ) { "${field.label}配置有误，请联系项目管理员。" }
                // Each dependency reported by SurveyFieldPolicy must name a field in the same
                // form, and that field must not be multi_choice.
                SurveyFieldPolicy.dependencies(field).forEach { dependency ->
                    require(form.fields.any { it.id == dependency && it.type != "multi_choice" }) {
                        "${field.label}的选择条件有误，请联系项目管理员。"
                    }
                }
            }
            // The return value is unused here.
            SurveyFieldPolicy.initializationOrder(form)
            // A photo-linked form must be "many" and use a category from
            // CollectionRules.directories. Its numberField must exist in the form, quantityField
            // must be a number field, and nameField must be text or single_choice.
            form.photoCategory?.let { category ->
                require(form.cardinality == "many" && category in CollectionRules.directories &&
                    form.fields.any { it.id == form.numberField } &&
                    form.fields.any { it.id == form.quantityField && it.type == "number" } &&
                    form.fields.any { it.id == form.nameField && it.type in listOf("text", "single_choice") }
                ) { "${form.name}的照片关联配置有误，请联系项目管理员。" }
            }
        }
        return forms
    }

    /**
     * An absent key gives false. A present value must be a real JSON Boolean, so the string "true"
     * is rejected. Because && short-circuits, getBoolean runs only when the key exists.
     */
    internal fun hidden(value: JSONObject, key: String = "Hidden"): Boolean = value.has(key).also {
        require(!it || value.opt(key) is Boolean) { "隐藏设置有误，请联系管理员修改配置。" }
    } && value.getBoolean(key)

    /**
     * An explicit JSON null is treated the same as a missing key.
     */
    private fun optionalInt(json: JSONObject, name: String): Int? =
        if (json.has(name) && !json.isNull(name)) json.getInt(name) else null

    /**
     * The value goes through its string form, so 1.5 becomes BigDecimal("1.5"). A non-numeric
     * string such as "abc" throws NumberFormatException.
     */
    private fun optionalDecimal(json: JSONObject, name: String): BigDecimal? =
        if (json.has(name) && !json.isNull(name)) BigDecimal(json.get(name).toString()) else null
}
