/*
 * Evaluates a form schema against the current string values. Conditions decide whether fields are
 * visible or required, and variant selection and dependency chains narrow the field list. That
 * list drives validation messages, and separately drives default filling. issues calls
 * visibleFields, which keeps the fields of the selected variant, passes them in list order through
 * orderedVisibleFields and then filters them by visible. Each remaining field is then checked for
 * required state and input mode. Every function reads only its arguments and keeps no state.
 */
package com.selterio.anyfield.propertysurvey.domain.form

import java.time.LocalDate

/** Pure rule evaluator for visibility, required-state, dependencies, and issue collection. */
object FormRuleEvaluator {
    fun matches(ruleId: String, conditions: List<FormCondition>, values: Map<String, String>): Boolean {
        // A blank rule id means there is no rule, so it matches; an id with no conditions never
        // matches.
        if (ruleId.isBlank()) return true
        val rules = conditions.filter { it.id == ruleId }
        if (rules.isEmpty()) return false
        // The first condition's combine setting decides the whole group: "any" ORs the conditions,
        // and any other value ANDs them.
        return if (rules.first().combine == "any") rules.any { evaluate(it, values) } else rules.all { evaluate(it, values) }
    }

    private fun evaluate(rule: FormCondition, values: Map<String, String>): Boolean {
        // A missing value reads as empty, and both sides are trimmed, so " 5 " eq "5" holds.
        val actual = values[rule.fieldId].orEmpty().trim()
        val expected = rule.value.trim()
        return when (rule.operator) {
            "eq" -> actual == expected
            "ne" -> actual != expected
            "hasValue" -> actual.isNotEmpty()
            "empty" -> actual.isEmpty()
            "gt", "ge", "lt", "le" -> {
                // If either side does not parse as a number, the condition is false. compareTo
                // ignores scale, so 2.0 ge 2.00 holds.
                val left = actual.toBigDecimalOrNull() ?: return false
                val right = expected.toBigDecimalOrNull() ?: return false
                val order = left.compareTo(right)
                when (rule.operator) {
                    "gt" -> order > 0
                    "ge" -> order >= 0
                    "lt" -> order < 0
                    else -> order <= 0
                }
            }
            else -> false
        }
    }

    /** A field is visible when its own rule matches and every "show" group targeting it matches. */
    fun visible(field: FormFieldSpec, spec: FormSpec, values: Map<String, String>): Boolean = matches(field.visibleWhen, spec.conditions, values) && targetGroups(spec, "show", field.id).all { matches(it.first().id, it, values) }

    fun required(field: FormFieldSpec, spec: FormSpec, values: Map<String, String>): Boolean = field.required || (field.requiredWhen.isNotBlank() && matches(field.requiredWhen, spec.conditions, values)) || targetGroups(spec, "require", field.id).any { matches(it.first().id, it, values) }

    /** Only visible selector, common, and matching-variant fields belong to the current document. */
    fun visibleFields(spec: FormSpec, values: Map<String, String>): List<FormFieldSpec> {
        // With a variant, this keeps the selector, the common fields and the fields of the single
        // variant whose value equals the selector's value. If no variant or several variants
        // match, no variant fields are added.
        val ids = spec.variant?.let { variant ->
            val selected = variant.variants.singleOrNull { it.value == values[variant.selectorFieldId] }
            buildSet {
                add(variant.selectorFieldId)
                addAll(variant.commonFieldIds)
                addAll(selected?.fieldIds.orEmpty())
            }
        }
        // ids is null when there is no variant, so every field goes on to dependency and
        // visibility filtering.
        return orderedVisibleFields(spec.fields.filter { ids == null || it.id in ids }, values)
            .filter { visible(it, spec, values) }
    }

    /**
     * 联动筛选：字段只在其依赖的前驱字段已保留且取值满足依赖条件时保留；
     * 前驱未保留（orphan）的字段按"不触发"过滤；
     * 数字前驱按数值比较。
     */
    fun orderedVisibleFields(fields: List<FormFieldSpec>, values: Map<String, String>): List<FormFieldSpec> {
        val shown = mutableListOf<FormFieldSpec>()
        for (field in fields) {
            val dep = field.dependency
            val matched = when {
                dep == null -> true
                else -> {
                    // 依赖前驱必须已保留才可求值（orphan 不触发）
                    val host = shown.firstOrNull { it.id == dep.fieldId }
                    // The host is looked up only among fields already kept. A dependency on a
                    // later-listed or dropped field is never met, so field order matters.
                    if (host == null) false
                    else {
                        val raw = values[host.id].orEmpty()
                        if (raw.isBlank()) false // 前驱空值视为未命中
                        else {
                            // For numeric hosts "3.0" equals "3". An unparsable side counts as
                            // unequal, so not_equals then matches.
                            val equal = if (host.inputMode in setOf("number", "integer", "decimal")) {
                                val n = raw.toBigDecimalOrNull()
                                val m = dep.value.toBigDecimalOrNull()
                                n != null && m != null && n.compareTo(m) == 0
                            } else raw == dep.value
                            when (dep.operator) {
                                "equals" -> equal
                                "not_equals" -> !equal
                                else -> false // 未知算子不触发
                            }
                        }
                    }
                }
            }
            if (matched) shown += field
        }
        return shown
    }

    fun issues(spec: FormSpec, values: Map<String, String>): List<FormFieldIssue> = visibleFields(spec, values).mapNotNull { field ->
        val value = values[field.id].orEmpty().trim()
        val required = required(field, spec, values)
        when {
            // A blank value stops at the required check; format checks run only on non-blank
            // values.
            required && value.isBlank() -> "请填写${field.label}"
            value.isBlank() -> null
            field.inputMode == "integer" && value.toLongOrNull() == null -> "${field.label}应填写整数"
            field.inputMode == "date" && !validDate(value) -> "${field.label}应填写有效日期（年-月-日）"
            field.inputMode in setOf("number", "decimal") && value.toBigDecimalOrNull() == null ->
                "${field.label}应填写数字"
            field.inputMode in setOf("select", "single_choice") && value !in field.options ->
                "${field.label}应从配置选项中选择"
            // Multiselect values are joined with the full-width "；", and each part must exactly
            // equal an option.
            field.inputMode == "multiselect" && value.split("；").any { it !in field.options } ->
                "${field.label}包含无效选项"
            else -> null
        }?.let { FormFieldIssue(field.id, it) }
    }

    fun initialValues(
        fields: List<FormFieldSpec>,
        existing: Map<String, String>,
        objectNumber: String,
        today: String,
        previous: (String) -> String?,
    ): Map<String, String> = buildMap {
        // Ids already present in existing are skipped. Empty defaults are not put, so those ids
        // are absent from the result.
        fields.forEach { field ->
            if (field.id in existing) return@forEach
            val value = when (field.defaultSource) {
                "fixed" -> field.defaultValue
                "objectNumber", "houseId" -> objectNumber
                "today" -> today
                "previous" -> previous(field.id).orEmpty()
                else -> ""
            }
            if (value.isNotEmpty()) put(field.id, value)
        }
    }

    /**
     * Groups the conditions by id, so that each group is evaluated by matches under its own id
     * with its own combine setting.
     */
    private fun targetGroups(spec: FormSpec, action: String, fieldId: String) = spec.conditions
        .filter { it.action == action && it.targetFieldId == fieldId }
        .groupBy { it.id }
        .values

    /**
     * The regex requires a four-two-two digit shape, and LocalDate.parse rejects impossible days
     * such as a 30th of February.
     */
    fun validDate(value: String): Boolean = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(value) &&
        runCatching { LocalDate.parse(value) }.isSuccess
}
