/*
 * Rounds meter values half-up to a digit count clamped to zero through eight, for parsed text and
 * stored doubles, and applies that rounding in place to a draft's confirmed hand-entered
 * measurements.
 */
package com.selterio.anyfield.propertysurvey.model

import java.math.BigDecimal
import java.math.RoundingMode

object MetricPrecision {
    private const val MAX_DIGITS = 8

    data class NormalizedValue(
        val text: String,
        val value: Double,
    )

    /**
     * Returns null when the trimmed text is not a decimal number or the rounded value overflows a
     * double; "2.345" with two digits gives text "2.35".
     */
    fun normalize(raw: String, digits: Int): NormalizedValue? = runCatching {
        val decimal = BigDecimal(raw.trim())
            .setScale(safeDigits(digits), RoundingMode.HALF_UP)
        val value = decimal.toDouble()
        require(value.isFinite())
        NormalizedValue(decimal.toPlainString(), value)
    }.getOrNull()

    fun round(value: Double, digits: Int): Double = if (value.isFinite()) {
        // valueOf uses the double's shortest decimal text, so 2.675 at two digits becomes 2.68
        // rather than following its binary value.
        BigDecimal.valueOf(value)
            .setScale(safeDigits(digits), RoundingMode.HALF_UP)
            .toDouble()
    } else value

    fun areaUnit(value: Double, template: ProjectTemplate?): Double =
        if (template?.areaAggregationRounding == "per_unit") round(value, template.areaDigits) else value

    fun format(value: Double, digits: Int): String = if (value.isFinite()) {
        BigDecimal.valueOf(value)
            .setScale(safeDigits(digits), RoundingMode.HALF_UP)
            .toPlainString()
    } else value.toString()

    fun acceptsFractionDigits(raw: String, digits: Int): Boolean {
        val decimalPoint = raw.indexOf('.')
        // Counts characters after the first dot, so "1.234" with two digits is refused, and text
        // without a dot is always accepted.
        return decimalPoint < 0 || raw.length - decimalPoint - 1 <= safeDigits(digits)
    }

    fun normalizeConfirmedMeasurements(draft: HouseDraft, digits: Int): Boolean {
        var changed = false
        draft.measurements.forEach { measurement ->
            if (measurement.source == "cad_geometry") return@forEach
            val rawValue = measurement.valueMeters ?: return@forEach
            val source = rawValue.takeIf { measurement.confirmed && it.isFinite() && it > 0 }
                ?: return@forEach
            val normalized = round(source, digits)
            val text = format(normalized, digits)
            if (measurement.valueMeters == normalized && measurement.rawText == text) return@forEach
            // A positive value that rounds to zero, such as 0.004 at two digits, is cleared to
            // null and marked unconfirmed.
            measurement.valueMeters = normalized.takeIf { it > 0 }
            measurement.rawText = text
            measurement.confirmed = normalized > 0
            changed = true
        }
        return changed
    }

    private fun safeDigits(digits: Int): Int = digits.coerceIn(0, MAX_DIGITS)
}
