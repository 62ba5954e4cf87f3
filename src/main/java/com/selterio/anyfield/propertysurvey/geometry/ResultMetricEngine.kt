/*
 * Builds formatted metric strings, keyed by rule id, from a template's result-metric rules. Each
 * rule picks a row source from ResultAreaSources, keeps the rows that pass its filter and floor
 * range, then groups and selects them. It aggregates the selected rows to a raw string and formats
 * that by value type and digits. Rows map strings to strings, so every numeric step parses text
 * and throws when a needed field does not parse.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.ResultMetricRule
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import java.text.Collator
import java.util.Locale
import kotlin.math.abs

object ResultMetricEngine {
    fun evaluate(
        draft: HouseDraft,
        solved: SolveRecord,
        template: ProjectTemplate,
    ): Map<String, String> {
        // With no rules, no source rows are built.
        if (template.resultMetrics.isEmpty()) return emptyMap()
        val sources = ResultAreaSources.create(draft, solved, template)
        ResultAreaSummary.calculate(draft, solved, template)

        val sourceRows = mapOf(
            "area.faces" to sources.faces,
            "area.floorStructures" to sources.floorStructures,
            "area.structureFloorRanges" to sources.structureFloorRanges,
        )

        return buildMap {
            // Rules run in template order and buildMap keeps that order; a repeated rule id keeps
            // only the later rule's value.
            template.resultMetrics.forEach { rule ->
                val rows = sourceRows[rule.source]
                    ?: error("${rule.id} 的数据源不受支持：${rule.source}")
                val filtered = rows
                    .asSequence()
                    .filter { row -> matches(row, rule.filter) }
                    .filter { row -> inFloorRange(row["floor"], rule.floorRange) }
                    .toList()
                // Null means no row survived filtering or group selection, or the aggregate found
                // nothing; emptyPolicy "zero" then formats "0", "blank" gives an empty string, and
                // any other policy throws.
                val value = aggregate(filtered, rule)
                put(
                    rule.id,
                    if (value != null) format(value, rule) else when (rule.emptyPolicy) {
                        "zero" -> format("0", rule)
                        "blank" -> ""
                        else -> error("${rule.outputName} 没有可用数据")
                    },
                )
            }
        }
    }

    private fun aggregate(rows: List<Map<String, String>>, rule: ResultMetricRule): String? {
        if (rows.isEmpty()) return null
        // Without groupBy, all rows form one group with an empty key. Otherwise each key is the
        // list of groupBy field values, with a missing field read as empty, and groups are sorted
        // by their concatenated keys under a Simplified Chinese collator.
        val groups = if (rule.groupBy.isEmpty()) {
            listOf(emptyList<String>() to rows)
        } else {
            rows.groupBy { row -> rule.groupBy.map { field -> row[field].orEmpty() } }
                .toSortedMap { a, b ->
                    Collator.getInstance(Locale.SIMPLIFIED_CHINESE)
                        .compare(a.joinToString(""), b.joinToString(""))
                }
                .map { it.key to it.value }
        }
        val selectedGroups = when {
            rule.groupSelection.isBlank() || rule.groupSelection == "*" ||
                rule.groupSelection.equals("", ignoreCase = true) -> groups
            // A numeric selection is a 1-based index into the sorted groups, so "2" takes the
            // second group; 0 or an index past the end gives no group and so null.
            rule.groupSelection.toIntOrNull() != null ->
                listOfNotNull(groups.getOrNull(rule.groupSelection.toInt() - 1))
            else -> {
                val selections = rule.groupSelection.split(*charArrayOf()).map { it.trim() }
                    .filter(String::isNotBlank)
                groups.filter { (key, _) ->
                    if (key.size == 1 && selections.size > 1) {
                        selections.any { it.equals(key.single(), ignoreCase = true) }
                    } else key.joinToString("|").equals(rule.groupSelection, ignoreCase = true)
                }
            }
        }
        val selectedRows = selectedGroups.map { it.second }
        if (selectedRows.isEmpty()) return null
        // Numeric aggregates return a Double as text, e.g. summing 2 and 3.5 gives "5.5"; first
        // reads the value field of the first row in the first selected group.
        return when (rule.aggregate) {
            "count" -> selectedRows.flatten().size.toString()
            "sum" -> selectedRows.flatten().sumOf { number(it, rule.valueField, rule.id) }.toString()
            "max" -> selectedRows.flatten()
                .maxOfOrNull { number(it, rule.valueField, rule.id) }
                ?.toString()
            "min" -> selectedRows.flatten()
                .minOfOrNull { number(it, rule.valueField, rule.id) }
                ?.toString()
            "distinctJoin" -> selectedRows.flatten()
                .mapNotNull { it[rule.valueField]?.takeIf(String::isNotBlank) }
                .distinct()
                .joinToString("")
                .takeIf(String::isNotBlank)
            "first" -> selectedRows.firstOrNull()?.firstOrNull()?.get(rule.valueField)
            else -> error("${rule.id} 的聚合方式不受支持：${rule.aggregate}")
        }
    }

    /**
     * Text values pass through unchanged; other values must parse to a finite double and are
     * formatted by MetricPrecision with rule.digits decimals, or 0 when digits is null.
     */
    private fun format(value: String, rule: ResultMetricRule): String {
        if (rule.valueType == "text") return value
        val number = value.toDoubleOrNull() ?: error("${rule.id} 的结果不是数值")
        require(number.isFinite()) { "${rule.id}" }
        return MetricPrecision.format(number, rule.digits ?: 0)
    }

    /**
     * A missing or non-numeric field throws instead of skipping the row, so one bad row fails the
     * whole metric.
     */
    private fun number(
        row: Map<String, String>,
        key: String,
        metricId: String,
    ): Double = row[key]?.toDoubleOrNull()
        ?: error("$metricId$key")

    /**
     * A blank expression accepts every row; otherwise every clause must hold, with groupValues 1,
     * 2 and 3 read as field, operator and expected value.
     */
    private fun matches(row: Map<String, String>, expression: String): Boolean {
        if (expression.isBlank()) return true
        val predicate = Regex("")
        return expression.split(*charArrayOf())
            .map(String::trim)
            .filter(String::isNotBlank)
            .all { clause ->
                val result = predicate.matchEntire(clause)
                    ?: error("成果指标筛选表达式无效：$clause")
                val actual = row[result.groupValues[1]].orEmpty()
                val expected = result.groupValues[3].trim()
                when (result.groupValues[2]) {
                    "=" -> equal(actual, expected)
                    "!=" -> !equal(actual, expected)
                    else -> {
                        val actualNumber =
                            actual.toDoubleOrNull() ?: error("成果指标筛选字段不是数值：${result.groupValues[1]}")
                        val expectedNumber =
                            expected.toDoubleOrNull() ?: error("成果指标筛选值不是数值：$expected")
                        when (result.groupValues[2]) {
                            "<" -> actualNumber < expectedNumber
                            ">" -> actualNumber > expectedNumber
                            ">=" -> actualNumber >= expectedNumber
                            else -> actualNumber <= expectedNumber
                        }
                    }
                }
            }
    }

    /**
     * When both sides parse as numbers they are equal within 1e-9, so "3" equals "3.0"; otherwise
     * the text is compared ignoring case.
     */
    private fun equal(actual: String, expected: String): Boolean {
        val actualNumber = actual.toDoubleOrNull()
        val expectedNumber = expected.toDoubleOrNull()
        return if (actualNumber != null && expectedNumber != null) {
            abs(actualNumber - expectedNumber) < 1e-9
        } else actual.equals(expected, ignoreCase = true)
    }

    /**
     * A non-blank range rejects a missing or non-integer floor. A single number must equal the
     * floor; "a-b" is inclusive, so "2-4" accepts 3, and "*" as the end runs to Int.MAX_VALUE.
     */
    private fun inFloorRange(value: String?, expression: String): Boolean {
        if (expression.isBlank()) return true
        val floor = value?.toIntOrNull() ?: return false
        val normalized = expression.trim().replace("", "*")
        if (!normalized.contains('-')) return normalized.toIntOrNull() == floor
        val parts = normalized.split('-', limit = 2)
        val start = parts[0].toIntOrNull() ?: return false
        val end = if (parts[1] == "*") Int.MAX_VALUE else parts[1].toIntOrNull() ?: return false
        return floor in start..end
    }
}
