/*
 * Checks a field's text as it is typed and returns either the trimmed value or a user-facing
 * message in Chinese. The decimal, integer and structure checks run in that order, and the first
 * failure found is returned.
 */
package com.selterio.anyfield.propertysurvey.input

import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.StructureType

object CanvasLiveInputPolicy {
    data class Result(
        val value: String? = null,
        val issue: String? = null,
    ) {
        val valid: Boolean get() = issue == null
    }

    fun evaluate(
        raw: String,
        inputMode: String,
        markerInput: Boolean,
        structureInput: Boolean,
        maxFractionDigits: Int?,
        defaultFractionDigits: Int,
        structures: List<StructureType>,
    ): Result {
        val value = raw.trim()
        // Empty input counts as valid with an empty value, so clearing a field shows no issue.
        if (value.isBlank()) return Result(value = "")
        if (inputMode == "decimal") {
            if (maxFractionDigits != null && !MetricPrecision.acceptsFractionDigits(value, maxFractionDigits)) {
                return Result(issue = "模板边长只保留 $maxFractionDigits 位小数")
            }
            // The precision falls back to defaultFractionDigits only when no maximum is set.
            // Results that fail to parse, or are zero or negative, are rejected as not a valid
            // positive number.
            val normalized = MetricPrecision.normalize(value, maxFractionDigits ?: defaultFractionDigits)
            if (normalized == null || normalized.value <= 0.0) return Result(issue = "请输入有效的正数")
        }
        if (inputMode == "integer") {
            // Marker numbers allow dash-joined digit groups such as 12-3-4, but not a leading,
            // trailing or doubled dash.
            val valid = if (markerInput) value.matches(Regex("\\d+(?:-\\d+)*")) else value.all { it.isDigit() }
            if (!valid) return Result(issue = if (markerInput) "标记编号只能使用数字和中间短横线" else "请输入数字编号")
        }
        // This check runs after the mode checks, so a structure field in decimal or integer mode
        // must pass both.
        if (structureInput) {
            val parsed = StructureInputPolicy.parse(value, structures)
            if (parsed.issue != null) return Result(issue = parsed.issue)
        }
        return Result(value = value)
    }
}
