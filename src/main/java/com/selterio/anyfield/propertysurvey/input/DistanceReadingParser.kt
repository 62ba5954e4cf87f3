/*
 * Turns raw meter bytes into MeterReading values, either by scanning mostly printable text for
 * numbers with optional units or by decoding a four-byte little-endian float. Both paths convert
 * to meters, drop implausible values, and share reading() for two-decimal formatting.
 */
package com.selterio.anyfield.propertysurvey.input

import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

object DistanceReadingParser {
    private val valuePattern = Regex(
        """(-?\d+(?:[.,]\d+)?)\s*(mm|cm|m|ft|in)?""",
        RegexOption.IGNORE_CASE,
    )

    fun parse(bytes: ByteArray): List<MeterReading> {
        if (bytes.isEmpty()) return emptyList()
        // Text is decoded only when at least 72% of the bytes are tab-to-CR whitespace or
        // printable ASCII; 7 of 10 fails, 8 of 10 passes.
        val text = bytes
            .count { it in 0x09..0x0D || it in 0x20..0x7E }
            .takeIf { it >= bytes.size * 0.72F }
            ?.let { String(bytes, Charsets.UTF_8).replace('\u0000', ' ').trim() }
            ?: return emptyList()
        if (text.isBlank()) return emptyList()
        return valuePattern.findAll(text).mapNotNull { match ->
            val raw = match.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return@mapNotNull null
            val unit = match.groupValues[2].lowercase(Locale.ROOT)
            val meters = when (unit) {
                "mm" -> raw / 1000.0
                "cm" -> raw / 100.0
                "ft" -> raw * 0.3048
                "in" -> raw * 0.0254
                else -> raw
            }
            // Zero, negative and values above 100 km are dropped.
            if (!meters.isFinite() || meters <= 0.0 || meters > 100_000.0) return@mapNotNull null
            // A number without a unit is taken as meters and marked with a trailing asterisk.
            reading(meters, rawText = if (unit.isBlank()) "$meters m*" else match.value.trim())
        }.toList()
    }

    fun parseDistoD2(bytes: ByteArray): List<MeterReading> {
        if (bytes.size != 4) return emptyList()
        val meters = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).float.toDouble()
        if (!meters.isFinite() || meters <= 0.0 || meters > 250.0) return emptyList()
        val hex = bytes.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
        return listOf(reading(meters, rawText = "DISTO D2 [$hex]", source = "DISTO D2"))
    }

    private fun reading(
        meters: Double,
        rawText: String,
        source: String? = null,
    ): MeterReading {
        // HALF_UP to two places: 1.235 becomes "1.24".
        val normalized = BigDecimal.valueOf(meters)
            .setScale(2, RoundingMode.HALF_UP)
            .toPlainString()
        // The asterisk suffix only comes from the unitless text branch of parse.
        val display = source?.let { "$normalized m · $it" }
            ?: if (rawText.endsWith("m*")) "$normalized m*" else "$normalized m"
        return MeterReading(normalized, display, rawText)
    }
}
