/*
 * Turns dimension strings into a volume and picks the matching specification option. Callers
 * convert entered lengths to metres with meters and pass them to calculate by key. They get back
 * the exact volume, its whole-number rounding and the matching option. supportsOptions decides
 * whether an option list is volume-based, and fromMeters converts a metre value back to a display
 * unit.
 */
package com.selterio.anyfield.propertysurvey.domain

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs

/**
 * Deterministically derives a rectangular-prism or cylinder volume from metric
 * dimensions and matches the rounded volume against the available
 * specification options.
 */
object VolumeSpecificationPolicy {
    enum class Shape {
        RECTANGLE,
        CYLINDER,
    }

    data class Result(
        val cubicMeters: BigDecimal,
        val roundedCubicMeters: String,
        val specification: String?,
    )

    /**
     * Any option of digits plus the specification suffix is enough. Otherwise plain-digit options
     * count only for a cubic-metre unit: ["2","3"] with "m3" gives true, with "m²" false.
     */
    fun supportsOptions(values: List<String>, unit: String): Boolean =
        if (values.isNotEmpty() && values.any { it.matches(Regex("[0-9]+立方米规格")) }) {
            true
        } else {
            unit in setOf("m³", "m3", "立方米") && values.isNotEmpty() && values.any { it.matches(Regex("[0-9]+")) }
        }

    fun calculate(
        shape: Shape,
        meters: Map<String, String>,
        optionValues: List<String>,
    ): Result? {
        // A dimension is rejected when it is missing, unparsable, zero or negative, has over 24
        // significant digits, or has a scale magnitude above 12.
        fun positive(key: String): BigDecimal? {
            val value = meters[key]?.trim()?.toBigDecimalOrNull() ?: return null
            return value.takeIf {
                it.signum() > 0 && it.precision() <= 24 && abs(it.scale()) <= 12
            }
        }
        // Any missing or invalid dimension makes the whole result null.
        val length = positive("length") ?: return null
        val cubicMeters =
            when (shape) {
                Shape.RECTANGLE ->
                    length.multiply(positive("width") ?: return null)
                        .multiply(positive("height") ?: return null)
                Shape.CYLINDER -> {
                    val diameter = positive("diameter") ?: return null
                    // Computes π·d²·L/4. This divide overload keeps the dividend's scale, which is
                    // at least PI's 50 decimals. For d=2 and L=1 the result is 3.14159…, rounded
                    // to "3".
                    PI.multiply(diameter).multiply(diameter).multiply(length)
                        .divide(BigDecimal(4), RoundingMode.HALF_EVEN)
                }
            }
        // Rounds half up to a whole number: 1.5×1×1.7 = 2.55 gives "3", and 2.49 gives "2".
        val rounded = cubicMeters.setScale(0, RoundingMode.HALF_UP).toPlainString()
        // An option matches either as the bare number or with the suffix. singleOrNull yields null
        // when nothing matches or when both forms are present.
        val specification = optionValues.filter { it == rounded || it == "${rounded}立方米规格" }.singleOrNull()
        return Result(cubicMeters, rounded, specification)
    }

    fun meters(value: String, unit: String): String? = convert(value, unit, false)

    fun fromMeters(value: String, unit: String): String? = convert(value, unit, true)

    /**
     * factor is metres per unit. meters multiplies by it; fromMeters divides using 34-digit
     * DECIMAL128. "150" cm gives "1.5", and "1.5" m to mm gives "1500" in plain notation. Unknown
     * units or unparsable values give null.
     */
    private fun convert(value: String, unit: String, inverse: Boolean): String? {
        val factor =
            when (unit.trim()) {
                "m", "米" -> BigDecimal.ONE
                "cm", "厘米" -> BigDecimal("0.01")
                "mm", "毫米" -> BigDecimal("0.001")
                else -> return null
            }
        val amount = value.trim().toBigDecimalOrNull() ?: return null
        val converted =
            if (inverse) amount.divide(factor, MathContext.DECIMAL128) else amount.multiply(factor)
        return converted.stripTrailingZeros().toPlainString()
    }

    private val PI =
        BigDecimal("3.14159265358979323846264338327950288419716939937510")
}
